package com.seldelor.util;

/**
 * A position in formatted text that holds a space as wide as the character ch.
 */
public class SpaceChar
{
	public int index;
	public char ch;
} // class SpaceChar
