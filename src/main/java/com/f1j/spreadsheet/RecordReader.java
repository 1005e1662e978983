package com.f1j.spreadsheet;

/**
 * Reads the fields of the current record of a binary workbook file, little-endian.
 */
public abstract class RecordReader extends RecordStream
{
	/** The position in the current record and its length. */
	public int offset;
	public int limit;

	public abstract int readInt() throws Exception;

	public abstract int readUShort() throws Exception;

	/**
	* Reads count bytes into the start of buffer.
	*/
	public abstract void readBytes(byte[] buffer, int count) throws Exception;

	public abstract void skip(int count) throws Exception;

	/**
	* Reads a string of count characters: in the Unicode form (biff8) a flag byte (1 for two-byte
	* characters) and the characters, else count bytes of code-page text.
	*/
	public abstract String readString(int count) throws Exception;

	/**
	* Moves to the start of the next record.
	*/
	public abstract void nextRecord() throws Exception;
} // class RecordReader
