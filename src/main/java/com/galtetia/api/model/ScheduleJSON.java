/*
 * One opening-hours line: the days text (date) and the hours text (time), both already formatted
 * by SchedulesJSON.
 */
package com.galtetia.api.model;

public class ScheduleJSON {

	private String date;
	private String time;

	public ScheduleJSON() {
	}

	public ScheduleJSON(String date, String time) {
		this.date = date;
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void cleanJSON() {
		this.date = null;
		this.time = null;
	}
}
