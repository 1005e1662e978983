/*
 * Builds a 16-byte identifier from one 32-bit part, two 16-bit parts and eight single bytes.
 */
package com.seldelor.util;

/**
 * A 16-byte globally unique identifier.
 */
public class Guid
{
	public byte[] data = new byte[16];

	public Guid(int d1, int d2, int d3, int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7)
	{
		// Each part is stored high byte first, and the byte cast keeps only its low eight bits.
		int[] parts = { d1 >>> 24, d1 >>> 16, d1 >>> 8, d1, d2 >>> 8, d2, d3 >>> 8, d3, b0, b1, b2, b3, b4, b5, b6, b7 };
		for (int i = 0; i < 16; i++)
			data[i] = (byte) parts[i];
	}
} // class Guid
