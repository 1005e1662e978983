package com.f1j.spreadsheet;

import com.seldelor.util.TextConverter;

/**
 * What a record reader and a record writer share: the form of the file and the converter of
 * code-page text.
 */
public abstract class RecordStream
{
	/** BIFF8 records: Unicode strings, 16-bit rows. */
	public boolean biff8;
	/** Short record headers, set for the compact form of the book's own formats. */
	public boolean compactRecords;
	/** Turns text into the bytes of the code page for the formats without Unicode strings. */
	public TextConverter textConverter;
} // class RecordStream
