/*
 * A plain holder with public mutable fields and no logic, so every field stays zero until whatever
 * decodes a frame sets it.
 */
package com.bradario.Multimeter;

/**
 * One decoded B33 LCD frame: function and unit codes, the four digits (units first) with their
 * lit flags, the point position, the sign and the value.
 */
public class MultimeterDataCell {
	public int func_type;
	public int unit;
	public int digit1, digit2, digit3, digit4;
	public int digit1_en, digit2_en, digit3_en, digit4_en;
	public int dot;
	public int dot_en;
	public int polarity;
	public double data_sum;
}
