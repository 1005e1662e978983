/*
 * Tests DateFields against a US group: converting serial numbers to calendar fields and back,
 * splitting off the time of day, and parsing date and time text into a serial number and a format
 * id.
 */
package com.seldelor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateFieldsTest
{
	private final Group group = new Group(java.util.Locale.US, java.util.Locale.US);

	// Parse text with en-US infos; returns the format id, or -1 when the text is refused.
	private int parse(DateFields fields, String text)
	{
		TokenCursor cursor = group.allocateFromString(text);
		short[] formatId = new short[1];
		// A parse counts only if parseFrom accepts the text and the fields then pass isValid. The
		// cursor is released either way so the group can lend it again.
		boolean parsed = fields.parseFrom(group, cursor, formatId) && fields.isValid();
		group.release(cursor);
		return parsed ? formatId[0] : -1;
	}

	@Test
	public void serialToFieldsAndBack()
	{
		DateFields fields = new DateFields();
		assertTrue(fields.setSerialDate(36525, 0));
		assertEquals(1999, fields.year);
		assertEquals(12, fields.month);
		assertEquals(31, fields.day);
		assertEquals(6, fields.weekday);	// Friday
		// 1900 counts as a leap year.
		fields.setSerialDate(60, 0);
		assertEquals(2, fields.month);
		assertEquals(29, fields.day);
		// The 29 February that serial 60 produced is accepted and maps back to 60.
		fields.setDate(2, 29, 1900);
		assertTrue(fields.isValid());
		assertEquals(60, fields.serial, 0);
	}

	@Test
	public void timeFraction()
	{
		DateFields fields = new DateFields();
		fields.setSerialTimeOnly(0.75, 3);
		assertEquals(18, fields.hour);
		assertEquals(0, fields.minute);
	}

	@Test
	public void parsesDatesAndTimes()
	{
		DateFields fields = new DateFields();
		assertEquals(22, parse(fields, "12/31/1999 13:45"));
		assertEquals(36525 + (13 * 60 + 45) / 1440.0, fields.serial, 1e-9);
		assertEquals(18, parse(fields, "3:04 PM"));
		assertEquals((15 * 60 + 4) / 1440.0, fields.serial, 1e-9);
		assertEquals(15, parse(fields, "Dec 31, 1999"));
		assertEquals(36525, fields.serial, 0);
		// 1901 is not a leap year, so the 29th of February is refused.
		assertEquals(-1, parse(fields, "2/29/1901"));
	}
} // class DateFieldsTest
