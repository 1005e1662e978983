package com.seldelor.util;

/**
 * A list of objects that finds or adds an entry by identity.
 */
public class ObjList extends ObjArray
{
	/**
	* Return the index of an object, adding it at the end when it is not in the list.
	*/
	public int findOrAdd(Obj o)
	{
		int i = indexOf(o);
		if (i < 0)
		{
			i = count;
			add(o);
		}
		return i;
	}
} // class ObjList
