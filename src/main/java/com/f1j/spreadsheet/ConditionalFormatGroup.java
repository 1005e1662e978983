package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.f1j.paint.InsetsList;

/**
 * The conditions that apply to one set of cell areas of a sheet. The areas are held with
 * exclusive right and bottom edges; owner is the sheet they belong to.
 */
public class ConditionalFormatGroup
{
	public InsetsList ranges = new InsetsList();
	/** The block that holds all the areas; recalculate has the formats evaluated on each change. */
	public Insets2 bounds = new Insets2();
	public boolean recalculate;
	public SheetImpl owner;
	private ConditionalFormat[] formats = new ConditionalFormat[0];

	public int getFormatCount()
	{
		return formats.length;
	}

	public ConditionalFormat getFormat(int index)
	{
		return formats[index];
	}
} // class ConditionalFormatGroup
