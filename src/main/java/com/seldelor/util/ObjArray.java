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
} // class ObjArray
