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
	* Write len characters of in from off as bytes, and return the number of bytes written; out
	* must have room for them.
	*/
	public int fromUnicode(byte[] out, TextBuffer in, int off, int len)
	{
		byte[] bytes = new String(in.chars, off, len).getBytes(charset);
		System.arraycopy(bytes, 0, out, 0, bytes.length);
		return bytes.length;
	}
} // class TextConverter
