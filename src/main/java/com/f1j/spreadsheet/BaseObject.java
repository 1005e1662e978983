package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.paint.Insets2;
import com.f1j.ui.ComponentHandle;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Locale;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TextConverter;
import com.seldelor.util.TokenCursor;

/**
 * The base of the objects drawn on a sheet: text boxes, groups and controls. An object may be
 * linked to a cell (row, col): updateMode 0 is no link, 1 keeps an index in the cell as a
 * number, 2 a text. The public entries run between beginUpdate and endUpdate, which hold the
 * lock of the book.
 */
public abstract class BaseObject extends GRObject implements FormulaContainer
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
	/** The sheet view the object was last bound to. */
	Object boundView;
	/** The cell link as a formula, for the fix-up of references, and the cell it was made for. */
	private Formula cellLink;
	private int linkRow, linkCol;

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
	* The book was recalculated: a linked object takes the value of its cell.
	*/
	void onRecalcRequest() throws F1Exception
	{
		applyInitialValue();
	}

	/**
	* The cell link is the one formula of a linked object.
	*/
	public int getFormulaCount()
	{
		return updateMode != 0 ? 1 : 0;
	}

	/**
	* Return the cell link as a formula: an absolute reference to the cell.
	*/
	public Formula getFormula(int index)
	{
		if (cellLink == null || linkRow != row || linkCol != col)
		{
			BookImpl book = sheet.getBook();
			TextBuffer text = new TextBuffer();
			SheetNames.appendPart(row, col, true, true, true, true, text);
			try
			{
				cellLink = book.getCalcEngine().parse(text.toString(), book, sheet, 0, 0, 0, book.getLocale());
			}
			catch (F1Exception e)
			{
				// a cell reference always parses
			}
			linkRow = row;
			linkCol = col;
		}
		return cellLink;
	}

	public FormulaContainer getFormulaContainer(int index)
	{
		return this;
	}

	/**
	* Take the cell link from a formula, as the fix-up of references gives it when cells move; a
	* link whose cell was deleted (#REF!) ends.
	*/
	public void setFormula(Formula formula)
	{
		BookImpl book = sheet.getBook();
		// the text is the cell after its sheet: Sheet1!$B$6
		String text = book.getCalcEngine().unparse(formula, book, sheet, 0, 0, book.getLocale()).toString();
		TokenCursor cursor = book.getGroup().allocateFromString(text.substring(text.lastIndexOf('!') + 1));
		RefRange cell = new RefRange();
		if (new CellRefChecker().parse(cursor, cell, true))
		{
			row = cell.firstRow;
			col = cell.firstCol;
			cellLink = formula;
			linkRow = row;
			linkCol = col;
		}
		else
			updateMode = 0;
		book.getGroup().release(cursor);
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
	* Make what shows the object in a view: its platform component, which gets the object as its
	* view data, or else a link that the view paints.
	*/
	ComponentHandle createView(Adapter adapter)
	{
		ObjectLink link = new ObjectLink();
		link.component = createControl(adapter);
		if (link.component != null)
			link.component.setViewData(this);
		link.nextLink = links;
		links = link;
		return link.component != null ? link.component : link;
	}

	/**
	* Paint the fill and the line of the object in a box of width by height at the origin.
	*/
	void paintContent(DrawContext context, ObjectLink link, int width, int height, Insets2 insets)
	{
		com.f1j.paint.DrawContext g = context.graphics;
		g.setCursor(getPen());
		g.setValue(getBrush());
		if (!getBrush().isEmpty())
			g.fillRect(0, 0, width, height);
		g.drawRect(0, 0, width, height);
	}

	/**
	* Draw the object as it prints.
	*/
	public void draw(com.f1j.paint.DrawContext dc, int w, int h)
	{
		printTo(new DrawContext(sheet, dc), null, w, h, new Insets2(0, 0, w, h));
	}

	/**
	* Printing draws what the views paint.
	*/
	void printTo(DrawContext dc, ObjectLink link, int w, int h, Insets2 clip)
	{
		paintContent(dc, link, w, h, clip);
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
