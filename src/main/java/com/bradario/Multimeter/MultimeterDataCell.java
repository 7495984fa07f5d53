package com.bradario.Multimeter;

/**
 * One decoded B33 LCD frame: function and unit codes, the four digits (units first) with their
 * lit flags, the point position, the sign and the value.
 */
public class MultimeterDataCell {
	public int func_type;
	public int unit;
	public int sun1, sun2, sun3, sun4;
	public int sun1_en, sun2_en, sun3_en, sun4_en;
	public int dot;
	public int dot_en;
	public int polarity;
	public double data_sum;
}
