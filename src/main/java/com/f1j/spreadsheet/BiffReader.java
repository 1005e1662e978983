package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.f1j.paint.TextRuns;

/**
 * Reads back a workbook file that BiffWriter wrote in the book's extended format (type 13), not
 * compacted: the sheets by name, the fonts, the numbers and texts of cells, and the objects on the
 * sheets, which read their own records. Every other record is skipped by its length.
 */
class BiffReader extends RecordReader
{
	private BookImpl book;
	private byte[] data;
	/** Where the current record's data starts in data; the next record starts at start + limit. */
	private int start;
	/** The code of the current record, -1 past the end. */
	private int code;
	/** The font runs of the text that readString read last, null when it has none. */
	private TextRuns runs;

	BiffReader(BookImpl book, byte[] data)
	{
		this.book = book;
		this.data = data;
	}

	/**
	* Read the book: the first BOF begins the book's records, each later one the records of the
	* next sheet.
	*/
	void read() throws Exception
	{
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		int sheet = -2;
		SheetImpl current = null;
		for (nextRecord(); code != -1; nextRecord())
		{
			switch (code)
			{
			case 2057:
				// the extended format has the Unicode strings of BIFF8
				biff8 = true;
				if (++sheet == 0)
				{
					book.sheets = new SheetImpl[names.size()];
					for (int i = 0; i < names.size(); i++)
						book.sheets[i] = new SheetImpl(book, names.get(i));
					book.relatedBooks.structureChanged = true;
				}
				if (sheet >= 0)
					current = book.sheets[sheet];
				break;
			case 133:
				skip(6);
				names.add(readString(readByte()));
				break;
			case 49:
				// the writer leaves out font 4, a copy of the default font (BookImpl.prepareForSave)
				if (book.getFontCount() == 4)
					book.fontTable.add(book.getFont(0).clone(null));
				FontSpec font = new FontSpec();
				font.size = readUShort();
				int attrs = readUShort();
				font.italic = (attrs & 2) != 0;
				font.shadow = (attrs & 8) != 0;
				font.underline = (attrs & 16) != 0;
				font.strikeout = (attrs & 32) != 0;
				// a colour below 8 is written as 32767
				int level = readUShort();
				font.level = level == 32767 ? 0 : level;
				font.bold = readUShort() == 700;
				skip(2);
				font.superscript = readByte() != 0;
				skip(3);
				font.faceName = readString(readByte());
				book.fontTable.add(font);
				break;
			case 32507:
				readCells(current);
				break;
			case 93:
				GRObject object = current.createObject((short) (data[start] & 0xFF | data[start + 1] << 8));
				((BaseObject) object).readRecord(this);
				current.objectTable.add(object);
				break;
			}
		}
	}

	/**
	* Read the cells of a sheet in the extended format: each cell holds only what differs from
	* the cell before it (see BiffWriter.writeSheet), from the last row up and from the right; a
	* change byte of 0xFF ends them. A formula cell is read as its value.
	*/
	private void readCells(SheetImpl sheet) throws Exception
	{
		int type = 1;
		double number = 0;
		String text = "";
		TextRuns textRuns = null;
		int row = -1;
		int col = -1;
		for (int changes = readByte(); changes != 0xFF; changes = readByte())
		{
			if ((changes & 1) != 0)
				type = readByte();
			if ((changes & 2) != 0)
				number = Double.longBitsToDouble(readInt() & 0xFFFFFFFFL | (long) readInt() << 32);
			else if ((changes & 4) != 0)
			{
				text = readString(readUShort());
				textRuns = runs;
			}
			if ((changes & 8) != 0)
				skip(2);
			if ((changes & 0x10) != 0)
				skip(4);
			row = (changes & 0x20) != 0 ? readInt() : (changes & 0x80) != 0 ? row - 1 : row;
			col = (changes & 0x40) != 0 ? readUShort() : col - 1;
			if (type == 1)
				sheet.setNumber(row, col, number);
			else if (type == 2)
			{
				sheet.setText(row, col, text);
				if (textRuns != null)
					sheet.getCell(row, col).setRuns(textRuns);
			}
		}
	}

	private int readByte()
	{
		return data[start + offset++] & 0xFF;
	}

	public int readInt() throws Exception
	{
		int value = readUShort();
		return value | readUShort() << 16;
	}

	public int readUShort() throws Exception
	{
		if (offset + 2 > limit)
			throw new java.io.IOException("record " + code + " ends");
		int value = data[start + offset] & 0xFF | (data[start + offset + 1] & 0xFF) << 8;
		offset += 2;
		return value;
	}

	public void readBytes(byte[] buffer, int count) throws Exception
	{
		System.arraycopy(data, start + offset, buffer, 0, count);
		offset += count;
	}

	public void skip(int count) throws Exception
	{
		offset += count;
	}

	public String readString(int count) throws Exception
	{
		int flags = biff8 ? data[start + offset++] : 0;
		boolean wide = (flags & 1) != 0;
		// with flag 8 the run count comes before the characters, a position and a font each after
		int runCount = (flags & 8) != 0 ? readUShort() : 0;
		char[] chars = new char[count];
		for (int i = 0; i < count; i++)
		{
			chars[i] = (char) (data[start + offset] & 0xFF | (wide ? (data[start + offset + 1] & 0xFF) << 8 : 0));
			offset += wide ? 2 : 1;
		}
		runs = runCount > 0 ? new TextRuns() : null;
		for (int i = 0; i < runCount; i++)
		{
			int position = readUShort();
			runs.addRun(book.getFont(readUShort()), position);
		}
		return new String(chars);
	}

	public void nextRecord() throws Exception
	{
		int next = start + limit;
		if (start == 0 && limit == 0)
			next = 0;
		if (next + 4 > data.length)
		{
			code = -1;
			return;
		}
		code = data[next] & 0xFF | (data[next + 1] & 0xFF) << 8;
		start = next + 4;
		offset = 0;
		limit = data[next + 2] & 0xFF | (data[next + 3] & 0xFF) << 8;
		if (start + limit > data.length)
			throw new java.io.IOException("not a workbook file");
	}
} // class BiffReader
