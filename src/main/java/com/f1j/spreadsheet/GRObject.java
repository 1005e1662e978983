package com.f1j.spreadsheet;

import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;

/**
 * A drawing object on a sheet. The sheet keeps its objects in a list linked through next;
 * m_pos anchors the object to cells, and m_bDeleted marks one that a fix-up removed. A plain
 * object holds no formulas; kinds that hold some answer for them.
 */
public class GRObject
{
	public GRObject next, prev;
	/** The number the sheet's object table gave the object, 0 when it has none. */
	public int id;
	public AnchorPosition m_pos = new AnchorPosition();
	public boolean m_bDeleted;
	/** The sheet that holds the object. */
	protected SheetImpl sheet;

	/** The line around the object and its fill. */
	private CellCursor pen = new CellCursor();
	private CellValue brush = new CellValue();

	public SheetImpl getSheet()
	{
		return sheet;
	}

	/**
	* Return the kind of the object; a plain object has none, 0. A chart is 5.
	*/
	public short getType()
	{
		return 0;
	}

	/**
	* Return the place of the object in columns and rows: the anchor cells plus the offsets as
	* fractions of a cell.
	*/
	public GRObjectPos getPos()
	{
		return new GRObjectPos(m_pos.firstCol + m_pos.firstColOffset / 1024.0,
			m_pos.firstRow + m_pos.firstRowOffset / 256.0,
			m_pos.lastCol + m_pos.lastColOffset / 1024.0,
			m_pos.lastRow + m_pos.lastRowOffset / 256.0);
	}

	/**
	* Return the bounds of the object in twips on a sheet that places its objects in twips (sheet
	* type 1). A worksheet places its objects by their anchor, so a plain object has none: null.
	*/
	public com.f1j.paint.BoundsSink getTwipsCoordinates()
	{
		return null;
	}

	/**
	* Draw the object into a context at the size w by h in pixels. A plain object has no picture
	* and draws nothing; kinds with a picture override it.
	*/
	public void draw(com.f1j.paint.DrawContext dc, int w, int h)
	{
	}

	/**
	* Set the place of the object in columns and rows (see getPos); a negative place is refused
	* with F1Exception(2).
	*/
	public void setPos(double x1, double y1, double x2, double y2) throws F1Exception
	{
		if (x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0)
			throw new F1Exception((short) 2);
		m_pos.firstCol = (int) x1;
		m_pos.firstColOffset = (int) ((x1 - (int) x1) * 1024);
		m_pos.firstRow = (int) y1;
		m_pos.firstRowOffset = (int) ((y1 - (int) y1) * 256);
		m_pos.lastCol = (int) x2;
		m_pos.lastColOffset = (int) ((x2 - (int) x2) * 1024);
		m_pos.lastRow = (int) y2;
		m_pos.lastRowOffset = (int) ((y2 - (int) y2) * 256);
	}

	public CellCursor getPen()
	{
		return pen;
	}

	public CellValue getBrush()
	{
		return brush;
	}

	/**
	* Return a copy of this object on a sheet.
	*/
	GRObject copy(SheetImpl sheet, CopyInfo info) throws F1Exception
	{
		GRObject copy = new GRObject();
		copy.sheet = sheet;
		copy.copyFrom(this, info);
		return copy;
	}

	/**
	* Take the place, line and fill of another object.
	*/
	void copyFrom(GRObject object, CopyInfo info) throws F1Exception
	{
		m_pos.set(object.m_pos.firstRow, object.m_pos.firstCol, object.m_pos.lastRow, object.m_pos.lastCol);
		m_pos.firstColOffset = object.m_pos.firstColOffset;
		m_pos.firstRowOffset = object.m_pos.firstRowOffset;
		m_pos.lastColOffset = object.m_pos.lastColOffset;
		m_pos.lastRowOffset = object.m_pos.lastRowOffset;
		pen.copyFrom(object.pen);
		brush.copyFrom(object.brush);
	}

	/**
	* The object changed: with modified the book is marked modified, so it is saved again.
	*/
	public void update(boolean modified)
	{
		if (modified && sheet != null)
			sheet.getBook().setModified(true);
	}

	/**
	* Write the record of the object; false when something could not be written. A plain object
	* has no record.
	*/
	protected boolean writeRecord(RecordWriter writer) throws Exception
	{
		return true;
	}

	/**
	* Write the object to a file: its record, which this ends. Return false when something could
	* not be written.
	*/
	boolean writeObj(RecordWriter writer) throws Exception
	{
		boolean complete = writeRecord(writer);
		writer.flushRecord();
		return complete;
	}

	/**
	* Write the object as the content of a sheet of its own (a chart sheet).
	*/
	void write(BiffWriter writer) throws Exception
	{
		if (!writeObj(writer))
			writer.markDataLoss();
	}

	public int getFormulaCount()
	{
		return 0;
	}

	public Formula getFormula(int index)
	{
		throw new IndexOutOfBoundsException();
	}

	public FormulaContainer getFormulaContainer(int index)
	{
		throw new IndexOutOfBoundsException();
	}
} // class GRObject
