package com.seldelor.util;

/**
* Basic locale info plus names, time display and the tables that DateFields.parseFrom reads.
*/
public class ExtendedLocaleInfo extends BasicLocaleInfo
{
	// Month names from January, day names from Sunday.
	public String[] m_shortMonthNames;
	public String[] m_longMonthNames;
	public String[] m_shortDayNames;
	public String[] m_longDayNames;
	// Day names for the aaa and aaaa format codes.
	public String[] m_altShortDayNames;
	public String[] m_altLongDayNames;

	public boolean m_bWantAMPM;
	public boolean m_bLeftAMPM;
	public int m_nHourDigits;

	/**
	* Input formats, sorted by the token classes (high bytes) of their types. Each is the number of
	* leading classes shared with the entry before, the format id (bit 15 set for a date), the
	* token types, and 0.
	*/
	public char[][] m_inputFormats;
	/**
	* Words, sorted by their weights in m_inputTokenWeights. Each is the number of leading weights
	* shared with the word before, the token type and the value.
	*/
	public char[][] m_inputTokenData;
	public short[][] m_inputTokenWeights;
	/**
	* Index of the first word starting with each weight below 256, or -1; [256] is the first
	* word whose first weight is 256 or more.
	*/
	public int[] m_inputTokenIndexLatin1;

	// The built-in number formats by id, and the ids of those a workbook file always holds.
	public String[] m_valueFormats;
	public byte[] m_valueFormatsToWrite;

	public int getLocaleObjType()
	{
		return 3;
	}
} // class ExtendedLocaleInfo
