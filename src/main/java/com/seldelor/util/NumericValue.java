package com.seldelor.util;

/**
 * A calculated value. type says what it holds: 0 empty, 1 a number in value, 2 the text in text,
 * 3 a logical in value (1 true), 4 an error whose code (1 #NULL! to 7 #N/A) is in value.
 */
public class NumericValue extends Obj
{
	/** The number zero, for readers of an empty cell. */
	public static final NumericValue ZERO = new NumericValue();

	/** Error literals by error code. */
	public static final String[] errorNames = { "", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

	/** The error bytes of the binary workbook format by error code. */
	private static final byte[] errorBytes = { 0, 0, 7, 15, 23, 29, 36, 42 };

	static
	{
		ZERO.type = 1;
	}

	public int type;
	public double value;
	public TextBuffer text;

	public void setNumber(double value)
	{
		type = 1;
		this.value = value;
	}

	public void setError(short code)
	{
		type = 4;
		value = code;
	}

	/**
	* Set the error whose byte in the binary workbook format is given.
	*/
	public void setErrorCode(int errorByte)
	{
		short code = 8;
		for (short i = 1; i < errorBytes.length; i++)
		{
			if (errorBytes[i] == errorByte)
				code = i;
		}
		setError(code);
	}

	/**
	* Return the byte of the binary workbook format for an error code.
	*/
	public static int toErrorByte(short code)
	{
		return (code > 0 && code < errorBytes.length) ? errorBytes[code] : 42;
	}

	public short errorCode()
	{
		return (short) value;
	}

	/**
	* Make this value an empty text with room for capacity characters, and return the text.
	*/
	public TextBuffer getText(int capacity)
	{
		type = 2;
		if (text == null)
			text = new TextBuffer();
		text.clear();
		text.ensureCapacity(capacity);
		return text;
	}

	public void setText(TextBuffer src)
	{
		getText(src.length).copyFrom(src);
	}

	public void setText(String s)
	{
		getText(s.length()).appendString(s);
	}

	public void setChar(char c)
	{
		getText(1).chars[text.length++] = c;
	}

	/**
	* Copy the type, number and text of another value.
	*/
	public void assignFrom(NumericValue src)
	{
		type = src.type;
		value = src.value;
		if (src.type == 2)
			setText(src.text);
	}

	/**
	* Return the value as a logical: numbers and logicals are true when not zero, the texts TRUE
	* and FALSE are read in any case, and anything else gives otherwise.
	*/
	public boolean isTrue(Group group, boolean otherwise)
	{
		switch (type)
		{
			case 1:
			case 3:
				return value != 0;
			case 2:
				if (text.toString().equalsIgnoreCase("TRUE"))
					return true;
				if (text.toString().equalsIgnoreCase("FALSE"))
					return false;
				return otherwise;
			default:
				return otherwise;
		}
	}

	/**
	* Append the value as a constant of formula text: a number in general form with the locale's
	* decimal separator (a period when flags is 1), a text as it is, TRUE or FALSE, or an error
	* literal.
	*/
	public void appendTo(TextBuffer buffer, BasicLocaleInfo info, int flags)
	{
		if (type == 1)
		{
			int start = buffer.length;
			new DoubleDigits().format(value, buffer, info.m_ctDecimalSeparator);
			for (int i = start; flags == 1 && i < buffer.length; i++)
			{
				if (buffer.chars[i] == info.m_ctDecimalSeparator.ch)
					buffer.chars[i] = '.';
			}
		}
		else
			buffer.appendString(getStringValue());
	}

	/**
	* Return the value as text: numbers in general form, logicals as TRUE or FALSE and errors by
	* their literals.
	*/
	public String getStringValue()
	{
		switch (type)
		{
			case 1:
				if (Double.isNaN(value) || Double.isInfinite(value))
					return errorNames[6];
				TextBuffer buffer = new TextBuffer();
				new DoubleDigits().format(value, buffer, new CharCell(WeightTable.getInstance(null, 1415342), '.'));
				return buffer.toString();
			case 2:
				return text.toString();
			case 3:
				return value != 0 ? "TRUE" : "FALSE";
			case 4:
				// 8 (internal failure) has no literal: it shows as #N/A, the error toErrorByte
				// writes for it
				return errorNames[Math.min(errorCode(), 7)];
			default:
				return "";
		}
	}
} // class NumericValue
