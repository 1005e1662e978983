package com.f1j.math;

import java.math.BigDecimal;
import java.math.MathContext;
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

	/** The natural logarithm of 10. */
	public static final double LN10 = Math.log(10);

	/**
	* Round a value half away from zero to a number of decimals, which may be negative.
	*/
	public static double round(double value, int decimals)
	{
		return scaleTo(value, decimals, RoundingMode.HALF_UP);
	}

	/**
	* Round a value away from zero (up) or toward zero to a number of decimals.
	*/
	public static double roundUpDown(double value, int decimals, boolean up)
	{
		return scaleTo(value, decimals, up ? RoundingMode.UP : RoundingMode.DOWN);
	}

	private static double scaleTo(double value, int decimals, RoundingMode mode)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return significant(value).setScale(decimals, mode).doubleValue();
	}

	// The value with 15 significant digits, which hides the binary representation error.
	private static BigDecimal significant(double value)
	{
		return new BigDecimal(value, new MathContext(15, RoundingMode.HALF_EVEN));
	}

	/**
	* The largest whole number not above a value read with 15 significant digits.
	*/
	public static double floor(double value)
	{
		return (Double.isNaN(value) || Double.isInfinite(value)) ? value : significant(value).setScale(0, RoundingMode.FLOOR).doubleValue();
	}

	/**
	* The smallest whole number not below a value read with 15 significant digits.
	*/
	public static double ceil(double value)
	{
		return (Double.isNaN(value) || Double.isInfinite(value)) ? value : significant(value).setScale(0, RoundingMode.CEILING).doubleValue();
	}

	/**
	* The whole part of a value, toward zero.
	*/
	public static double intPart(double value)
	{
		return (value < 0) ? Math.ceil(value) : Math.floor(value);
	}

	/**
	* Read a little-endian IEEE double at pos.
	*/
	public static double getDouble(byte[] data, int pos)
	{
		long bits = 0;
		for (int i = 7; i >= 0; i--)
			bits = (bits << 8) | (data[pos + i] & 0xFF);
		return Double.longBitsToDouble(bits);
	}

	/**
	* Write a double at pos, little-endian IEEE.
	*/
	public static void putDouble(double value, byte[] data, int pos)
	{
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++)
			data[pos + i] = (byte) (bits >>> (8 * i));
	}
} // class MathUtil
