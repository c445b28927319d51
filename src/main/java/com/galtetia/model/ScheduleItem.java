package com.galtetia.model;

/**
 * One opening-hours line: the days text (fecha) and the hours text (hora).
 */
public class ScheduleItem {

	private String fecha;
	private String hora;

	public ScheduleItem() {
	}

	public ScheduleItem(String fecha, String hora) {
		this.fecha = fecha;
		this.hora = hora;
	}

	public String getFecha() {
		return fecha;
	}

	public String getHora() {
		return hora;
	}

	public void cleanItem() {
		this.fecha = null;
		this.hora = null;
	}
}
