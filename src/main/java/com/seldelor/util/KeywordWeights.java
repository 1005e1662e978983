package com.seldelor.util;

/**
 * A keyword held as the parse weights of its characters.
 */
public class KeywordWeights
{
	public short[] weights;
} // class KeywordWeights
