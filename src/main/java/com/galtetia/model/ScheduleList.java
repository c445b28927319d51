/*
 * Holds a Vector of ScheduleItem date and time rows and turns weekday flags and start and end
 * times into short display strings in six languages. The language code from the (int, String)
 * constructor picks the labels in getDiaIdioma and getAllDaysIdioma, and getDayTimes builds on
 * both. The other constructors leave the code null, so those methods then throw
 * NullPointerException. The fecha and hora getters copy each row into parallel arrays that share
 * the same indexes. cleanList drops the Vector, so afterward only cleanList or setScheduleList
 * avoids a NullPointerException.
 */
package com.galtetia.model;

import com.galtetia.utils.Utils;

import java.util.Vector;

public class ScheduleList {
	
	/**
	 * These whole-week labels are returned by getDayTimes when all seven flags are 1.
	 */
	private static final String ALL_DAYS_GER = "Täglich";
	private static final String ALL_DAYS_ENG = "Every day";
	private static final String ALL_DAYS_SPA = "Todos los días";
	private static final String ALL_DAYS_FRA = "Tous les jours";
	private static final String ALL_DAYS_ITA = "Tutti giorni";
	private static final String ALL_DAYS_CAT = "Tots els dies";
	
	/**
	 * Weekday abbreviations for each language, Monday first, in the same order as the dias arrays
	 * below.
	 */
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
	
	/**
	 * French and Spanish mostly use one letter, so Wednesday is Me and X to keep it apart from
	 * Tuesday's M.
	 */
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
	
	private static final String LUNES_SPA = "L";
	private static final String MARTES_SPA = "M";
	private static final String MIERCOLES_SPA = "X";
	private static final String JUEVES_SPA = "J";
	private static final String VIERNES_SPA = "V";
	private static final String SABADO_SPA = "S";
	private static final String DOMINGO_SPA = "D";
	
	private static final String LUNES_CAT = "Dl";
	private static final String MARTES_CAT = "Dt";
	private static final String MIERCOLES_CAT = "Dc";
	private static final String JUEVES_CAT = "Dj";
	private static final String VIERNES_CAT = "Dv";
	private static final String SABADO_CAT = "Ds";
	private static final String DOMINGO_CAT = "Dg";
		
	/**
	 * Holds one of en, es, de, fr, it or ca. Any other non-null code falls back to English.
	 */
	private String idioma;
	
	/**
	 * In every array, index 0 is Monday and 6 is Sunday, which matches the indexes getDayTimes
	 * passes to getDiaIdioma.
	 */
	private String[] diasSpa = {LUNES_SPA, MARTES_SPA, MIERCOLES_SPA, JUEVES_SPA, VIERNES_SPA, SABADO_SPA, DOMINGO_SPA};
	private String[] diasEng = {LUNES_ENG, MARTES_ENG, MIERCOLES_ENG, JUEVES_ENG, VIERNES_ENG, SABADO_ENG, DOMINGO_ENG};
	private String[] diasGer = {LUNES_GER, MARTES_GER, MIERCOLES_GER, JUEVES_GER, VIERNES_GER, SABADO_GER, DOMINGO_GER};
	private String[] diasFra = {LUNES_FRA, MARTES_FRA, MIERCOLES_FRA, JUEVES_FRA, VIERNES_FRA, SABADO_FRA, DOMINGO_FRA};
	private String[] diasIta = {LUNES_ITA, MARTES_ITA, MIERCOLES_ITA, JUEVES_ITA, VIERNES_ITA, SABADO_ITA, DOMINGO_ITA};
	private String[] diasCat = {LUNES_CAT, MARTES_CAT, MIERCOLES_CAT, JUEVES_CAT, VIERNES_CAT, SABADO_CAT, DOMINGO_CAT};
	
	
	private Vector<ScheduleItem> schedulelist;

		
	public ScheduleList(){
		
		this.schedulelist = new Vector<ScheduleItem>();
	}
	/**
	 * A count of 0 seeds one placeholder row with blank date and time, so getCount() returns 1.
	 * Any other value leaves the list empty.
	 */
	public ScheduleList(int count, String idioma){
		
		this.schedulelist = new Vector<ScheduleItem>();
		this.idioma = idioma;
		
		if(count==0){
			this.schedulelist.addElement(new ScheduleItem(" "," "));
		}
	}
	/**
	 * Shares the caller's Vector and leaves idioma null.
	 */
	public ScheduleList(Vector<ScheduleItem> schedulelist){
		
		this.schedulelist = schedulelist;
	}
	
	
	/**
	 * Returns the live Vector rather than a copy, so a caller's changes alter this list.
	 */
	public Vector<ScheduleItem> getScheduleList() {
		return schedulelist;
	}


	public void setScheduleList(Vector<ScheduleItem> schedulelist) {
		this.schedulelist = schedulelist;
	}
	
	
	public void addScheduleItem(ScheduleItem si){
		
		this.schedulelist.addElement(si);
	}
	
	public void addScheduleItem(String fecha, String hora){
		
		this.schedulelist.addElement(new ScheduleItem(fecha, hora));
	}
	
	public void addScheduleItem(){
		
		this.schedulelist.addElement(new ScheduleItem());
	}
	
