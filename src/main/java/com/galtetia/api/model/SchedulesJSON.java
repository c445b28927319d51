/*
 * Collects the opening schedules of an attraction and formats their day and time text in the
 * language chosen at construction. A parser can create it with the expected count and a language
 * code, add ScheduleJSON entries, and use getDayTimes and getTime to build the strings it stores.
 * The date range is kept alongside the schedules. The day arrays are indexed Monday first, and the
 * language code picks both the array and the every-day phrase, falling back to English for unknown
 * codes.
 */
package com.galtetia.api.model;

import com.galtetia.utils.Utils;

import java.util.Vector;

public class SchedulesJSON {

	/**
	 * In every array, index 0 is Monday and index 6 is Sunday. This matches the order of
	 * getDayTimes' arguments and the positions used by getDiaIdioma.
	 */
	private String[] diasSpa = { "L", "M", "X", "J", "V", "S", "D" };
	private String[] diasEng = { "MON", "TUE", "WED", "THU", "FRI", "SAT",
			"SUN" };
	private String[] diasGer = { "MO", "DI", "MI", "DO", "FR", "SA", "SO" };
	private String[] diasFra = { "L", "M", "Me", "J", "V", "S", "D" };
	private String[] diasIta = { "LUN", "MAR", "MER", "GIO", "VEN", "SAB",
			"DOM" };
	private String[] diasCat = { "Dl", "Dt", "Dc", "Dj", "Dv", "Ds", "Dg" };

	private static final String LUNES_SPA = "L";
	private static final String MARTES_SPA = "M";
	private static final String MIERCOLES_SPA = "X";
	private static final String JUEVES_SPA = "J";
	private static final String VIERNES_SPA = "V";
	private static final String SABADO_SPA = "S";
	private static final String DOMINGO_SPA = "D";

	private static final String LUNES_ENG = "MON";
	private static final String MARTES_ENG = "TUE";
	private static final String MIERCOLES_ENG = "WED";
	private static final String JUEVES_ENG = "THU";
	private static final String VIERNES_ENG = "FRI";
	private static final String SABADO_ENG = "SAT";
	private static final String DOMINGO_ENG = "SUN";

	private static final String LUNES_GER = "MO";
	private static final String MARTES_GER = "DI";
	private static final String MIERCOLES_GER = "MI";
	private static final String JUEVES_GER = "DO";
	private static final String VIERNES_GER = "FR";
	private static final String SABADO_GER = "SA";
	private static final String DOMINGO_GER = "SO";

	private static final String LUNES_FRA = "L";
	private static final String MARTES_FRA = "M";
	private static final String MIERCOLES_FRA = "Me";
	private static final String JUEVES_FRA = "J";
	private static final String VIERNES_FRA = "V";
	private static final String SABADO_FRA = "S";
	private static final String DOMINGO_FRA = "D";

	private static final String LUNES_ITA = "LUN";
	private static final String MARTES_ITA = "MAR";
	private static final String MIERCOLES_ITA = "MER";
	private static final String JUEVES_ITA = "GIO";
	private static final String VIERNES_ITA = "VEN";
	private static final String SABADO_ITA = "SAB";
	private static final String DOMINGO_ITA = "DOM";
	
	private static final String LUNES_CAT = "Dl";
	private static final String MARTES_CAT = "Dt";
	private static final String MIERCOLES_CAT = "Dc";
	private static final String JUEVES_CAT = "Dj";
	private static final String VIERNES_CAT = "Dv";
	private static final String SABADO_CAT = "Ds";
	private static final String DOMINGO_CAT = "Dg";

	private static final String ALL_DAYS_CAT = "Tots els dies";
	private static final String ALL_DAYS_ENG = "Every day";
	private static final String ALL_DAYS_SPA = "Todos los días";
	private static final String ALL_DAYS_GER = "Täglich";
	private static final String ALL_DAYS_FRA = "Tous les jours";
	private static final String ALL_DAYS_ITA = "Tutti giorni";
	
	/**
	 * getTime places this between the start time and the end time.
	 */
	public static final String TIME_SEPARATOR = " / ";
	/**
	 * getDayTimes joins the selected days with this. Its final trim removes exactly one character,
	 * so it relies on this being one character long.
	 */
	public static final String DATE_SEPARATOR = "-";

	private Vector<ScheduleJSON> schedulelist; // lista de schedules del JSON
	/**
	 * Holds a language code such as "en" or "es". Only the constructors taking a count set it, and
	 * the language lookups call equals on it, so they need it non-null.
	 */
	private String idioma;
	private String startDate;
	private String endDate;

	// constructor
	public SchedulesJSON(int count, String idioma) {

		this.schedulelist = new Vector();

		this.idioma = idioma;

		// With no schedules, one blank entry is added so a display still has a row. getCount then
		// returns 1, not 0.
		if (count == 0) {

			// que salga un espacio vacio si no hay horarios
			this.schedulelist.addElement(new ScheduleJSON(" ", " "));

		}

	}

