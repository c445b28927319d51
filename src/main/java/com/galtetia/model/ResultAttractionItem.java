/*
 * Pairs an attraction with its distance in kilometres and formats that distance with at most one
 * decimal and a dot as separator.
 */
package com.galtetia.model;

import java.text.DecimalFormat;

public class ResultAttractionItem {
	
	private AttractionItem attraction;
	private Double km;
	
	public ResultAttractionItem() {
		super();
	}
	
	public ResultAttractionItem(AttractionItem listElement, Double km) {
		super();
		this.attraction = listElement;
		this.km = km;
	}
	
	public AttractionItem getAttraction() {
		return attraction;
	}
	public void setAttraction(AttractionItem attraction) {
		this.attraction = attraction;
	}
	public Double getKm() {
		return km;
	}
	public String getDistancia() {
		// km is unboxed here, so a null km throws NullPointerException.
		return roundOneDecimal(km);
	}
	public void setKm(Double km) {
		this.km = km;
	}
	private String roundOneDecimal(double d) {
    	DecimalFormat oneDForm = new DecimalFormat("####.#");
    	// The pattern drops trailing zeros and uses the locale's decimal mark, which replace turns
    	// into a dot. So 2.0 gives "2", and 1.27 gives "1.3" even in a locale that writes "1,3".
    	return oneDForm.format(d).replace(",", ".");
	}

	public void cleanItem() {
		attraction.cleanItem();
		km=null;
	}
	
	
}
