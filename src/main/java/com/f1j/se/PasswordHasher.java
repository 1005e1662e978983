package com.f1j.se;

/**
 * The 16-bit password hash of the binary workbook format, kept in the sheet and book protection
 * records (19) and the file sharing record (91): each byte is rotated left within 15 bits by its
 * position plus one and XORed in, then the byte count and the key 0xCE4B.
 */
public class PasswordHasher
{
	/**
	* @param truncate hash only the first 15 bytes, as many as the format keeps
	*/
	public static short hash(byte[] pwBytes, int count, boolean truncate)
	{
		if (truncate && count > 15)
			count = 15;
		int hash = 0;
		for (int i = 0; i < count; i++)
		{
			int shift = (i + 1) % 15;
			int b = pwBytes[i] & 0xFF;
			hash ^= ((b << shift) | (b >> (15 - shift))) & 0x7FFF;
		}
		return (short) (hash ^ count ^ 0xCE4B);
	}
} // class PasswordHasher
