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
}
