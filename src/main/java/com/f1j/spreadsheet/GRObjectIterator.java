package com.f1j.spreadsheet;

/**
 * Walks the drawing objects of a sheet: first() and next() return false when there is no
 * object left, and otherwise leave it in current.
 */
public class GRObjectIterator
{
	public GRObject current;
	private GRObject head;

	public GRObjectIterator(GRObject head)
	{
		this.head = head;
	}

	public boolean first()
	{
		return (current = head) != null;
	}

	public boolean next()
	{
		return current != null && (current = current.next) != null;
	}
} // class GRObjectIterator
