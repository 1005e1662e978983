package com.seldelor.util;

/**
 * A cursor over the digits of one part of a number being formatted, with the placeholders of
 * that part still to fill.
 */
class ParseState extends TokenCursor
{
	int count;
	boolean fractional;
	boolean grouped;

	ParseState(Group group)
	{
		super(group);
	}
} // class ParseState
