package com.f1j.spreadsheet;

/**
 * The drawing objects of a sheet in drawing order, linked through next and prev. An object added
 * here gets an id, which stays with it while it sits in a group outside the table, until it is
 * unregistered.
 */
public class ObjectTable
{
	GRObject first, last;
	private int lastId;

	/**
	* Add an object at the end (on top of the others).
	*/
	public void add(GRObject object)
	{
		object.next = null;
		object.prev = last;
		if (last == null)
			first = object;
		else
			last.next = object;
		last = object;
		if (object.id == 0)
			object.id = ++lastId;
	}

	/**
	* Return the object when it is in the table, else null.
	*/
	public Object contains(GRObject object)
	{
		for (GRObject o = first; o != null; o = o.next)
		{
			if (o == object)
				return o;
		}
		return null;
	}

	/**
	* Take an object out of the table; it keeps its id.
	*/
	public void remove(GRObject object)
	{
		if (contains(object) == null)
			return;
		if (object.prev == null)
			first = object.next;
		else
			object.prev.next = object.next;
		if (object.next == null)
			last = object.prev;
		else
			object.next.prev = object.prev;
		object.next = object.prev = null;
	}

	/**
	* Take an object out of the table, if it is there, and drop its id.
	*/
	public void unregister(GRObject object)
	{
		remove(object);
		object.id = 0;
	}
} // class ObjectTable
