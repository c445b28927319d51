package com.galtetia.model;

import java.text.DecimalFormat;

public class ResultAttractionItem {
	
	private AttractionItem aA;
	private Double km;
	
	public ResultAttractionItem() {
		super();
	}
	
	public ResultAttractionItem(AttractionItem listElement, Double km) {
		super();
		this.aA = listElement;
		this.km = km;
	}
	
	public AttractionItem getaA() {
		return aA;
	}
	public void setaA(AttractionItem aA) {
		this.aA = aA;
	}
	public Double getKm() {
		return km;
	}
	/**
	 * km must be non-null, since unboxing null throws.
	 */
	public String getDistancia() {
		return roundTwoDecimals(km);
	}
	public void setKm(Double km) {
		this.km = km;
	}
	/**
	 * Keeps at most one decimal: 3.456 gives "3.5" and 2.0 gives "2". A locale's comma separator
	 * becomes a dot.
	 */
	private String roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("####.#");
    	return twoDForm.format(d).replace(",", ".");
	}

	public void cleanItem() {
		aA.cleanItem();
		km=null;
	}
	
	
}
