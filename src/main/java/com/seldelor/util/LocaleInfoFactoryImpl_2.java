/*
 * Fills BasicLocaleInfo and ExtendedLocaleInfo fields with date, time and number formatting
 * details read from the Java platform's locale data. Each init method for BasicLocaleInfo first
 * tests the top four bits of m_lcidFormat. For 0x2, 0x4 or 0x6 it defers to the superclass.
 * Otherwise it reads the SHORT pattern or DecimalFormatSymbols of the locale built by
 * getJavaLocale, and stores the results as CharCell or CachedFormat objects tied to the given
 * WeightTable.
 */
package com.seldelor.util;

public class LocaleInfoFactoryImpl_2 extends LocaleInfoFactoryImpl {
	protected java.util.Locale getJavaLocale(BasicLocaleInfo info) {
		java.util.Locale locale;
		int i;
		int j = 0;
		// LCIDs flagged in the high bits, and the default LCID, map to the JVM default locale
		if (((i = info.m_lcidFormat) & 0xF0000000) == 536870912
				|| (i & 0xF0000000) == 1073741824 || (i & 0xF0000000) == 1610612736
				|| j != 0 || info.m_lcidFormat == getDefault()) {
			locale = java.util.Locale.getDefault();
		} else {
			// Uses the first two characters of the LCID's language string, so a shorter language
			// string makes substring throw StringIndexOutOfBoundsException.
			locale = new java.util.Locale(
					com.seldelor.util.Locale.getLanguage(info.m_lcidFormat)
							.substring(0, 2),
					com.seldelor.util.Locale
							.getCountry(info.m_lcidFormat));
		}
		return locale;
	}

	protected void initDateFormat(WeightTable table,
			BasicLocaleInfo info, int mode)
			throws Throwable
	{
		int i;
		int j = 0;

		if ((i = info.m_lcidFormat & 0xF0000000) == 536870912
				|| i == 1073741824
				|| i == 1610612736 || j != 0) {
			super.initDateFormat(table, info, mode);
		} else {
			// Style 3 is DateFormat.SHORT; the cast below throws ClassCastException if the
			// platform returns a format that is not a SimpleDateFormat.
			java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(3, getJavaLocale(info));

			String pattern = ((java.text.SimpleDateFormat) dateFormat)
					.toPattern();

			int monthIndex = pattern.indexOf("M");
			int dayIndex = pattern.indexOf("d");
			int yearIndex = pattern.indexOf("y");

			if ((monthIndex == -1) || (dayIndex == -1) || (yearIndex == -1)) {
				throw new IllegalArgumentException();
			}

			// The order is decided by the first occurrence of each letter: "dd.MM.yy" gives 0 < 3
			// < 6 and order 1, "yy/MM/dd" gives order 2, and "M/d/yy" or any other arrangement
			// gives 0.
			if ((dayIndex < monthIndex) && (monthIndex < yearIndex))
				info.m_eDateOrder = 1;
			else if ((yearIndex < monthIndex) && (monthIndex < dayIndex))
				info.m_eDateOrder = 2;
			else {
				info.m_eDateOrder = 0;
			}
			// the separator is the first character after the leading month or day field
			int pos = 0;
			// Skips the run of 'M' (77) or 'd' (100), so for "M/d/yy" pos moves from 0 to 1 and
			// the separator is '/'.
			if (monthIndex < dayIndex) {
				pos = monthIndex;
				i = 77;
				for (; pattern.charAt(pos) == i; pos += 1)
					;
			} else {
				pos = dayIndex;
				i = 100;
				for (; pattern.charAt(pos) == i; pos += 1) {
				}
			}
			info.m_ctDateSeparator = new CharCell(
					table, pattern.charAt(pos));
		}
	}

