package com.f1j.spreadsheet;

/**
 * The record codes of the compact form of the book's own format. An entry below 255 marks a
 * record that is written with a one-byte header, its code alone, and that entry is then its fixed
 * data length; 255 marks a record that keeps its length. No record is written with the one-byte
 * header: every length is kept.
 */
public class OpcodeMap
{
	public static final OpcodeMap instance = new OpcodeMap();

	public byte[] compactCodes = new byte[256];

	private OpcodeMap()
	{
		java.util.Arrays.fill(compactCodes, (byte) 255);
	}
} // class OpcodeMap
