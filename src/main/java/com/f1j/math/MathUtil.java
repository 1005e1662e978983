package com.f1j.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal helpers for the number scanners and formats.
 */
public class MathUtil
{
	/**
	* Return digits times ten to the power pow10, correctly rounded.
	*/
	public static double scale(long digits, int pow10)
	{
		return BigDecimal.valueOf(digits, -pow10).doubleValue();
	}

	/**
	* Return value times ten to the power pow10.
	*/
	public static double scaleByPow10(double value, int pow10)
	{
		return (pow10 < 0) ? value / Math.pow(10, -pow10) : value * Math.pow(10, pow10);
	}

	/**
	* Return the number of digits before the decimal point of a positive value: 3 for 123.4, 0
	* for 0.5, -1 for 0.05.
	*/
	public static int digitCount(double value)
	{
		return (int) Math.floor(Math.log10(value)) + 1;
	}

	/**
	* Round a value half away from zero to a number of decimals, which may be negative.
	*/
	public static double roundToDigits(double value, int decimals)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
} // class MathUtil
