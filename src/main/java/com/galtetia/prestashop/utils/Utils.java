package com.galtetia.prestashop.utils;

public class Utils {

	public static final String UNIDAD = " u.";
	private static final String EURO= "€";
	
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
			priceTotal=String.valueOf((cant*price)+EURO);
		}else{
			priceTotal=String.valueOf((cant*price)+currency);
		}
		return priceTotal;
	}
}
