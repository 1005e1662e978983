package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.seldelor.util.F1Exception;

/**
 * A block of cells of a sheet that a query fills, anchored at its top left cell and known to the
 * book by a defined name of its sheet.
 */
public interface DataRange {
	public String getName();

	/**
	 * The query the range listens to, or null.
	 */
	public DataQuery getQuery();

	/**
	 * Whether the cell lies in the range's area (its anchor cell before the first refresh).
	 */
	public boolean intersects(int col, int row);

	/**
	 * Anchors the range at another cell; the cells keep their values until the next refresh.
	 */
	public void move(int col, int row) throws F1Exception;

	public com.f1j.spreadsheet.Sheet getSheet();

	/**
	 * The stylesheet an XML document is transformed with before it fills the range, or null.
	 */
	public XSLTDocument getXSLTDocument();

	/**
	 * Options of a refresh: a first row of column names, a first column of row numbers,
	 * formulas beside the range filled down to its last row, column widths fitted to the data;
	 * how a change in the number of rows is taken in (0 inserts cells, 1 inserts whole rows, 2
	 * overwrites) and how cell formats are kept (0 as the first row, 1 as they were, 2 none).
	 */
	public boolean isIncludeFieldNames();

	public boolean isIncludeRowNumbers();

	public boolean isFillDownFormulasAdjacentToRange();

	public boolean isAdjustColWidth();

	public int getInsertMode();

	public int getCellFormattingMode();
}
