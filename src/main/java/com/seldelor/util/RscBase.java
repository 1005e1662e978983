package com.seldelor.util;

/**
* Base of the string resources of a UI locale, looked up by number.
*/
public abstract class RscBase
{
	public abstract String getString(int id);

	/**
	* Return the character that the resource id holds, such as a marker a dialog looks for.
	*/
	public char getChar(int id)
	{
		return getString(id).charAt(0);
	}

	/**
	* Return the resource string id with the parse weights of a weight table.
	*/
	public CachedFormat getCachedFormat(WeightTable table, int id)
	{
		return new CachedFormat(table, getString(id));
	}

	/**
	* Return the text a control shows for a resource value of the given type. Values are stored as
	* plain text, so every type shows as it is.
	*/
	public static String resolveValue(String value, char valueType)
	{
		return value;
	}
} // class RscBase
