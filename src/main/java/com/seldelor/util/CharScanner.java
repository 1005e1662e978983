package com.seldelor.util;

/**
 * Reads a text one character at a time, converting its width: mode 1 turns full-width forms of
 * the ASCII characters and the ideographic space into their half-width forms, mode 2 the other
 * way round.
 */
public class CharScanner
{
	private TextBuffer text;
	private short mode;
	private int pos;

	public CharScanner(TextBuffer text, short mode)
	{
		this.text = text;
		this.mode = mode;
	}

	/**
	* Return the next converted character, or 0 at the end of the text.
	*/
	public char next()
	{
		if (text == null || pos >= text.length)
			return 0;
		char c = text.chars[pos++];
		if (mode == 1)
		{
			if (c >= '\uFF01' && c <= '\uFF5E')
				return (char) (c - 0xFEE0);
			if (c == '\u3000')
				return ' ';
		}
		else
		{
			if (c >= '!' && c <= '~')
				return (char) (c + 0xFEE0);
			if (c == ' ')
				return '\u3000';
		}
		return c;
	}

	/**
	* Let go of the text.
	*/
	public void clear()
	{
		text = null;
		pos = 0;
	}
} // class CharScanner
