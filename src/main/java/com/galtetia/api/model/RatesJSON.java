/*
 * Wraps the ordered list of RateJSON entries for an attraction. It exposes the list entry by
 * entry, as parallel arrays in list order, or as one combined display text per rate. Entries are
 * added through the addRateItem overloads, and cleanList clears each rate before dropping the
 * list.
 */
package com.galtetia.api.model;

import java.util.Vector;

//clase que engloba la lista de rates del JSON de attractions
// "rates": [
//           {
//             "admission": "Adult",
//             "price": 6,
//             "currency": "€"
//           },
//           {
//             "admission": "Concessions",
//             "price": 3,
//             "currency": "€"
//           }
//         ],

public class RatesJSON {

	private Vector<RateJSON> rateslist; // lista de rates del JSON

	// constructor
	public RatesJSON() {
		this.rateslist = new Vector();
	}

	/**
	 * Stores the given Vector itself, not a copy of it.
	 */
	public RatesJSON(Vector<RateJSON> mediaslist) {
		this.rateslist = mediaslist;
	}

	public Vector<RateJSON> getRatesList() {
		return rateslist;
	}

	public void setRatesList(Vector<RateJSON> rateslist) {
		this.rateslist = rateslist;
	}

	public void addRateItem(RateJSON ai) {
		this.rateslist.addElement(ai);
	}

	public void addRateItem(String admission, float price, String currency) {
		this.rateslist.addElement(new RateJSON(admission, price, currency));
	}

	public void addRateItem(String admission, float price) {
		this.rateslist.addElement(new RateJSON(admission, price));
	}

	public void addRateItem() {
		this.rateslist.addElement(new RateJSON());
	}

	public RateJSON getRateItem(int pos) {
		return this.rateslist.elementAt(pos);
	}

	public String[] getRatesItemAdmissions() {
		String[] ads = new String[this.rateslist.size()];
		for (int i = 0; i < this.rateslist.size(); i++) {
			ads[i] = this.rateslist.elementAt(i).getAdmission();
		}
		return ads;
	}

	/**
	 * Each float price is widened to double; for example, 6f becomes 6.0.
	 */
	public double[] getRatesItemPrices() {
		double[] prices = new double[this.rateslist.size()];
		for (int i = 0; i < this.rateslist.size(); i++) {
			prices[i] = this.rateslist.elementAt(i).getPrice();
		}
		return prices;
	}

	public String[] getRatesItemCurrencies() {
		String[] curr = new String[this.rateslist.size()];
		for (int i = 0; i < this.rateslist.size(); i++) {
			curr[i] = this.rateslist.elementAt(i).getCurrency();
		}
		return curr;
	}

	/**
	 * Returns 0 once cleanList has dropped the list. The other methods need a list to be set again
	 * before use.
	 */
	public int getCount() {
		return (this.rateslist != null) ? this.rateslist.size() : 0;
	}

	public void cleanList() {
		if (this.rateslist != null) {
			for (int i = 0; i < this.rateslist.size(); i++) {
				this.rateslist.elementAt(i).cleanJSON();
			}
			this.rateslist.clear();
			this.rateslist = null;
		}
	}

	/**
	 * Joins admission, " - ", price and currency for each rate. For example, Adult with price 6
	 * and the default currency gives "Adult - 6.0€", since the float prints with one decimal. A
	 * rate without an admission leaves a null slot, which keeps the indexes aligned with the list.
	 */
	public String[] getAdmissionPrice() {
		String[] string = new String[this.rateslist.size()];
		for (int i = 0; i < this.rateslist.size(); i++) {
			if (this.rateslist.elementAt(i).getAdmission() == null)
				string[i] = null;
			else {
				string[i] = this.rateslist.elementAt(i).getAdmission() + " - "
						+ this.rateslist.elementAt(i).getPrice()
						+ this.rateslist.elementAt(i).getCurrency();
			}
		}
		return string;
	}
}
