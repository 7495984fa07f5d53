/*
 * Metric prefix symbols, with None as an empty string. The flash parser picks one from the gear's
 * 3-bit field.
 */
package com.bradario.Multimeter.model.data;

public enum RateUnit
{
	G 	 (  "G" ),
	M 	 (  "M" ),
	K 	 (  "K" ),
	None (  "" ),
	m 	 (  "m" ),
	u 	 (  "u" ),
	n 	 (  "n" ),
	p 	 (  "p");
	
	private String rateValue;
	
	RateUnit(String str) {
		rateValue = str;
	}
	
	@Override
    public String toString() {
        return rateValue;
    }
};
