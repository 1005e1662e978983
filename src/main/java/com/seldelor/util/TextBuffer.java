package com.seldelor.util;

/**
 * A growable run of characters: chars holds the text and length counts the characters in use.
 */
public class TextBuffer extends Obj
{
	public char[] chars;
	public int length;
	/** The fonts of parts of the text, null when the whole text has one font. */
	public com.f1j.paint.TextRuns runs;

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

	/**
	* Replace the contents with the characters of s; null leaves it empty.
	*/
	public void setText(String s)
	{
		length = 0;
		if (s != null)
			appendString(s);
	}

	public void copyFrom(TextBuffer src)
	{
		length = 0;
		ensureCapacity(src.length);
		System.arraycopy(src.chars, 0, chars, 0, src.length);
		length = src.length;
	}

	public com.f1j.paint.TextRuns getRuns()
	{
		return runs;
	}

	/**
	* Whether a character of the text lies above 0xFF, so that it needs two bytes a character.
	*/
	public boolean isUnicode()
	{
		for (int i = 0; i < length; i++)
		{
			if (chars[i] > 0xFF)
				return true;
		}
		return false;
	}

	/**
	* Texts are equal when they hold the same characters, as keys of a table of texts.
	*/
	public boolean equals(Object o)
	{
		return (o instanceof TextBuffer) && isEqualTo((TextBuffer) o);
	}

	public int hashCode()
	{
		int hash = 0;
		for (int i = 0; i < length; i++)
			hash = 31 * hash + chars[i];
		return hash;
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

	/**
	* Append a value rounded to decimals places (0 to 127), written with the decimal separator of
	* the group's locale and, when grouping is set, its thousands separator between each three
	* whole digits.
	*/
	public void appendNumber(double value, boolean grouping, int decimals, Group group)
	{
		BasicLocaleInfo info = group.getBasicLocaleInfo();
		java.math.BigDecimal rounded = java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP);
		String digits = rounded.abs().toPlainString();
		int point = digits.indexOf('.');
		String whole = point < 0 ? digits : digits.substring(0, point);
		if (rounded.signum() < 0)
			appendString("-");
		for (int i = 0; i < whole.length(); i++)
		{
			if (grouping && i > 0 && (whole.length() - i) % 3 == 0)
				appendString(String.valueOf(info.m_ctThousandsSeparator.ch));
			appendString(String.valueOf(whole.charAt(i)));
		}
		if (point >= 0)
		{
			appendString(String.valueOf(info.m_ctDecimalSeparator.ch));
			appendString(digits.substring(point + 1));
		}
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

	public void append(char c)
	{
		ensureCapacity(1);
		chars[length++] = c;
	}

	/**
	* Append count bytes from off, one character each.
	*/
	public void appendBytes(byte[] bytes, int off, int count)
	{
		ensureCapacity(count);
		for (int i = 0; i < count; i++)
			chars[length++] = (char) (bytes[off + i] & 0xFF);
	}

	/**
	* Append a copy of count of this buffer's own characters from start.
	*/
	public void appendRange(int start, int count)
	{
		ensureCapacity(count);
		System.arraycopy(chars, start, chars, length, count);
		length += count;
	}

	/**
	* Write count copies of c from pos on, and end the text after them.
	*/
	public void fill(char c, int pos, int count)
	{
		length = pos;
		ensureCapacity(count);
		java.util.Arrays.fill(chars, pos, pos + count, c);
		length += count;
	}

	/**
	* Keep the last count characters.
	*/
	public void keepRight(int count)
	{
		if (count < length)
			keepMid(length - count, count);
	}

	/**
	* Keep at most count characters from start.
	*/
	public void keepMid(int start, int count)
	{
		start = Math.min(start, length);
		count = Math.max(0, Math.min(count, length - start));
		System.arraycopy(chars, start, chars, 0, count);
		length = count;
	}

	/**
	* True when both buffers hold the same text, ignoring case.
	*/
	public boolean matches(TextBuffer other)
	{
		return toString().equalsIgnoreCase(other.toString());
	}

	/**
	* Return the position of the first exact occurrence of pattern at or after start, or -1.
	*/
	public int indexOf(int start, TextBuffer pattern)
	{
		return toString().indexOf(pattern.toString(), start);
	}

	/**
	* Return the position of the first occurrence of pattern (from patternStart) at or after start,
	* or -1. Characters match by their weights in table when ignoreCase is set and exactly
	* otherwise; with wildcards, ? matches one character, * any run, and ~ takes the next one as
	* it is.
	*/
	public int search(WeightTableBase table, int start, TextBuffer pattern, int patternStart, boolean ignoreCase, boolean wildcards, Object unused)
	{
		for (int at = start; at <= length; at++)
		{
			if (matchAt(table, at, pattern, patternStart, ignoreCase, wildcards))
				return at;
		}
		return -1;
	}

	private boolean matchAt(WeightTableBase table, int at, TextBuffer pattern, int p, boolean ignoreCase, boolean wildcards)
	{
		for (; p < pattern.length; p++)
		{
			char c = pattern.chars[p];
			if (wildcards && c == '*')
			{
				for (int rest = at; rest <= length; rest++)
				{
					if (matchAt(table, rest, pattern, p + 1, ignoreCase, wildcards))
						return true;
				}
				return false;
			}
			if (at >= length)
				return false;
			if (wildcards && c == '~' && p + 1 < pattern.length)
				c = pattern.chars[++p];
			else if (wildcards && c == '?')
			{
				at++;
				continue;
			}
			char t = chars[at++];
			if (ignoreCase ? table.getParseWeight(c) != table.getParseWeight(t) : c != t)
				return false;
		}
		return true;
	}

	/**
	* Replace occurrences of oldText with newText: only the instance-th, or all when instance is 0.
	*/
	public void substitute(TextBuffer oldText, TextBuffer newText, int instance)
	{
		int n = 0;
		for (int at = indexOf(0, oldText); at >= 0; at = indexOf(at, oldText))
		{
			if (instance == 0 || ++n == instance)
			{
				replace(newText.chars, 0, newText.length, at, oldText.length);
				if (instance != 0)
					return;
				at += newText.length;
			}
			else
				at += oldText.length;
		}
	}

	/**
	* Remove the characters below a space.
	*/
	public void clean()
	{
		int to = 0;
		for (int i = 0; i < length; i++)
		{
			if (chars[i] >= ' ')
				chars[to++] = chars[i];
		}
		length = to;
	}

	/**
	* Remove leading and trailing spaces and turn each inner run of spaces into one.
	*/
	public void trim()
	{
		int to = 0;
		for (int i = 0; i < length; i++)
		{
			if (chars[i] != ' ' || (to > 0 && chars[to - 1] != ' '))
				chars[to++] = chars[i];
		}
		if (to > 0 && chars[to - 1] == ' ')
			to--;
		length = to;
	}

	public void toLowerCase()
	{
		for (int i = 0; i < length; i++)
			chars[i] = Character.toLowerCase(chars[i]);
	}

	public void toUpperCase()
	{
		for (int i = 0; i < length; i++)
			chars[i] = Character.toUpperCase(chars[i]);
	}

	/**
	* Capitalize the first letter of each word and lower the others.
	*/
	public void toProperCase()
	{
		boolean wordStart = true;
		for (int i = 0; i < length; i++)
		{
			chars[i] = wordStart ? Character.toUpperCase(chars[i]) : Character.toLowerCase(chars[i]);
			wordStart = !Character.isLetter(chars[i]);
		}
	}

	public String toString()
	{
		return new String(chars, 0, length);
	}
} // class TextBuffer