	protected void initNumberFormat(WeightTable table,
			BasicLocaleInfo info, int mode)
			throws Throwable {
		int i;
		int j = 0;
		if (((i = info.m_lcidFormat) & 0xF0000000) == 536870912
				|| (i & 0xF0000000) == 1073741824
				|| (i & 0xF0000000) == 1610612736 || j != 0) {
			super.initNumberFormat(table, info, mode);
		} else {
			java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(getJavaLocale(info));

			info.m_ctThousandsSeparator = new CharCell(
					table, symbols
							.getGroupingSeparator());

			info.m_ctDecimalSeparator = new CharCell(
					table, symbols
							.getDecimalSeparator());

			info.m_stCurrencySymbol = new CachedFormat(
					table, symbols
							.getCurrencySymbol());

			java.text.DecimalFormat currencyFormat = (java.text.DecimalFormat) java.text.NumberFormat
					.getCurrencyInstance(getJavaLocale(info));

			info.m_nCurrencyDecimalPlaces = currencyFormat.getMinimumFractionDigits();

			// k == 0 examines the positive pattern, k == 1 the negative one
			for (int k = 0; k <= 1; k++) {
				String prefix = k != 0 ? currencyFormat
						.getNegativePrefix() : currencyFormat.getPositivePrefix();

				String suffix = k != 0 ? currencyFormat
						.getNegativeSuffix() : currencyFormat.getPositiveSuffix();

				// A symbol found in the suffix follows the number, and it counts as separated when
				// a space comes just before it; suffix " kr" gives index 1 and separated true.
				int symbolIndex = suffix
						.indexOf(new String(info.m_stCurrencySymbol.chars));

				info.m_currencySymbolOnRight[k] = (symbolIndex != -1);

				if (info.m_currencySymbolOnRight[k])
					info.m_currencySymbolSeparated[k] = ((symbolIndex > 0) && (suffix
							.charAt(symbolIndex - 1) == ' '));
				else {
					// Here the symbol is separated only when a space follows it inside the prefix;
					// for prefix "$" the index is 0, 0 < 1 - 1 fails, and the result is false.
					symbolIndex = prefix
							.indexOf(new String(info.m_stCurrencySymbol.chars));
					int symbolLength = info.m_stCurrencySymbol.chars.length;
					info.m_currencySymbolSeparated[k] = ((symbolIndex >= 0)
							&& (symbolIndex < prefix.length() - symbolLength) && (prefix
							.charAt(symbolIndex + symbolLength) == ' '));
				}

				if (k != 0) {
					// Parentheses need '(' (40) in the prefix and ')' (41) in the suffix; failing
					// that, '-' (45) is sought in the prefix and, only if absent there, in the
					// suffix.
					int openIndex = prefix.indexOf(40);
					int closeIndex = suffix.indexOf(41);
					info.m_bNegativeParentheses = ((openIndex != -1)
							&& (closeIndex != -1));

					if (!info.m_bNegativeParentheses) {
						openIndex = prefix.indexOf(45);
						closeIndex = openIndex == -1 ? suffix.indexOf(45) : -1;
					}
					info.m_bNegativeOnRight = ((openIndex == -1)
							&& (closeIndex != -1));

					// For prefix "$-", symbolIndex 0 < openIndex 1 puts the symbol outside the
					// sign; for "($", 1 < 0 is false.
					if (info.m_currencySymbolOnRight[k])
						info.m_bCurrencySymbolOutsideNegative = ((closeIndex != -1) && (symbolIndex > closeIndex));
					else
						info.m_bCurrencySymbolOutsideNegative = (symbolIndex < openIndex);
				}
			}
		}
	}

	protected void initTimeFormat(WeightTable table,
			BasicLocaleInfo info, int mode)
			throws Throwable {
		int i;
		int j = 0;
		if (((i = info.m_lcidFormat) & 0xF0000000) == 536870912
				|| (i & 0xF0000000) == 1073741824
				|| (i & 0xF0000000) == 1610612736 || j != 0) {
			super.initTimeFormat(table, info, mode);
		} else {
			java.text.DateFormat dateFormat = java.text.DateFormat.getTimeInstance(3, getJavaLocale(info));

			String pattern = ((java.text.SimpleDateFormat) dateFormat)
					.toPattern();
			int hourChar = 104;

			// Tries the 12-hour 'h' (104) first and then the 24-hour 'H' (72); hourChar tells the
			// loop below which letter to skip, so "H:mm" yields ':'.
			int hourIndex = pattern.indexOf("h");
			if (hourIndex == -1) {
				hourIndex = pattern.indexOf("H");
				hourChar = 72;
				if (hourIndex == -1)
					throw new IllegalArgumentException();
			}

			// the separator is the first character after the hour field
			int pos;
			for (pos = hourIndex; pattern.charAt(pos) == hourChar; pos += 1)
				;
			info.m_ctTimeSeparator = new CharCell(
					table, pattern.charAt(pos));

			String[] amPmStrings = new java.text.DateFormatSymbols(getJavaLocale(info)).getAmPmStrings();

			String amPm = new StringBuffer(String.valueOf(amPmStrings[0]))
					.append("/").append(amPmStrings[1]).toString();

			// When both platform strings are empty the joined text is just "/", and the English
			// AM, PM and AM/PM texts are used instead.
			boolean noAmPm = amPm.equals("/");
			info.m_stAM = new CachedFormat(table,
					noAmPm ? "AM" : amPmStrings[0]);

			info.m_stPM = new CachedFormat(table,
					noAmPm ? "PM" : amPmStrings[1]);

			info.m_stAMPM = new CachedFormat(table,
					noAmPm ? "AM/PM" : amPm);
		}
	}

	protected void initTimeFormatEx(WeightTable table,
			ExtendedLocaleInfo info, int mode)
			throws Throwable {
		java.text.DateFormat dateFormat = java.text.DateFormat.getTimeInstance(3, getJavaLocale(info));

		String pattern = ((java.text.SimpleDateFormat) dateFormat)
				.toPattern();

		// "h:mm a" gives 1 hour digit and "HH:mm" gives 2.
		info.m_nHourDigits = ((pattern.indexOf("hh") == -1)
				&& (pattern.indexOf("HH") == -1) ? 1 : 2);

		int hourIndex = pattern.indexOf("h");
		if (hourIndex == -1) {
			hourIndex = pattern.indexOf("H");
			if (hourIndex == -1) {
				throw new IllegalArgumentException();
			}
		}
		int amPmIndex = pattern.indexOf("a");
		info.m_bWantAMPM = (amPmIndex != -1);

		// The AM/PM marker counts as left only when an 'a' comes before the first hour letter, as
		// in "a h:mm".
		info.m_bLeftAMPM = (info.m_bWantAMPM ? amPmIndex < hourIndex
				: false);
	}
}
