package com.seldelor.util;

/**
 * The digit placeholders of one part of a number format: the integer, the fraction (or
 * numerator) or the exponent (or denominator).
 */
class DigitGroup
{
	int count;
	boolean fractional;
	boolean grouped;

	void clear()
	{
		count = 0;
		fractional = false;
		grouped = false;
	}

	void copyFrom(DigitGroup src)
	{
		count = src.count;
		fractional = src.fractional;
		grouped = src.grouped;
	}

	boolean isEqualTo(DigitGroup other)
	{
		return (count == other.count) && (fractional == other.fractional) && (grouped == other.grouped);
	}
} // class DigitGroup
