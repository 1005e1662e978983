package com.seldelor.util;

/**
 * The symbols of number and date format codes, with their parse weights in a group's weight
 * table. An era symbol whose ch is '\uFFFD' is not used by the locale.
 */
class SymbolTable
{
	private static final char NONE = '\uFFFD';

	/** The locale info and weight table the symbols were made for. */
	private BasicLocaleInfo lcInfo;
	private WeightTableBase wt;

	CharCell exponent, digitWeightsAlt, fractionSlash, spaceToken, openBracket, closeBracket;
	CharCell hourSymbol, minuteSymbol, secondSymbol, zeroDigit, hashDigit, questionDigit;
	CharCell quote, fillMarker, underscore, atSign, yearSymbol, monthSymbol, daySymbol;
	CharCell eraSymbol, eraSymbolShort, eraSymbolLong;

	/** The General keyword. */
	CachedFormat sectionEnd;
	/** AM/PM and A/P. */
	CachedFormat extraLiteralA, extraLiteralB;
	/** Condition operators in the order of FormatSection.conditionType. */
	CachedFormat[] elapsedUnits;
	/** Colour names in the order of FormatSection.conditionIndex; the last takes a number. */
	CachedFormat[] conditions;

	/** Characters that a literal must be escaped from in number and in date codes. */
	TextBuffer numberReserved = new TextBuffer("0#?.,%E\"*_@[]/;\\");
	TextBuffer dateReserved = new TextBuffer("ymdhsgeaAP0.\"*_@[]:;\\");

	private static SymbolTable last;

	private SymbolTable(WeightTableBase wt, BasicLocaleInfo lcInfo)
	{
		this.wt = wt;
		this.lcInfo = lcInfo;
		boolean era = (lcInfo.m_eDateTimeType == 6) || (lcInfo.m_eDateTimeType == 8);
		exponent = new CharCell(wt, 'E');
		digitWeightsAlt = new CharCell(wt, '%');
		fractionSlash = new CharCell(wt, '/');
		spaceToken = new CharCell(wt, ';');
		openBracket = new CharCell(wt, '[');
		closeBracket = new CharCell(wt, ']');
		hourSymbol = new CharCell(wt, 'h');
		minuteSymbol = new CharCell(wt, 'm');
		secondSymbol = new CharCell(wt, 's');
		zeroDigit = new CharCell(wt, '0');
		hashDigit = new CharCell(wt, '#');
		questionDigit = new CharCell(wt, '?');
		quote = new CharCell(wt, '"');
		fillMarker = new CharCell(wt, '*');
		underscore = new CharCell(wt, '_');
		atSign = new CharCell(wt, '@');
		yearSymbol = new CharCell(wt, 'y');
		monthSymbol = new CharCell(wt, 'm');
		daySymbol = new CharCell(wt, 'd');
		eraSymbol = new CharCell(wt, era ? 'g' : NONE);
		eraSymbolShort = new CharCell(wt, era ? 'e' : NONE);
		eraSymbolLong = new CharCell(wt, (lcInfo.m_eDateTimeType == 8) ? 'a' : NONE);
		sectionEnd = new CachedFormat(wt, "General");
		extraLiteralA = new CachedFormat(wt, "AM/PM");
		extraLiteralB = new CachedFormat(wt, "A/P");
		elapsedUnits = cached(new String[] { "<=", ">=", "<>", "<", "=", ">" });
		conditions = cached(new String[] { "Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow", "Color" });
	}

	private CachedFormat[] cached(String[] names)
	{
		CachedFormat[] formats = new CachedFormat[names.length];
		for (int i = 0; i < names.length; i++)
			formats[i] = new CachedFormat(wt, names[i]);
		return formats;
	}

	/**
	* Return the symbols for a locale info in the group's weight table; the last table made is
	* kept for the next call.
	*/
	static SymbolTable forLocale(Group group, BasicLocaleInfo lcInfo)
	{
		SymbolTable table = last;
		WeightTableBase wt = group.getWeightTable();
		if (table == null || table.lcInfo != lcInfo || table.wt != wt)
			last = table = new SymbolTable(wt, lcInfo);
		return table;
	}
} // class SymbolTable
