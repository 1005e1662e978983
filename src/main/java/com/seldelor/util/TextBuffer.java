package com.seldelor.util;

/**
 * A growable run of characters: chars holds the text and length counts the characters in use.
 */
public class TextBuffer extends Obj
{
	public char[] chars;
	public int length;

	public TextBuffer()
	{
		chars = new char[16];
	}

	public TextBuffer(String s)
	{
		chars = s.toCharArray();
		length = chars.length;
	}

	/**
	* Make room for extra more characters after length.
	*/
	public void ensureCapacity(int extra)
	{
		if (length + extra > chars.length)
			chars = java.util.Arrays.copyOf(chars, Math.max(length + extra, 2 * chars.length));
	}

	public void clear()
	{
		length = 0;
	}

	public void copyFrom(TextBuffer src)
	{
		length = 0;
		ensureCapacity(src.length);
		System.arraycopy(src.chars, 0, chars, 0, src.length);
		length = src.length;
	}

	/**
	* True when both buffers hold the same characters.
	*/
	public boolean isEqualTo(TextBuffer other)
	{
		return java.util.Arrays.equals(chars, 0, length, other.chars, 0, other.length);
	}

	public void appendString(String s)
	{
		appendSubstring(s, 0, s.length());
	}

	public void appendString(CachedFormat s)
	{
		ensureCapacity(s.chars.length);
		System.arraycopy(s.chars, 0, chars, length, s.chars.length);
		length += s.chars.length;
	}

	/**
	* Append count characters of s from start.
	*/
	public void appendSubstring(String s, int start, int count)
	{
		ensureCapacity(count);
		s.getChars(start, start + count, chars, length);
		length += count;
	}

	/**
	* Append the next n characters of a cursor and move the cursor past them.
	*/
	public void appendTokens(TokenCursor cursor, int n)
	{
		ensureCapacity(n);
		System.arraycopy(cursor.chars, cursor.pos, chars, length, n);
		length += n;
		cursor.pos += n;
	}

	public void appendInt(int value)
	{
		appendString(Integer.toString(value));
	}

	/**
	* Append a value in upper-case hexadecimal.
	*/
	public void appendHex(int value)
	{
		appendString(Integer.toHexString(value).toUpperCase());
	}

	/**
	* Append a value padded with leading zeros to at least minWidth digits.
	*/
	public void appendNumber(int value, int minWidth)
	{
		if (value < 0)
		{
			appendString("-");
			value = -value;
		}
		String digits = Integer.toString(value);
		for (int i = digits.length(); i < minWidth; i++)
			appendString("0");
		appendString(digits);
	}

	public void insertChar(char c, int pos)
	{
		insert(c, pos, 1);
	}

	/**
	* Insert count copies of c at pos.
	*/
	public void insert(char c, int pos, int count)
	{
		ensureCapacity(count);
		System.arraycopy(chars, pos, chars, pos + count, length - pos);
		java.util.Arrays.fill(chars, pos, pos + count, c);
		length += count;
	}

	/**
	* Replace oldLen characters at pos with len characters of src from off.
	*/
	public void replace(char[] src, int off, int len, int pos, int oldLen)
	{
		ensureCapacity(len - oldLen);
		System.arraycopy(chars, pos + oldLen, chars, pos + len, length - pos - oldLen);
		System.arraycopy(src, off, chars, pos, len);
		length += len - oldLen;
	}

	public String toString()
	{
		return new String(chars, 0, length);
	}
} // class TextBuffer
