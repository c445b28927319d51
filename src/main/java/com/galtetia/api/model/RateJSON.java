/*
 * Holds a single price entry of an attraction: an admission label, a price and a currency. The
 * currency is the euro sign unless one is given.
 */
package com.galtetia.api.model;

//clase que engloba un rate del JSON de attractions
//{
//"admission": "Adult",
//"price": 6,
//"currency": "€"
//}
public class RateJSON {

	private String currency = "\u20AC"; // euros por defecto
	private String admission;
	private float price;

	public RateJSON(){
	}
	
	/**
	 * Leaves currency at its euro default.
	 */
	public RateJSON(String admission, float price) {
		this.admission = admission;
		this.price = price;
	}

	public RateJSON(String admission, float price, String currency) {
		this.admission = admission;
		this.price = price;
		this.currency = currency;
	}

	public String getAdmission() {
		return admission;
	}

	public void setAdmission(String admission) {
		this.admission = admission;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Nulls only the strings. price keeps its value, and currency no longer holds the default
	 * afterwards.
	 */
	public void cleanJSON() {
		this.admission = null;
		this.currency = null;
	}
}
