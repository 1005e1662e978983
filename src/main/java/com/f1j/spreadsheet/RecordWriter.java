package com.f1j.spreadsheet;

import com.f1j.io.OutputChannel;
import com.f1j.se.BiffEncryptor;
import com.seldelor.util.Locale;
import com.seldelor.util.TextBuffer;

/**
 * Writes records of a binary workbook file: beginRecord, the fields, flushRecord. It holds the
 * record being built (header in bytes 0-3, data from 4), the format the records are written in
 * and the limits that follow from it. A record longer than maxRecordSize (header included) goes
 * on in continuation records.
 */
public abstract class RecordWriter extends RecordStream
{
	public BookImpl book;
	public OutputChannel out;
	public byte[] record;
	public int recordPos;
	public byte[] scratch = new byte[8];
	public int maxRecordSize;
	/** Strings longer than this many characters are cut. */
	public int maxLength = 32767;
	/** The extended form of the book's own format: 2^30 rows, 32767 columns, formulas by index. */
	public boolean extendedFormat;
	/** The book's own formats (file types 5, 12 and 13). */
	public boolean nativeFormat;
	/** Record data is encrypted from the FILEPASS record on. */
	public boolean encrypting;
	public short fileType;
	public int formatVersion;
	public int maxRow;
	public int maxCol;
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
	public byte[] encodedChars;
	public short codePage;
	/** The text the last stringBytes call prepared. */
	public TextBuffer charBuffer;
	public String password;
	public String writePassword;
	public int encryptionOption;
	public BiffEncryptor cipher;
	/** The record codes of the compact form. */
	public OpcodeMap opcodeMap = OpcodeMap.instance;
	/** Set when something of the book could not be written in the file's format. */
	public boolean dataLost;
	/** Set when a password was longer than the 15 characters the format keeps. */
	public boolean passwordTruncated;

	/**
	* @param binary BIFF8 records rather than BIFF5
	* @param inline formulas written into the records that use them; false for the extended
	* format, which writes them once and refers to them by index
	* @param compact short record headers
	*/
	protected RecordWriter(BookImpl book, boolean binary, boolean inline, boolean compact, int codePage, String password, String writePassword, int encryptionOption)
	{
		this.book = book;
		biff8 = binary;
		extendedFormat = binary && !inline;
		compactRecords = compact;
		this.codePage = (short) codePage;
		textConverter = Locale.s_localeInfoFactory.getTextConverter(codePage);
		this.password = password;
		this.writePassword = writePassword;
		this.encryptionOption = encryptionOption;
		maxRecordSize = biff8 ? 8224 : 2080;
		record = new byte[maxRecordSize + 512];
		encodedChars = new byte[256];
		maxRow = extendedFormat ? 1073741823 : biff8 ? 65535 : 16383;
		maxCol = extendedFormat ? 32767 : 255;
	}

	public void markDataLoss()
	{
		dataLost = true;
	}

	public void markPasswordTruncated()
	{
		passwordTruncated = true;
	}

	/**
	* Return the file version the formula writer writes for the file type: 1 for BIFF5, 2 for
	* BIFF8, 3 for the extended format, 4 and 5 for the book's own formats on BIFF5 and BIFF8.
	*/
	public short getFormulaContext()
	{
		switch (fileType)
		{
			case 5:
				return 4;
			case 12:
				return 5;
			case 13:
				return 3;
			default:
				return (short) (biff8 ? 2 : 1);
		}
	}

	/**
	* Return the pane that holds the active cell: 0 lower right when rows and columns are frozen,
	* 1 upper right with only columns, 2 lower left with only rows, 3 with none.
	*/
	public short getActivePane(DisplaySettings view)
	{
		if (view.fixedRowCount > 0)
			return (short) (view.fixedColCount > 0 ? 0 : 2);
		return (short) (view.fixedColCount > 0 ? 1 : 3);
	}

	public abstract void beginRecord(short code) throws Exception;

	public abstract void flushRecord() throws Exception;

	public abstract void writeByte(byte b) throws Exception;

	public abstract void writeShort(short s) throws Exception;

	public abstract void writeInt(int i) throws Exception;

	/**
	* Writes length bytes of b from offset, going on in a continuation record where the record
	* is full.
	*/
	public abstract void writeBytes(byte[] b, int offset, int length) throws Exception;

	public abstract void writeZeros(int nBytes) throws Exception;

	public abstract int stringBytes(String s);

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
