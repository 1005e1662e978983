package com.seldelor.util;

/**
 * A growable array of objects.
 */
public class ObjArray extends ObjArrayBase
{
	public ObjArray()
	{
	}

	public ObjArray(int capacity)
	{
		items = new Obj[capacity];
	}

	/**
	* Remove an object, found by identity; the later ones move down. One that is not in the
	* array is ignored.
	*/
	public void remove(Obj o)
	{
		int i = indexOf(o);
		if (i >= 0)
		{
			System.arraycopy(items, i + 1, items, i, --count - i);
			items[count] = null;
		}
	}
} // class ObjArray
