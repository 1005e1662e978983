package com.f1j.spreadsheet;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Locale;
import com.seldelor.util.TextConverter;

/**
 * The base of the objects drawn on a sheet: text boxes, groups and controls. An object may be
 * linked to a cell (row, col): updateMode 0 is no link, 1 keeps an index in the cell as a
 * number, 2 a text. The public entries run between beginUpdate and endUpdate, which hold the
 * lock of the book.
 */
public abstract class BaseObject extends GRObject
{
	/** Bytes of the record header that readRecord reads and writeRecord writes. */
	static final int HEADER_SIZE = 30;

	int row;
	int col;
	short updateMode;
	/** Set when the object may not be dragged. */
	boolean dragDisabled;
	/** What the last hit test found: 8 is inside a group. */
	int hitType;

	public BaseObject(SheetImpl sheet)
	{
		this.sheet = sheet;
	}

	void beginUpdate()
	{
		sheet.getBook().getLock();
	}

	void endUpdate()
	{
		sheet.getBook().releaseLock();
	}

	/**
	* Take the value of the linked cell. A plain object shows no value.
	*/
	void applyInitialValue() throws F1Exception
	{
	}

	/**
	* Take the cell link, place, line and fill of another object.
	*/
	void copyFrom(GRObject object, CopyInfo info) throws F1Exception
	{
		super.copyFrom(object, info);
		BaseObject other = (BaseObject) object;
		row = other.row;
		col = other.col;
		updateMode = other.updateMode;
	}

	/**
	* Load the line and fill of the object into a format.
	*/
	protected void loadAttributes(FormatAccessor accessor)
	{
		CellCursor pen = getPen();
		try
		{
			accessor.setLineStyle((short) pen.getMode());
			accessor.setLineColorIndex(pen.getRow());
			accessor.setLineWeight(pen.getCol());
			accessor.setLineAuto(pen.isFlagged());
		}
		catch (F1Exception e)
		{
			// a line the object holds is always valid
		}
		accessor.readPattern(getBrush());
	}

	/**
	* Give the object the line and fill that a format defines.
	*/
	protected void applyAttributes(FormatAccessor accessor)
	{
		accessor.writeLineTo(getPen());
		accessor.writePatternTo(getBrush());
	}

	/**
	* Return the RGB colour of a palette index of the book.
	*/
	int colorOfIndex(int colorIndex)
	{
		return sheet.getBook().getPalette().colorOf(colorIndex);
	}

	/**
	* Whether a stream is in the extended (Unicode) file form.
	*/
	boolean isExtended(RecordStream stream)
	{
		return stream.biff8;
	}

	/**
	* Whether the records of a stream carry the extensions of objects: the cell link and the
	* format. The compact form leaves them out.
	*/
	boolean hasExtension(RecordStream stream)
	{
		return !stream.compactRecords;
	}

	/**
	* Give a stream the converter of the book's code page; return the one it had.
	*/
	TextConverter installConverter(RecordStream stream)
	{
		TextConverter old = stream.textConverter;
		short codePage = sheet.getBook().getGroup().getCodePage();
		stream.textConverter = Locale.s_localeInfoFactory.getTextConverter(codePage == 0 ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : codePage);
		return old;
	}

	void restoreConverter(RecordStream stream, TextConverter converter)
	{
		stream.textConverter = converter;
	}

	/**
	* Read the header of the object record: kind, id, options and the anchor. Return 1.
	*/
	int readRecord(RecordReader reader) throws Exception
	{
		reader.readUShort();
		id = reader.readUShort();
		reader.skip(2);
		m_pos.firstCol = reader.readUShort();
		m_pos.firstColOffset = reader.readUShort();
		m_pos.firstRow = reader.readUShort();
		m_pos.firstRowOffset = reader.readUShort();
		m_pos.lastCol = reader.readUShort();
		m_pos.lastColOffset = reader.readUShort();
		m_pos.lastRow = reader.readUShort();
		m_pos.lastRowOffset = reader.readUShort();
		reader.skip(8);
		return 1;
	}

	/**
	* Begin the object record (93) and write its header; return false when something could not
	* be written.
	*/
	protected boolean writeRecord(RecordWriter writer) throws Exception
	{
		writer.beginRecord((short) 93);
		writer.writeShort(getType());
		writer.writeShort((short) id);
		writer.writeShort((short) 0);
		writer.writeShort((short) m_pos.firstCol);
		writer.writeShort((short) m_pos.firstColOffset);
		writer.writeShort((short) m_pos.firstRow);
		writer.writeShort((short) m_pos.firstRowOffset);
		writer.writeShort((short) m_pos.lastCol);
		writer.writeShort((short) m_pos.lastColOffset);
		writer.writeShort((short) m_pos.lastRow);
		writer.writeShort((short) m_pos.lastRowOffset);
		writer.writeZeros(8);
		return true;
	}

	/**
	* Read the cell link of the record, when the stream carries it.
	*/
	void readCellLink(RecordReader reader) throws Exception
	{
		if (hasExtension(reader))
		{
			updateMode = (short) reader.readUShort();
			row = reader.readInt();
			col = reader.readInt();
		}
	}

	void writeCellLink(RecordWriter writer) throws Exception
	{
		if (hasExtension(writer))
		{
			writer.writeShort(updateMode);
			writer.writeInt(row);
			writer.writeInt(col);
		}
	}

	/**
	* Read the fill, and with line the line, of the object, when the stream carries them.
	*/
	void readFormatInfo(RecordReader reader, boolean line) throws Exception
	{
		if (!hasExtension(reader))
			return;
		if (line)
		{
			getPen().setMode(reader.readUShort());
			getPen().setRow(reader.readUShort());
			getPen().setCol(reader.readUShort());
		}
		getBrush().setKind(reader.readUShort());
		getBrush().setRow(reader.readUShort());
	}

	void writeFormatInfo(RecordWriter writer, boolean line) throws Exception
	{
		if (!hasExtension(writer))
			return;
		if (line)
		{
			writer.writeShort((short) getPen().getMode());
			writer.writeShort((short) getPen().getRow());
			writer.writeShort((short) getPen().getCol());
		}
		writer.writeShort((short) getBrush().getKind());
		writer.writeShort((short) getBrush().getRow());
	}
} // class BaseObject
