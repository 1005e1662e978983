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
