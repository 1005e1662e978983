package com.seldelor.util;

/**
 * Root of the library's objects: copy and compare hooks for subclasses, and small array helpers.
 */
public class Obj
{
	/** An empty text, shared. */
	public static final TextBuffer emptyCharBuffer = new TextBuffer();
	/**
	* Copy elements between two arrays, as System.arraycopy does.
	*/
	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length)
	{
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	* Return array when it holds at least size elements, else a new array of componentType with
	* room for size plus grow elements that starts with the old ones.
	*/
	public static Object[] checkSize(Class componentType, Object[] array, int size, int grow)
	{
		if (array != null && array.length >= size)
			return array;
		Object[] grown = (Object[]) java.lang.reflect.Array.newInstance(componentType, size + grow);
		if (array != null)
			System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	/**
	* Null-safe equality that compares arrays by their contents.
	*/
	public static boolean equals(Object a, Object b)
	{
		return java.util.Objects.deepEquals(a, b);
	}

	/**
	* Match the text of a cursor, from its pos to its limit, against the wildcard pattern of
	* another, without regard to case: * stands for any run of characters, ? for any one, and ~
	* takes the next character as it is.
	*/
	public static boolean strMatch(TokenCursor pattern, TokenCursor text)
	{
		return strMatch(pattern.chars, pattern.pos, pattern.limit, text.chars, text.pos, text.limit);
	}

	/**
	* Match the characters of t from ti to tEnd against the pattern in p from pi to pEnd, as the
	* cursor form does.
	*/
	public static boolean strMatch(char[] p, int pi, int pEnd, char[] t, int ti, int tEnd)
	{
		while (pi < pEnd)
		{
			char c = p[pi];
			if (c == '*')
			{
				while (pi < pEnd && p[pi] == '*')
					pi++;
				if (pi == pEnd)
					return true;
				for (int i = ti; i <= tEnd; i++)
				{
					if (strMatch(p, pi, pEnd, t, i, tEnd))
						return true;
				}
				return false;
			}
			if (ti >= tEnd)
				return false;
			if (c == '~' && pi + 1 < pEnd)
				c = p[++pi];
			else if (c == '?')
			{
				pi++;
				ti++;
				continue;
			}
			if (Character.toUpperCase(c) != Character.toUpperCase(t[ti])
				&& Character.toLowerCase(c) != Character.toLowerCase(t[ti]))
				return false;
			pi++;
			ti++;
		}
		return ti == tEnd;
	}

	/**
	* Create an instance of the class of Mapper entry id through its public constructor that
	* takes args; any failure, a missing class included, is thrown.
	*/
	public static Object getMapperInstance(short id, Object[] args) throws Exception
	{
		return new Mapper(id).newInstance(args);
	}

	/**
	* Create an instance of the class of Mapper entry id through its public constructor without
	* arguments; any failure, a missing class included, is thrown.
	*/
	public static Object getMapperInstance(short id) throws Exception
	{
		return getMapperInstance(id, new Object[0]);
	}

	/**
	* The resolution in dots per inch that stands for the device when drawing for a printer: AWT
	* print pages are measured in points.
	*/
	public static int SCREEN_YPI = 72;

	/**
	* Tell whether the JVM is at least version 1.2 (Java 2); true for every JVM this library runs on.
	*/
	public static boolean isJava2orBetter()
	{
		return true;
	}

	/**
	* Tell whether the JVM is at least version 1.3; true for every JVM this library runs on.
	*/
	public static boolean isJava1dot3orBetter()
	{
		return true;
	}

	/**
	* Return a copy of this object; subclasses that can be copied override it.
	*/
	public Obj clone(CopyInfo info) throws F1Exception
	{
		throw new F1Exception((short) 2);
	}

	/**
	* Return 0 when o is equal to this object; here only the object itself is. Subclasses that
	* have a value to compare override it.
	*/
	public int compare(Obj o)
	{
		return o == this ? 0 : 1;
	}

	/**
	* Copy the state of another object of the same class into this one.
	*/
	public void copyFrom(Obj src)
	{
	}
} // class Obj