	/**
	 * Leaves idioma and the dates null, so getDiaIdioma, getAllDaysIdioma and getDayTimes work
	 * only on objects built with the other constructors.
	 */
	public SchedulesJSON(Vector<ScheduleJSON> schedulelist) {
		this.schedulelist = schedulelist;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public SchedulesJSON(int count, String idioma, String startDate,
			String endDate) {

		// Delegates first, so the blank-placeholder rule for a zero count applies here too.
		this(count, idioma);
		this.startDate = startDate;
		this.endDate = endDate;

	}

	public Vector<ScheduleJSON> getSchedulesJSON() {
		return schedulelist;
	}

	public void setSchedulesJSON(Vector<ScheduleJSON> schedulelist) {
		this.schedulelist = schedulelist;
	}

	public void addScheduleJSON(ScheduleJSON si) {
		this.schedulelist.addElement(si);
	}

	public void addScheduleJSON(String fecha, String hora) {
		this.schedulelist.addElement(new ScheduleJSON(fecha, hora));
	}

	public void addScheduleJSON() {
		this.schedulelist.addElement(new ScheduleJSON());
	}

	public ScheduleJSON getScheduleJSON(int pos) {
		return this.schedulelist.elementAt(pos);
	}

	public String[] getScheduleJSONDates() {
		String[] fechas = new String[this.schedulelist.size()];
		for (int i = 0; i < this.schedulelist.size(); i++) {
			fechas[i] = this.schedulelist.elementAt(i).getDate();
		}
		return fechas;
	}

	public String[] getScheduleJSONTimes() {
		String[] horas = new String[this.schedulelist.size()];
		for (int i = 0; i < this.schedulelist.size(); i++) {
			horas[i] = this.schedulelist.elementAt(i).getTime();
		}
		return horas;
	}

	/**
	 * pos must be 0 to 6, Monday to Sunday. Any language other than en, es, de, fr, it or ca gets
	 * the English abbreviation; for example, "pt" with pos 2 gives "WED".
	 */
	public String getDiaIdioma(int pos) {

		return ((idioma.equals("en")) ? diasEng[pos] : (idioma.equals("es")) ? diasSpa[pos] : (idioma.equals("de")) ? diasGer[pos] : (idioma.equals("fr")) ? diasFra[pos] : (idioma.equals("it")) ? diasIta[pos] : (idioma.equals("ca")) ? diasCat[pos] : diasEng[pos]);

	}

	public String getAllDaysIdioma() {

		return ((idioma.equals("en")) ? ALL_DAYS_ENG : (idioma.equals("es")) ? ALL_DAYS_SPA : (idioma.equals("de")) ? ALL_DAYS_GER : (idioma.equals("fr")) ? ALL_DAYS_FRA : (idioma.equals("it")) ? ALL_DAYS_ITA : (idioma.equals("ca")) ? ALL_DAYS_CAT : ALL_DAYS_ENG);
		
	}

	/**
	 * Each argument is a flag, and only the value 1 means open; any other value leaves that day
	 * out.
	 */
	public String getDayTimes(int lun, int mar, int mier, int jue, int vie,
			int sab, int dom) {

		String linea = "";
		
		// When all seven days are open, the result is the language's every-day phrase instead of a
		// list of days.
		if (lun==1 && mar==1 && mier==1 && jue==1 && vie==1 && sab==1 && dom==1) {
			linea = getAllDaysIdioma();
		} else {
		
			if (lun == 1) {
				linea += getDiaIdioma(0);
				linea += DATE_SEPARATOR;
			}

			if (mar == 1) {
				linea += getDiaIdioma(1);
				linea += DATE_SEPARATOR;
			}

			if (mier == 1) {
				linea += getDiaIdioma(2);
				linea += DATE_SEPARATOR;
			}

			if (jue == 1) {
				linea += getDiaIdioma(3);
				linea += DATE_SEPARATOR;
			}

			if (vie == 1) {
				linea += getDiaIdioma(4);
				linea += DATE_SEPARATOR;
			}

			if (sab == 1) {
				linea += getDiaIdioma(5);
				linea += DATE_SEPARATOR;
			}

			if (dom == 1) {
				linea += getDiaIdioma(6);
				linea += DATE_SEPARATOR;
			}

			// quitamos el último guión...
			if (!linea.equals("")) {
				// Drops the separator left after the last day. For example, Monday, Wednesday and
				// Friday in "es" build "L-X-V-", which becomes "L-X-V". With no days open the text
				// stays empty and is returned as is.
				linea = linea.substring(0, linea.length() - 1);
			}

		}

		return linea;
	}
	
    /**
     * Each time is first shortened through Utils.setTimeToShortTime, then the two are joined with
     * TIME_SEPARATOR.
     */
    public String getTime(String hIni, String hFin){
    	
    	String finalHIni=  Utils.setTimeToShortTime(hIni);
    	String finalHFin=  Utils.setTimeToShortTime(hFin);
    	
    	return finalHIni + TIME_SEPARATOR + finalHFin;
    }

	public int getCount() {
		return (this.schedulelist != null) ? this.schedulelist.size() : 0;
	}

	/**
	 * Clears each schedule, empties the Vector and leaves the field null. After that, the list
	 * methods other than getCount need a list to be set again.
	 */
	public void cleanList() {
		if (this.schedulelist != null && this.schedulelist != null) {
			for (int i = 0; i < this.schedulelist.size(); i++) {
				this.schedulelist.elementAt(i).cleanJSON();
			}
			this.schedulelist.clear();
			this.schedulelist = null;
		}
	}

}
