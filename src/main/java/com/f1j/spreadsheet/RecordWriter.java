package com.f1j.spreadsheet;

import com.seldelor.util.TextBuffer;

/**
 * Writes records of a binary workbook file: beginRecord, the fields, flushRecord.
 */
public abstract class RecordWriter
{
	/**
	* Scratch text for callers that build a string before writing it.
	*/
	public TextBuffer textBuffer = new TextBuffer();
	/**
	* Whether add-in function names are written in their native (English) form.
	*/
	public boolean nativeNames;
	/**
	* All bytes of the last writeFormula call, token bytes and array constants.
	*/
	public int formulaLength;

	public abstract void beginRecord(short code) throws Exception;

	public abstract void flushRecord() throws Exception;

	public abstract void writeByte(byte b) throws Exception;

	public abstract void writeShort(short s) throws Exception;

	public abstract void writeInt(int i) throws Exception;

	/**
	* Prepares a string for writeStringChars and returns its length, cut to maxChars.
	*/
	public abstract int stringBytes(String s, int maxChars);

	public abstract int stringBytes(TextBuffer s, int maxChars);

	/**
	* Writes the characters of the string the last stringBytes call prepared.
	*/
	public abstract void writeStringChars() throws Exception;

	/**
	* Writes a string with its length before it.
	*/
	public abstract void writeString(TextBuffer s) throws Exception;

	public abstract void writeString(String s) throws Exception;

	/**
	* Encodes a formula for the file; returns the number of token bytes and sets formulaLength.
	*/
	public abstract int writeFormula(Formula formula, int row, int col, int flags);

	/**
	* Writes the bytes of the last writeFormula call.
	*/
	public abstract void writeFormulaBytes() throws Exception;
} // class RecordWriter
