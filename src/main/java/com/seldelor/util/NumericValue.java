package com.seldelor.util;

/**
 * A calculated value. type says what it holds: 0 empty, 1 a number in value, 2 the text in text,
 * 3 a logical in value (1 true), 4 an error whose code (1 #NULL! to 7 #N/A) is in value.
 */
public class NumericValue extends Obj
{
	public int type;
	public double value;
	public TextBuffer text;
} // class NumericValue
