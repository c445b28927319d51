/*
 * Pairs an AttractionJSON with a distance held as text, and rounds that text to at most one
 * decimal place each time getDistance is called.
 */
package com.galtetia.api.model;

import java.text.DecimalFormat;

public class NearByAttractionJSON {
	private AttractionJSON attJSON;
	private String distance;
	
	/**
	 * Constructor of NearByAttractionJSON with all the attributes
	 * @param attJSON the attraction near by
	 * @param distance the distance of that attraction
	 */
	public NearByAttractionJSON(AttractionJSON attJSON,String distance){
		this.attJSON=attJSON;
		this.distance=distance;
	}
	
	/**
	 * Constructor with all attributes null
	 */
	public NearByAttractionJSON(){
		// distance is left null here, so getDistance returns "?" until setDistance is called.
		this.attJSON=null;
	}
	
	public AttractionJSON getAttJSON(){
		return this.attJSON;
	}
	
	public void setAttJSON(AttractionJSON attJSON){
		this.attJSON=attJSON;
	}
	
	public String getDistance(){
		return roundOneDecimal(this.distance);
	}
	
	public void setDistance(String distance){
		this.distance=distance;
	}
	
	private String roundOneDecimal(String d) {
		String s="?";
		try {
			// A null distance also throws here and is caught the same way as an unparsable one.
			Double doub = Double.parseDouble(d);
			// "3.456" yields "3.5" and "2.0" yields "2"; replacing the comma keeps a dot in
			// locales that use a comma as decimal separator.
			DecimalFormat oneDForm = new DecimalFormat("####.#");
			s = oneDForm.format(doub).replace(",", ".");
	    } catch (Exception e){
	    	// an unparsable distance keeps "?"
	    }
		return s;
	}
	
	/**
	 * Frees the attraction's own data through its cleanJSON before dropping the reference; the
	 * distance is kept.
	 */
	public void cleanJSON(){
		if(this.attJSON!=null){
			this.attJSON.cleanJSON();
			this.attJSON=null;
		}
	}
}
