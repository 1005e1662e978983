package com.seldelor.util;

/**
* A string kept with the parse weights of its characters.
*/
public class CachedFormat
{
	public char[] chars;
	public short[] weights;

	public CachedFormat(WeightTableBase table, String s)
	{
		chars = s.toCharArray();
		weights = new short[chars.length];
		for (int i = 0; i < chars.length; i++)
			weights[i] = table.getParseWeight(chars[i]);
	}
} // class CachedFormat
