package com.seldelor.util;

/**
 * A small set of characters kept in the order they were added.
 */
public class CharList
{
	private StringBuilder chars = new StringBuilder();

	public CharList(char c)
	{
		chars.append(c);
	}

	/**
	* Add the characters of a string that are not in the list yet.
	*/
	public void add(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (!contains(s.charAt(i)))
				chars.append(s.charAt(i));
		}
	}

	public void clear()
	{
		chars.setLength(0);
	}

	public boolean contains(char c)
	{
		return chars.indexOf(String.valueOf(c)) >= 0;
	}

	public String toString()
	{
		return chars.toString();
	}
} // class CharList
