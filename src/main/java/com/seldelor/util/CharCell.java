package com.seldelor.util;

/**
* A character together with its parse weight.
*/
public class CharCell
{
	public char ch;
	public short weight;

	public CharCell(WeightTableBase table, char ch)
	{
		this.ch = ch;
		weight = table.getParseWeight(ch);
	}

	/**
	* Weigh the character with the weight table of a locale.
	*/
	public CharCell(Group group, int lcid, char ch)
	{
		this(WeightTable.getInstance(group, lcid), ch);
	}
} // class CharCell
