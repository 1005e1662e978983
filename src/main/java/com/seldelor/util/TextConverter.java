package com.seldelor.util;

import java.nio.charset.Charset;

/**
 * Converts text between Unicode and the bytes of a Windows code page.
 */
public class TextConverter
{
	private Charset charset;

	public TextConverter(int codePage)
	{
		try
		{
			charset = Charset.forName(codePage == 932 ? "MS932" : "windows-" + codePage);
		}
		catch (IllegalArgumentException e)
		{
			charset = Charset.forName("windows-1252");
		}
	}

	/**
	* Append the text of len bytes from off.
	*/
	public void toUnicode(TextBuffer out, byte[] in, int off, int len)
	{
		out.appendString(new String(in, off, len, charset));
	}

	/**
	* Write len characters of in from off as bytes, and return the number of bytes written. With
	* out null nothing is written and the number of bytes needed is returned; when out is too
	* short, nothing is written and -1 is returned.
	*/
	public int fromUnicode(byte[] out, TextBuffer in, int off, int len)
	{
		byte[] bytes = new String(in.chars, off, len).getBytes(charset);
		if (out == null)
			return bytes.length;
		if (out.length < bytes.length)
			return -1;
		System.arraycopy(bytes, 0, out, 0, bytes.length);
		return bytes.length;
	}
} // class TextConverter
