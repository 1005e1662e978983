package com.f1j.spreadsheet;

/**
 * The rows or the columns of a pane as laid out in pixels along one axis. The header (the row
 * numbers or the column letters) spans headerStart to headerEnd across this axis' header; the
 * cells span paneStart to paneEnd. entries holds the visible rows or columns in order, each with
 * its index and the pixel where it ends.
 */
public class HeaderMetrics
{
	public int paneStart;
	public int paneEnd;
	public int headerStart;
	public int headerEnd;
	public int entryCount;
	public int minIndex;
	public Entry[] entries = new Entry[0];
	private int lastIndex;
	private SheetImpl sheet;
	private boolean rows;

	/**
	* A visible row or column: its index, and its end and start in pixels.
	*/
	public static class Entry
	{
		public int index;
		public int end;
		int start;

		public int getSize()
		{
			return end - start;
		}
	}

	HeaderMetrics(SheetImpl sheet, boolean rows)
	{
		this.sheet = sheet;
		this.rows = rows;
		lastIndex = rows ? 1073741823 : 32767;
	}

	/**
	* Lay out the entries from first onwards, each size pixels long, from paneStart up to paneEnd.
	*/
	void layout(int first, int[] sizes)
	{
		entries = new Entry[sizes.length];
		int pos = paneStart;
		for (int i = 0; i < sizes.length; i++)
		{
			Entry e = entries[i] = new Entry();
			e.index = first + i;
			e.start = pos;
			pos += sizes[i];
			e.end = pos;
		}
		entryCount = sizes.length;
	}

	public int getLastIndex()
	{
		return lastIndex;
	}

	/**
	* Whether a row or column is hidden: zero size.
	*/
	public boolean isHidden(int index)
	{
		return (rows ? sheet.getRowHeight(index) : sheet.getColWidth(index)) == 0;
	}

	public int getFirstVisible()
	{
		return entryCount > 0 ? entries[0].index : minIndex;
	}

	/**
	* Return the index under a pixel, clamped to the entries laid out.
	*/
	int indexAt(int pixel)
	{
		for (int i = 0; i < entryCount; i++)
		{
			if (pixel < entries[i].end)
				return entries[i].index;
		}
		return entryCount > 0 ? entries[entryCount - 1].index : minIndex;
	}

	/**
	* Return the pixel where an entry starts (end false) or ends; -1 when it is not laid out.
	*/
	int pixelOf(int index, boolean end)
	{
		if (entryCount == 0 || index < entries[0].index || index > entries[entryCount - 1].index)
			return -1;
		Entry e = entries[index - entries[0].index];
		return end ? e.end : e.start;
	}
} // class HeaderMetrics
