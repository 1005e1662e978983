package com.f1j.spreadsheet;

/**
 * The sizes of the rows or the columns of a sheet, as runs that cover every index from 0 on in
 * order. autoSize is the default of the runs' auto sizing, summaryBefore puts outline summaries
 * before their detail, outlineLevels is the deepest outline level in use.
 */
public class SpanList
{
	public Span head;
	public boolean autoSize;
	public boolean summaryBefore;
	public int outlineLevels;
	private int defaultSize;

	SpanList(int defaultSize, int lastIndex, boolean autoSize, CellAttributes format)
	{
		this.defaultSize = defaultSize;
		this.autoSize = autoSize;
		head = new Span();
		head.last = lastIndex;
		head.size = defaultSize;
		head.autoSize = autoSize;
		head.defaultSize = true;
		head.format = format;
	}

	public int getDefaultSize()
	{
		return defaultSize;
	}

	/**
	* Set the default size, which the runs that keep the default size take.
	*/
	public void setDefaultSize(int size)
	{
		defaultSize = size;
		for (Span span = head; span != null; span = span.next)
		{
			if (span.defaultSize)
				span.size = size;
		}
	}

	/**
	* Return the run that holds an index.
	*/
	public Span get(int index)
	{
		Span span = head;
		while (span.last < index && span.next != null)
			span = span.next;
		return span;
	}

	/**
	* Give the indices first to last a size of their own.
	*/
	public void setSize(int first, int last, int size)
	{
		Span span = split(first);
		Span end = split(last + 1);
		for (; span != end; span = span.next)
		{
			span.size = size;
			span.autoSize = false;
			span.defaultSize = false;
		}
	}

	/**
	* Split the run that holds index so that a run starts there, and return that run (null past
	* the last index).
	*/
	private Span split(int index)
	{
		Span span = get(index);
		if (span.last < index)
			return null;
		if (span.first == index)
			return span;
		Span rest = new Span();
		rest.next = span.next;
		rest.first = index;
		rest.last = span.last;
		rest.size = span.size;
		rest.level = span.level;
		rest.autoSize = span.autoSize;
		rest.hidden = span.hidden;
		rest.collapsed = span.collapsed;
		rest.defaultSize = span.defaultSize;
		rest.format = span.format;
		span.last = index - 1;
		span.next = rest;
		return rest;
	}
} // class SpanList
