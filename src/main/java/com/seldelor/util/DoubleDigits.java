package com.seldelor.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Splits a double into decimal digit strings (integer, fraction and exponent parts) or into a
 * whole number and a fraction, and writes such digits back as a number.
 */
public class DoubleDigits extends Obj
{
	/** Integer digits with no leading zeros: empty for a value below one. */
	public TextBuffer integerPart = new TextBuffer();
	/** Fraction digits with no trailing zeros. */
	public TextBuffer fractionPart = new TextBuffer();
	/** Exponent digits with no leading zeros, and no sign. */
	public TextBuffer exponentPart = new TextBuffer();
	public boolean negative;
	public boolean exponentNegative;
	public double whole;
	public double numerator;
	public double denominator;

	/**
	* Split a value into digits.
	* @param value the value
	* @param digits decimals when mode is -1; otherwise significant digits
	* @param mode -1 fixed point; 0 scientific with intDigits integer digits; above 0 general,
	*	which turns scientific when the value has mode or more integer digits or is below 1E-4
	* @param rounded true to round half away from zero, false to truncate
	* @param intDigits integer digits of a scientific mantissa
	*/
	public void toDigits(double value, int digits, int mode, boolean rounded, int intDigits)
	{
		RoundingMode rm = rounded ? RoundingMode.HALF_UP : RoundingMode.DOWN;
		negative = value < 0;
		exponentNegative = false;
		integerPart.clear();
		fractionPart.clear();
		exponentPart.clear();
		if (value == 0 || Double.isNaN(value) || Double.isInfinite(value))
			return;
		// 15 significant digits hide the binary representation error (2.675 stays 2.675).
		BigDecimal bd = new BigDecimal(Math.abs(value), new MathContext(15, RoundingMode.HALF_EVEN));
		int exponent = 0;
		if (mode == -1)
			bd = bd.setScale(digits, rm);
		else
		{
			bd = bd.round(new MathContext(Math.max(digits, 1), rm));
			int first = bd.precision() - bd.scale() - 1;
			if (mode == 0)
				exponent = first - Math.max(intDigits - 1, -1);
			else if (first >= mode || first < -4)
				exponent = first;
			bd = bd.movePointLeft(exponent);
		}
		String plain = bd.stripTrailingZeros().toPlainString();
		int point = plain.indexOf('.');
		String intText = (point < 0) ? plain : plain.substring(0, point);
		if (!intText.equals("0"))
			integerPart.appendString(intText);
		if (point >= 0)
			fractionPart.appendString(plain.substring(point + 1));
		if (exponent != 0)
		{
			exponentNegative = exponent < 0;
			exponentPart.appendInt(Math.abs(exponent));
		}
	}

	/**
	* Write the digits of the last toDigits as a number: sign, integer part (0 when empty), the
	* fraction after the separator and an exponent of at least two digits.
	*/
	public void appendWithSeparator(TextBuffer text, CharCell decimalSeparator)
	{
		if (negative && (integerPart.length != 0 || fractionPart.length != 0))
			text.appendString("-");
		if (integerPart.length == 0)
			text.appendString("0");
		else
			text.appendString(integerPart.toString());
		if (fractionPart.length != 0)
		{
			text.ensureCapacity(1);
			text.chars[text.length++] = decimalSeparator.ch;
			text.appendString(fractionPart.toString());
		}
		if (exponentPart.length != 0)
		{
			text.appendString(exponentNegative ? "E-" : "E+");
			text.appendNumber(Integer.parseInt(exponentPart.toString()), 2);
		}
	}

	/**
	* Append a value rounded to a whole number.
	*/
	public void appendDigits(double value, TextBuffer text, CharCell decimalSeparator)
	{
		toDigits(value, 0, -1, true, 0);
		appendWithSeparator(text, decimalSeparator);
	}

	/**
	* Append a value with a number of significant digits, in general form.
	*/
	public void format(double value, int precision, TextBuffer text, CharCell decimalSeparator)
	{
		toDigits(value, precision, precision, true, 0);
		appendWithSeparator(text, decimalSeparator);
	}

	/**
	* Append a value with 15 significant digits, in general form.
	*/
	public void format(double value, TextBuffer text, CharCell decimalSeparator)
	{
		format(value, 15, text, decimalSeparator);
	}

	/**
	* Split a value into whole, numerator and denominator.
	* @param intDigits integer placeholders; with none the whole part goes into the numerator
	* @param denomDigits most digits of a denominator that is searched for
	* @param fixedDenominator the denominator to use, or 0 to search for the closest fraction
	*/
	public void roundWithDigits(double value, int intDigits, int denomDigits, int fixedDenominator)
	{
		negative = value < 0;
		double a = Math.abs(value);
		whole = (intDigits > 0) ? Math.floor(a) : 0;
		double fraction = a - whole;
		if (fixedDenominator != 0)
		{
			denominator = fixedDenominator;
			numerator = Math.rint(fraction * fixedDenominator);
		}
		else
		{
			int maxDenominator = Math.max((int) Math.pow(10, denomDigits) - 1, 1);
			double bestError = Double.MAX_VALUE;
			for (int d = 1; d <= maxDenominator; d++)
			{
				double n = Math.rint(fraction * d);
				double error = Math.abs(fraction - n / d);
				if (error < bestError)
				{
					bestError = error;
					numerator = n;
					denominator = d;
				}
			}
		}
		if (intDigits > 0 && numerator == denominator)
		{
			whole++;
			numerator = 0;
		}
	}
} // class DoubleDigits
