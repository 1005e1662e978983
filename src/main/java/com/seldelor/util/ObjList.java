package com.seldelor.util;

/**
 * A list of objects that finds or adds an entry by Obj.compare.
 */
public class ObjList extends ObjArray
{
	public ObjList()
	{
	}

	public ObjList(int capacity)
	{
		super(capacity);
	}

	/**
	* Return the index of an entry equal to an object, adding the object at the end when there is
	* none.
	*/
	public int findOrAdd(Obj o)
	{
		int i = count;
		while (--i >= 0 && items[i].compare(o) != 0)
			;
		if (i < 0)
		{
			i = count;
			add(o);
		}
		return i;
	}
} // class ObjList
