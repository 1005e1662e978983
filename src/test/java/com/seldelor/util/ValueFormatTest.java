/*
 * Parses number-format codes with ValueFormat, renders numbers, dates and text through them, and
 * writes codes back in a locale's punctuation. Each helper runs a code string through a
 * TokenCursor taken from the shared US group, then ValueFormat.parse, then formatValue or format.
 * The cursor is handed back to the group after every parse, whether or not parsing succeeded.
 */
package com.seldelor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValueFormatTest
{
	private final Group group = new Group(java.util.Locale.US, java.util.Locale.US);

	/**
	 * Returns null when parse reports failure, which refusesBadCodes checks. The show and unparse
	 * helpers call methods on the result directly, so they need codes that parse.
	 */
	private ValueFormat parse(String code)
	{
		ValueFormat format = new ValueFormat(0, false);
		TokenCursor cursor = group.allocateFromString(code);
		boolean parsed = format.parse(group, cursor, null, group.getBasicLocaleInfo());
		group.release(cursor);
		return parsed ? format : null;
	}

	private FormatBuffer show(String code, NumberValue value)
	{
		FormatBuffer text = new FormatBuffer();
		parse(code).formatValue(group, value, text);
		return text;
	}

	private String show(String code, double number)
	{
		NumberValue value = new NumberValue();
		// Throughout these tests, type 1 goes with the numeric value field and type 2 with the
		// text field.
		value.type = 1;
		value.value = number;
		return show(code, value).toString();
	}

	private String unparse(String code, java.util.Locale locale)
	{
		TextBuffer text = new TextBuffer();
		Group local = new Group(locale, locale);
		parse(code).format(local, local.getBasicLocaleInfo(), text);
		return text.toString();
	}

	@Test
	public void showsNumbersDatesAndTextThroughTheirSections()
	{
		assertEquals("1,234.57", show("#,##0.00", 1234.567));
		assertEquals("-1,234.57", show("#,##0.00", -1234.567));
		assertEquals("13%", show("0%", 0.125));
		assertEquals("1.23E+04", show("0.00E+00", 12345));
		// 1.375 splits into the whole part 1 and the fraction 0.375, which is exactly 3/8.
		assertEquals("1 3/8", show("# ?/8", 1.375));
		// The fraction .75 of a day is 18:00, which the AM/PM code shows as 6:00 PM.
		assertEquals("2000-01-01 6:00 PM", show("yyyy-mm-dd h:mm AM/PM", 36526.75));
		NumberValue text = new NumberValue();
		text.type = 2;
		text.text = new TextBuffer("abc");
		assertEquals("abc", show("@", text).toString());
	}

	@Test
	public void choosesAmongFourSections()
	{
		String code = "#,##0;[Red]-#,##0;\"zero\";\"text \"@";
		assertEquals("1,000", show(code, 1000));
		NumberValue negative = new NumberValue();
		negative.type = 1;
		negative.value = -5;
		FormatBuffer shown = show(code, negative);
		assertEquals("-5", shown.toString());
		assertTrue(shown.m_bIsColorIndex);
		// [Red] in the negative section sets a colour index, 6, rather than an RGB value.
		assertEquals(6, shown.m_iColor);
		assertEquals("zero", show(code, 0));
		NumberValue text = new NumberValue();
		text.type = 2;
		text.text = new TextBuffer("x");
		assertEquals("text x", show(code, text).toString());
	}

	@Test
	public void namedColoursAreThoseOfThePalette()
	{
		String[] names = { "Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow", "Color3" };
		int[] rgb = { 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFFFF, 0xFFFF00, 0xFF0000 };
		for (int i = 0; i < names.length; i++)
		{
			NumberValue one = new NumberValue();
			one.type = 1;
			one.value = 1;
			// Each name must map through the palette to the RGB beside it. Color3 is expected to
			// give the same RGB as Red.
			assertEquals(names[i], rgb[i], new com.f1j.paint.Palette().colorOf(show("[" + names[i] + "]0", one).m_iColor));
		}
	}

	@Test
	public void writesTheCodeBackInALocale()
	{
		assertEquals("#,##0.00;[Red]-#,##0.00", unparse("#,##0.00;[Red]-#,##0.00", java.util.Locale.US));
		// Germany swaps the decimal and thousands separators, so "#,##0.00" comes back as
		// "#.##0,00".
		assertEquals("#.##0,00", unparse("#,##0.00", java.util.Locale.GERMANY));
		assertEquals("[<=-5]0", unparse("[<=-5]0", java.util.Locale.US));
	}

	@Test
	public void refusesBadCodes()
	{
		assertNull(parse("\"abc"));
		assertNull(parse("[Red"));
		// An unclosed quote, an unclosed bracket and a code with five sections each make parse
		// fail.
		assertNull(parse("0;0;0;0;0"));
	}

	@Test
	public void keepsTheCaseOfTheExponent()
	{
		assertEquals("1.23e+04", show("0.00e+00", 12345));
		assertEquals("0.00e+00", unparse("0.00e+00", java.util.Locale.US));
	}

	@Test
	public void roundsAsDisplayed()
	{
		NumberValue value = new NumberValue();
		value.type = 1;
		value.value = 1.3;
		// A "?/8" fraction rounds to the nearest eighth: 1.3 × 8 = 10.4, which rounds to 10, and
		// 10/8 = 1.25. The next case keeps two decimals, so 2.3456 becomes 2.35.
		parse("# ?/8").sections[0].roundValue(group, value);
		assertEquals(1.25, value.value, 0);
		value.value = 2.3456;
		parse("0.00").sections[0].roundValue(group, value);
		assertEquals(2.35, value.value, 0);
	}
}
