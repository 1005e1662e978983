/*
 * Checks the separators, date order, currency symbol and negative-amount layout that Group derives
 * from Java locales, and what the factory returns for explicit locale ids. Each test builds a
 * Group from a pair of locales, then reads fields of its BasicLocaleInfo or ExtendedLocaleInfo.
 */
package com.seldelor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocaleInfoTest
{
	/**
	 * Wraps a bare "1" in the locale's negative prefix and suffix. The returned string therefore
	 * shows where the minus sign and the currency symbol sit, for example "-$1" for the US and
	 * "-1€" for Germany.
	 */
	private static String negativeAmount(BasicLocaleInfo info)
	{
		FormatBuffer buf = new FormatBuffer();
		info.appendNegPrefix(buf, true);
		buf.appendString("1");
		info.appendNegSuffix(buf, true);
		return buf.toString();
	}

	@Test
	public void unitedStates()
	{
		Group group = new Group(java.util.Locale.US, java.util.Locale.US);
		assertEquals(1415342, group.getFormatLocaleId());
		BasicLocaleInfo info = group.getBasicLocaleInfo();
		assertEquals('.', info.m_ctDecimalSeparator.ch);
		assertEquals(',', info.m_ctThousandsSeparator.ch);
		assertEquals('/', info.m_ctDateSeparator.ch);
		assertEquals(0, info.m_eDateOrder);
		assertEquals("$", new String(info.m_stCurrencySymbol.chars));
		assertEquals("-$1", negativeAmount(info));
		ExtendedLocaleInfo ext = group.getExtendedLocaleInfo();
		assertTrue(ext.m_bWantAMPM);
		assertEquals("December", ext.m_longMonthNames[11]);
	}

	@Test
	public void germany()
	{
		Group group = new Group(java.util.Locale.GERMANY, java.util.Locale.GERMANY);
		BasicLocaleInfo info = group.getBasicLocaleInfo();
		assertEquals(',', info.m_ctDecimalSeparator.ch);
		assertEquals('.', info.m_ctThousandsSeparator.ch);
		assertEquals('.', info.m_ctDateSeparator.ch);
		assertEquals(1, info.m_eDateOrder);
		assertEquals("\u20ac", new String(info.m_stCurrencySymbol.chars));
		assertEquals("-1\u20ac", negativeAmount(info));
		assertEquals(';', info.m_ctListSeparator.ch);
		assertFalse(group.getExtendedLocaleInfo().m_bWantAMPM);
	}

	@Test
	public void currencyBeforeTheSignInTheNetherlands()
	{
		// "€ -1,00": the symbol comes before the minus sign.
		BasicLocaleInfo info = new Group(java.util.Locale.US, new java.util.Locale("nl", "NL")).getBasicLocaleInfo();
		assertTrue(info.m_bCurrencySymbolOutsideNegative);
		assertEquals("\u20ac-1", negativeAmount(info));
	}

	@Test
	public void fileLocaleIsPlainUnitedStates()
	{
		Group group = new Group(java.util.Locale.GERMANY, java.util.Locale.GERMANY);
		// The group is German, yet passing 0x20000000 for both ids yields US punctuation and a
		// dollar symbol. The factory's result here therefore does not follow the group's locales.
		BasicLocaleInfo info = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x20000000, 0x20000000);
		assertEquals('.', info.m_ctDecimalSeparator.ch);
		assertEquals('/', info.m_ctDateSeparator.ch);
		assertEquals(':', info.m_ctTimeSeparator.ch);
		assertEquals("$", new String(info.m_stCurrencySymbol.chars));
	}
} // class LocaleInfoTest
