package com.f1j.spreadsheet;

/**
 * Reads the fields of the current record of a binary workbook file, little-endian.
 */
public abstract class RecordReader
{
	public abstract int readInt() throws Exception;

	public abstract int readUShort() throws Exception;

	/**
	* Reads count bytes into the start of buffer.
	*/
	public abstract void readBytes(byte[] buffer, int count) throws Exception;
} // class RecordReader
