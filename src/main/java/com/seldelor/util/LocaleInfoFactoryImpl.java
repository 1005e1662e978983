package com.seldelor.util;

import java.text.DateFormatSymbols;

/**
* Makes the locale infos. The init hooks here give en-US values, which the pseudo-locales (flags
* 0x2, 0x4 and 0x6 in the top four bits) keep; a subclass overrides them for real locales. A hook
* that throws leaves the en-US values. Infos are cached in the Group.
*/
public class LocaleInfoFactoryImpl
{
	// Infos are kept in the Group under type 2 (basic) or 3 (extended), the UI id and the format id.
	public BasicLocaleInfo getBasicLocaleInfo(Group group, int fmtLcid, int uiLcid)
	{
		BasicLocaleInfo info = (group == null) ? null : (BasicLocaleInfo) group.getLocaleObj(2, uiLcid, fmtLcid);
		if (info == null)
		{
			info = new BasicLocaleInfo();
			initBasic(group, info, fmtLcid, uiLcid);
			if (group != null)
				group.addLocaleObj(info);
		}
		return info;
	}

	public ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int fmtLcid, int uiLcid)
	{
		ExtendedLocaleInfo info = (group == null) ? null : (ExtendedLocaleInfo) group.getLocaleObj(3, uiLcid, fmtLcid);
		if (info == null)
		{
			info = new ExtendedLocaleInfo();
			WeightTable table = initBasic(group, info, fmtLcid, uiLcid);
			plainTimeFormatEx(info);
			try
			{
				initTimeFormatEx(table, info, 0);
			}
			catch (Throwable t)
			{
				plainTimeFormatEx(info);
			}
			initNames(info);
			initInputTables(table, info);
			initValueFormats(info);
			if (group != null)
				group.addLocaleObj(info);
		}
		return info;
	}

	public StringComparator getStringComparator(Group group, int fmtLcid, int uiLcid)
	{
		return new StringComparator(javaLocale(fmtLcid));
	}

	/**
	* Return a converter between Unicode and a Windows code page.
	*/
	public TextConverter getTextConverter(int codePage)
	{
		return new TextConverter(codePage);
	}

	/**
	* Return the locale id of the JVM's default locale.
	*/
	public int getDefault()
	{
		java.util.Locale locale = java.util.Locale.getDefault();
		return Locale.makeLocaleID(locale.getLanguage(), locale.getCountry(), (short) 0);
	}

	public String getDocFontSerif(int lcid)
	{
		return "Serif";
	}

	public String getDocFontSansSerif(int lcid)
	{
		return "SansSerif";
	}

	public String getUIFont(int lcid)
	{
		return "Dialog";
	}

	// The hooks run with mode 0 while an info is built; a hook that throws leaves the en-US values.
	protected void initNumberFormat(WeightTable table, BasicLocaleInfo info, int mode) throws Throwable
	{
		plainNumberFormat(table, info);
	}

	protected void initDateFormat(WeightTable table, BasicLocaleInfo info, int mode) throws Throwable
	{
		plainDateFormat(table, info);
	}

	protected void initTimeFormat(WeightTable table, BasicLocaleInfo info, int mode) throws Throwable
	{
		plainTimeFormat(table, info);
	}

	protected void initTimeFormatEx(WeightTable table, ExtendedLocaleInfo info, int mode) throws Throwable
	{
		plainTimeFormatEx(info);
	}

	// $1,234.50 and -$1,234.50
	private static void plainNumberFormat(WeightTable table, BasicLocaleInfo info)
	{
		info.m_ctDecimalSeparator = new CharCell(table, '.');
		info.m_ctThousandsSeparator = new CharCell(table, ',');
		info.m_stCurrencySymbol = new CachedFormat(table, "$");
		info.m_nCurrencyDecimalPlaces = 2;
		for (int k = 0; k < 2; k++)
		{
			info.m_currencySymbolOnRight[k] = false;
			info.m_currencySymbolSeparated[k] = false;
		}
		info.m_bNegativeParentheses = false;
		info.m_bNegativeOnRight = false;
		info.m_bCurrencySymbolOutsideNegative = false;
	}

	// 12/31/1999
	private static void plainDateFormat(WeightTable table, BasicLocaleInfo info)
	{
		info.m_eDateOrder = 0;
		info.m_ctDateSeparator = new CharCell(table, '/');
	}

	// 1:45 PM
	private static void plainTimeFormat(WeightTable table, BasicLocaleInfo info)
	{
		info.m_ctTimeSeparator = new CharCell(table, ':');
		info.m_stAM = new CachedFormat(table, "AM");
		info.m_stPM = new CachedFormat(table, "PM");
		info.m_stAMPM = new CachedFormat(table, "AM/PM");
	}

	private static void plainTimeFormatEx(ExtendedLocaleInfo info)
	{
		info.m_nHourDigits = 1;
		info.m_bWantAMPM = true;
		info.m_bLeftAMPM = false;
	}

	// Fill the fields that both infos hold; returns the weight table of the UI locale.
	private WeightTable initBasic(Group group, BasicLocaleInfo info, int fmtLcid, int uiLcid)
	{
		info.m_lcidFormat = fmtLcid;
		info.m_lcidUI = uiLcid;
		WeightTable table = WeightTable.getInstance(group, uiLcid);
		plainNumberFormat(table, info);
		plainDateFormat(table, info);
		plainTimeFormat(table, info);
		try
		{
			initNumberFormat(table, info, 0);
		}
		catch (Throwable t)
		{
			plainNumberFormat(table, info);
		}
		try
		{
			initDateFormat(table, info, 0);
		}
		catch (Throwable t)
		{
			plainDateFormat(table, info);
		}
		try
		{
			initTimeFormat(table, info, 0);
		}
		catch (Throwable t)
		{
			plainTimeFormat(table, info);
		}
		info.m_ctUserEscape = new CharCell(table, '\\');
		// Where ',' is the decimal separator, lists take ';' and array columns '\'.
		boolean decimalComma = info.m_ctDecimalSeparator.ch == ',';
		info.m_ctListSeparator = new CharCell(table, decimalComma ? ';' : ',');
		info.m_ctArrayColSeparator = new CharCell(table, decimalComma ? '\\' : ',');
		info.m_ctArrayRowSeparator = new CharCell(table, ';');
		info.m_eDateTimeType = 0;
		String country = javaLocale(fmtLcid).getCountry();
		info.m_bMetric = !(country.equals("US") || country.equals("LR") || country.equals("MM"));
		return table;
	}

	// The Java locale of a locale id: US for a pseudo-locale, the JVM default for the default id.
	private java.util.Locale javaLocale(int lcid)
	{
		int flags = lcid & 0xF0000000;
		if (flags == 0x20000000 || flags == 0x40000000 || flags == 0x60000000)
			return java.util.Locale.US;
		if (lcid == getDefault())
			return java.util.Locale.getDefault();
		return new java.util.Locale(Locale.getLanguage(lcid), Locale.getCountry(lcid));
	}

	private void initNames(ExtendedLocaleInfo info)
	{
		DateFormatSymbols symbols = new DateFormatSymbols(javaLocale(info.m_lcidFormat));
		info.m_shortMonthNames = java.util.Arrays.copyOf(symbols.getShortMonths(), 12);
		info.m_longMonthNames = java.util.Arrays.copyOf(symbols.getMonths(), 12);
		// The weekday arrays start at index 1 (Sunday).
		info.m_shortDayNames = java.util.Arrays.copyOfRange(symbols.getShortWeekdays(), 1, 8);
		info.m_longDayNames = java.util.Arrays.copyOfRange(symbols.getWeekdays(), 1, 8);
		info.m_altShortDayNames = info.m_shortDayNames;
		info.m_altLongDayNames = info.m_longDayNames;
	}

	// Token types of DateFields.parseFrom.
	private static final char DAY = 257, MONTH = 258, YEAR = 259, HOUR = 261, MINUTE = 262, SECOND = 263,
		MONTH_NAME = 512, DATE_SEP = 1792, COMMA = 2048, AMPM = 2560, TIME_SEP = 2816;
	private static final char DATE = 0x8000;

	// The numeric date formats of each date order: full date (14), day and month (16), month and year (17).
	private static final char[][][] numericDates = {
		{ { DATE | 14, MONTH, DATE_SEP, DAY, DATE_SEP, YEAR }, { DATE | 16, MONTH, DATE_SEP, DAY }, { DATE | 17, MONTH, DATE_SEP, YEAR } },
		{ { DATE | 14, DAY, DATE_SEP, MONTH, DATE_SEP, YEAR }, { DATE | 16, DAY, DATE_SEP, MONTH }, { DATE | 17, MONTH, DATE_SEP, YEAR } },
		{ { DATE | 14, YEAR, DATE_SEP, MONTH, DATE_SEP, DAY }, { DATE | 16, MONTH, DATE_SEP, DAY }, { DATE | 17, YEAR, DATE_SEP, MONTH } } };

	// Formats with a month name (15 d-mmm-yy, 16 d-mmm, 17 mmm-yy) and times (18 to 21).
	private static final char[][] otherFormats = {
		{ DATE | 15, DAY, DATE_SEP, MONTH_NAME, DATE_SEP, YEAR },
		{ DATE | 15, DAY, MONTH_NAME, YEAR },
		{ DATE | 15, MONTH_NAME, DAY, COMMA, YEAR },
		{ DATE | 15, MONTH_NAME, DAY, YEAR },
		{ DATE | 16, DAY, DATE_SEP, MONTH_NAME },
		{ DATE | 16, DAY, MONTH_NAME },
		{ DATE | 16, MONTH_NAME, DAY },
		{ DATE | 17, MONTH_NAME, DATE_SEP, YEAR },
		{ DATE | 17, MONTH_NAME, YEAR },
		{ 20, HOUR, TIME_SEP, MINUTE },
		{ 21, HOUR, TIME_SEP, MINUTE, TIME_SEP, SECOND },
		{ 18, HOUR, AMPM },
		{ 18, HOUR, TIME_SEP, MINUTE, AMPM },
		{ 19, HOUR, TIME_SEP, MINUTE, TIME_SEP, SECOND, AMPM },
		{ 18, AMPM, HOUR, TIME_SEP, MINUTE },
		{ 19, AMPM, HOUR, TIME_SEP, MINUTE, TIME_SEP, SECOND } };

	/**
	* Build the input formats and words that DateFields.parseFrom matches: formats sorted by token
	* class, words (month names, AM and PM) sorted by weight, each with the length it shares with
	* the entry before.
	*/
	private static void initInputTables(WeightTable table, ExtendedLocaleInfo info)
	{
		char[][] formats = new char[numericDates[0].length + otherFormats.length][];
		System.arraycopy(numericDates[Math.max(0, Math.min(2, info.m_eDateOrder))], 0, formats, 0, numericDates[0].length);
		System.arraycopy(otherFormats, 0, formats, numericDates[0].length, otherFormats.length);
		for (int i = 0; i < formats.length; i++)
		{
			// [shared, id, types..., 0]
			char[] entry = new char[formats[i].length + 2];
			System.arraycopy(formats[i], 0, entry, 1, formats[i].length);
			formats[i] = entry;
		}
		// Stable sort, so formats of equal classes are tried in the order above.
		java.util.Arrays.sort(formats, (a, b) -> compareFrom(a, b, 2, 0xFF00));
		for (int i = 1; i < formats.length; i++)
			formats[i][0] = (char) sharedLength(formats[i - 1], formats[i], 2, 0xFF00);
		info.m_inputFormats = formats;

		java.util.ArrayList<char[]> words = new java.util.ArrayList<char[]>();
		for (int m = 0; m < 12; m++)
		{
			addWord(words, table, info.m_longMonthNames[m], MONTH_NAME, m + 1);
			addWord(words, table, info.m_shortMonthNames[m], MONTH_NAME, m + 1);
		}
		addWord(words, table, new String(info.m_stAM.chars), AMPM, 0);
		addWord(words, table, new String(info.m_stPM.chars), AMPM, 1);
		char[][] data = new char[words.size()][];
		short[][] weights = new short[words.size()][];
		int[] index = new int[257];
		java.util.Arrays.fill(index, -1);
		for (int i = 0; i < data.length; i++)
		{
			char[] word = words.get(i);
			weights[i] = new short[word.length - 3];
			for (int j = 0; j < weights[i].length; j++)
				weights[i][j] = (short) word[j + 3];
			data[i] = new char[] { (char) (i == 0 ? 0 : sharedLength(words.get(i - 1), word, 3, 0xFFFF)), word[1], word[2] };
			int first = Math.min(weights[i][0], 256);
			if (index[first] < 0)
				index[first] = i;
		}
		info.m_inputTokenData = data;
		info.m_inputTokenWeights = weights;
		info.m_inputTokenIndexLatin1 = index;
	}

	// Insert a word, kept as [0, type, value, weights...], in weight order; a word whose weights
	// are already there is left out.
	private static void addWord(java.util.ArrayList<char[]> words, WeightTable table, String name, char type, int value)
	{
		if (name == null || name.length() == 0)
			return;
		char[] word = new char[name.length() + 3];
		word[1] = type;
		word[2] = (char) value;
		for (int i = 0; i < name.length(); i++)
			word[i + 3] = (char) table.getParseWeight(name.charAt(i));
		int i = 0;
		while (i < words.size() && compareFrom(words.get(i), word, 3, 0xFFFF) < 0)
			i++;
		if (i == words.size() || compareFrom(words.get(i), word, 3, 0xFFFF) != 0)
			words.add(i, word);
	}

	// Compare the masked chars of a and b from start; a shorter run that is a prefix sorts first.
	private static int compareFrom(char[] a, char[] b, int start, int mask)
	{
		int n = sharedLength(a, b, start, mask) + start;
		int ca = n < a.length ? a[n] & mask : -1;
		int cb = n < b.length ? b[n] & mask : -1;
		return ca - cb;
	}

	// The number of masked chars from start that a and b share.
	private static int sharedLength(char[] a, char[] b, int start, int mask)
	{
		int i = start;
		while (i < a.length && i < b.length && (a[i] & mask) == (b[i] & mask))
			i++;
		return i - start;
	}

	// The built-in number formats (ids 0 to 49) with the locale's currency symbol; ids 23 to 36
	// have no format of their own and show as General.
	private static final String[] builtInFormats = {
		"General", "0", "0.00", "#,##0", "#,##0.00",
		"\"$\"#,##0_);\\(\"$\"#,##0\\)", "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)",
		"\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)", "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)",
		"0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy",
		"h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yy h:mm",
		"General", "General", "General", "General", "General", "General", "General",
		"General", "General", "General", "General", "General", "General", "General",
		"#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
		"_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)",
		"_(\"$\"* #,##0_);_(\"$\"* \\(#,##0\\);_(\"$\"* \"-\"_);_(@_)",
		"_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)",
		"_(\"$\"* #,##0.00_);_(\"$\"* \\(#,##0.00\\);_(\"$\"* \"-\"??_);_(@_)",
		"mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@" };

	private static void initValueFormats(ExtendedLocaleInfo info)
	{
		String symbol = "\"" + new String(info.m_stCurrencySymbol.chars) + "\"";
		info.m_valueFormats = new String[builtInFormats.length];
		for (int i = 0; i < builtInFormats.length; i++)
			info.m_valueFormats[i] = builtInFormats[i].replace("\"$\"", symbol);
		// The currency and accounting formats, which depend on the locale.
		info.m_valueFormatsToWrite = new byte[] { 5, 6, 7, 8, 42, 41, 44, 43 };
	}
} // class LocaleInfoFactoryImpl
