/*
 * Formats prices as text by appending a currency symbol, or the euro sign when no currency is
 * given.
 */
package com.galtetia.prestashop.utils;

import java.math.BigDecimal;

public class Utils {

	public static final String UNIDAD = " u.";
	private static final String EURO= "€";
	
	/**
	 * Float concatenation decides the digits: 2.5f gives "2.5€" and 10f gives "10.0€".
	 */
	public static String setPrice(float price, String currency){
		if(currency==null){
			return price+EURO;
		}else{
			return price+currency;
		}
	}
	
	public static String calculateTotalPrice(float cant, float price, String currency){
		String priceTotal;
		if(currency==null){
			// Going through Float.toString makes each factor a short decimal, so cant 3 and price
			// 0.1 multiply as 3.0 × 0.1 = 0.30 and the result is "0.3€".
			priceTotal=String.valueOf(new BigDecimal(Float.toString(cant)).multiply(new BigDecimal(Float.toString(price))).floatValue()+EURO);
		}else{
			priceTotal=String.valueOf(new BigDecimal(Float.toString(cant)).multiply(new BigDecimal(Float.toString(price))).floatValue()+currency);
		}
		return priceTotal;
	}
}
