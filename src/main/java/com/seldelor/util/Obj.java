package com.seldelor.util;

/**
 * Root of the library's objects: copy and compare hooks for subclasses, and small array helpers.
 */
public class Obj
{
	/**
	* Copy elements between two arrays, as System.arraycopy does.
	*/
	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length)
	{
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	* Null-safe equality that compares arrays by their contents.
	*/
	public static boolean equals(Object a, Object b)
	{
		return java.util.Objects.deepEquals(a, b);
	}

	/**
	* Return a copy of this object; subclasses that can be copied override it.
	*/
	public Obj clone(CopyInfo info) throws F1Exception
	{
		throw new F1Exception((short) 2);
	}

	/**
	* Copy the state of another object of the same class into this one.
	*/
	public void copyFrom(Obj src)
	{
	}
} // class Obj