	/**
	 * elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public ScheduleItem getScheduleItem(int idx){
		
		return this.schedulelist.elementAt(idx);
	}
	
	/**
	 * Entry i is the fecha of row i, so it lines up with getScheduleItemHoras. An empty list gives
	 * an empty array.
	 */
	public String[] getScheduleItemFechas(){
		
		String[] fechas = new String[this.schedulelist.size()];
		
		for(int i = 0; i<this.schedulelist.size();i++){
			
			fechas[i] = this.schedulelist.elementAt(i).getFecha();
		}
		
		return fechas;		
	}
	
	public String[] getScheduleItemHoras(){
		
		String[] horas = new String[this.schedulelist.size()];
		
		for(int i = 0; i<this.schedulelist.size();i++){
			
			horas[i] = this.schedulelist.elementAt(i).getHora();
		}
		
		return horas;
	}
	

	/**
	 * dia must be 0..6 or the array lookup throws. For example, dia 2 gives WED for en, X for es
	 * and Dc for ca, and an unknown code such as pt gives WED.
	 */
	public String getDiaIdioma(int dia){
		
		String ret = "";
		
		if(this.idioma.equals("en")){
			
			ret = diasEng[dia];
		}else if(this.idioma.equals("es")){
			
			ret = diasSpa[dia];
		}else if(this.idioma.equals("de")){
			
			ret = diasGer[dia];
		}else if(this.idioma.equals("fr")){
			
			ret = diasFra[dia];
		}else if(this.idioma.equals("it")){
			
			ret = diasIta[dia];
		}
		else if(this.idioma.equals("ca")){
			
			ret = diasCat[dia];
		}			
		else{
			
			ret = diasEng[dia];
		}
		
		return ret;		
	}
	
	public String getAllDaysIdioma(){
		
		String ret = "";
		
		if(this.idioma.equals("en")){
			
			ret = ALL_DAYS_ENG;
		}else if(this.idioma.equals("es")){
			
			ret = ALL_DAYS_SPA;
		}else if(this.idioma.equals("de")){
			
			ret = ALL_DAYS_GER;
		}else if(this.idioma.equals("fr")){
			
			ret = ALL_DAYS_FRA;
		}else if(this.idioma.equals("it")){
			
			ret = ALL_DAYS_ITA;
		}
		else if(this.idioma.equals("ca")){
			
			ret = ALL_DAYS_CAT;
		}			
		else{
			
			ret = ALL_DAYS_ENG;
		}
		
		return ret;		
	}
	
	
	/**
	 * Each argument is a flag for Monday through Sunday, and only the value 1 counts as set. If
	 * all seven are set, this returns the every-day label. Otherwise it adds a dash after each set
	 * day and then cuts the last one. Example in en with lun=1, mier=1 and dom=1: MON-WED-SUN- is
	 * trimmed to MON-WED-SUN. With no flags set the result is an empty string.
	 */
	public String getDayTimes(int lun, int mar, int mier, int jue, int vie, int sab, int dom){
							
		String linea = "";
		if(lun==1 && mar==1 && mier==1 && jue ==1 && vie ==1 && sab == 1 && dom ==1 ){
			linea = getAllDaysIdioma();
		}else{			
			if(lun==1) {
				linea = linea + getDiaIdioma(0);
				linea = linea + "-";
			}			
			if(mar==1) {
				linea = linea + getDiaIdioma(1);
				linea = linea + "-";
			}			
			if(mier==1) {
				linea = linea + getDiaIdioma(2);
				linea = linea + "-";
			}			
			if(jue==1) {
				linea = linea + getDiaIdioma(3);
				linea = linea + "-";
			}			
			if(vie==1) {
				linea = linea + getDiaIdioma(4);
				linea = linea + "-";
			}			
			if(sab==1) {
				linea = linea + getDiaIdioma(5);
				linea = linea + "-";
			}			
			if(dom==1) {
				linea = linea + getDiaIdioma(6);
				linea = linea + "-";
			}	
			// This check keeps substring from getting -1 as its end index when no day was added.
			if(!linea.equals("")){
				//Nos cargamos el último guión
				linea = linea.substring(0, (linea.length()-1));
			}	
		}		
		return linea;		
	}
	
	/**
	 * Shortens both times through Utils.setTimeToShortTime and joins them as start / end.
	 */
	public String getTime(String hIni, String hFin){
		
		String finalHIni = Utils.setTimeToShortTime(hIni);
		String finalHFin = Utils.setTimeToShortTime(hFin);
		
		String line = "";
		line = finalHIni + " / "+finalHFin;		
		return line;		
	}
	
	public int getCount(){
		
		return this.schedulelist.size();
	}
	
	/**
	 * Calls cleanItem on each row without checking for null elements, then empties and drops the
	 * Vector. A second call is skipped by the null check.
	 */
	public void cleanList() {
		
		if(this.schedulelist!=null){
			
			for(int i =0; i<this.schedulelist.size();i++){
				
				this.schedulelist.elementAt(i).cleanItem();						
			}
			
			this.schedulelist.clear();
			this.schedulelist = null;			
		}		
	}
}
