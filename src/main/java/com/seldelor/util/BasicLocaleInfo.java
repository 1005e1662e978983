package com.seldelor.util;

/**
* The number, date and time conventions of a format locale, made by LocaleInfoFactoryImpl.
*/
public class BasicLocaleInfo implements LocaleObj
{
	public int m_lcidFormat;
	public int m_lcidUI;

	public CharCell m_ctDecimalSeparator;
	public CharCell m_ctThousandsSeparator;
	public CharCell m_ctDateSeparator;
	public CharCell m_ctTimeSeparator;
	// Escapes the next char of a format string.
	public CharCell m_ctUserEscape;
	public CharCell m_ctListSeparator;
	public CharCell m_ctArrayColSeparator;
	public CharCell m_ctArrayRowSeparator;

	public CachedFormat m_stCurrencySymbol;
	public CachedFormat m_stAM;
	public CachedFormat m_stPM;
	public CachedFormat m_stAMPM;

	// 0 month-day-year, 1 day-month-year, 2 year-month-day.
	public int m_eDateOrder;
	// The calendar: 0 Gregorian, 6 Taiwan era, 8 Japanese era.
	public int m_eDateTimeType;
	public int m_nCurrencyDecimalPlaces;
	// Index 0 for positive amounts, 1 for negative ones.
	public boolean[] m_currencySymbolOnRight = new boolean[2];
	public boolean[] m_currencySymbolSeparated = new boolean[2];
	public boolean m_bNegativeParentheses;
	public boolean m_bNegativeOnRight;
	// The currency symbol is further from the number than the negative sign.
	public boolean m_bCurrencySymbolOutsideNegative;
	public boolean m_bMetric;

	public int getLocaleObjType()
	{
		return 2;
	}

	public int getResourceId()
	{
		return m_lcidUI;
	}

	public int getLocaleId()
	{
		return m_lcidFormat;
	}

	/**
	* Append what goes before the digits of a negative number (of an amount when currency is true).
	*/
	public void appendNegPrefix(FormatBuffer buf, boolean currency)
	{
		boolean symbol = currency && !m_currencySymbolOnRight[1];
		if (symbol && m_bCurrencySymbolOutsideNegative)
			appendSymbol(buf, false);
		if (m_bNegativeParentheses)
			appendChar(buf, '(');
		else if (!m_bNegativeOnRight)
			appendChar(buf, '-');
		if (symbol && !m_bCurrencySymbolOutsideNegative)
			appendSymbol(buf, false);
	}

	/**
	* Append what goes after the digits of a negative number (of an amount when currency is true).
	*/
	public void appendNegSuffix(FormatBuffer buf, boolean currency)
	{
		boolean symbol = currency && m_currencySymbolOnRight[1];
		if (symbol && !m_bCurrencySymbolOutsideNegative)
			appendSymbol(buf, true);
		if (m_bNegativeParentheses)
			appendChar(buf, ')');
		else if (m_bNegativeOnRight)
			appendChar(buf, '-');
		if (symbol && m_bCurrencySymbolOutsideNegative)
			appendSymbol(buf, true);
	}

	// The currency symbol, with the space that separates it from the number when it has one.
	private void appendSymbol(FormatBuffer buf, boolean onRight)
	{
		if (onRight && m_currencySymbolSeparated[1])
			appendChar(buf, ' ');
		buf.appendString(m_stCurrencySymbol);
		if (!onRight && m_currencySymbolSeparated[1])
			appendChar(buf, ' ');
	}

	private static void appendChar(FormatBuffer buf, char c)
	{
		buf.ensureCapacity(1);
		buf.chars[buf.length++] = c;
	}
} // class BasicLocaleInfo
