/*
 * Orders ResultAttractionItem objects by the natural order of their getKm() values, using that
 * value's own compareTo.
 */
package com.galtetia.model;

import java.util.Comparator;

public class Comparador implements Comparator<ResultAttractionItem>
{
	@Override
	public int compare(ResultAttractionItem atruno, ResultAttractionItem atrdos) 
	{
		return atruno.getKm().compareTo(atrdos.getKm());
	}
}
