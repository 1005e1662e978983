package com.f1j.spreadsheet;

/**
 * A drawing object on a sheet. The sheet keeps its objects in a list linked through next;
 * m_pos anchors the object to cells, and m_bDeleted marks one that a fix-up removed. A plain
 * object holds no formulas; kinds that hold some answer for them.
 */
public class GRObject
{
	public GRObject next;
	public AnchorPosition m_pos = new AnchorPosition();
	public boolean m_bDeleted;
	/** The sheet that holds the object. */
	protected SheetImpl sheet;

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
