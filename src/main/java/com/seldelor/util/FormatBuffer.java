package com.seldelor.util;

/**
 * Text buffer that also tracks positions in its own text: the recorded spaces, the general number
 * range and the fill position. Any edit that changes the text length must be followed by
 * adjustIndexes, or those positions will point at the wrong characters.
 */
public class FormatBuffer extends TextBuffer
{
	/**	This is set to TRUE if general form value is a color index */
	public boolean m_bIsColorIndex;

	/**	This is used to reflect whether this format is a general number or not. */
	public boolean m_bIsGeneral;

	/** Set to True if date formats with all year digits, YYYY, should force
	  * the entire year to be shown.
	  */
	public boolean m_bAllYearsYYYY;

	/**	Index at which the fill character is inserted. */
	public int m_nFillPos;

	/**	This is used to save the details of which characters in the formatted
		string were spaces. We need this so that we can insert currency or
		digits appropriately and keep the number inside the column width. */
	public SpaceChar[] m_spaceChars;
	/// Number of entries used in <code>m_spaceChars</code>
	public int m_nSpaceChars;

	/**	Holds a double and number of digits/precision to allow the number to be
		recreated with fewer digits */
	public DoubleDigits m_doubleToDigits;
	public TextBuffer m_buf;
	public double m_nGeneralValue;
	public int m_nGeneralPrecision;
	public int m_nGeneralStart;	//index of start of number
	public int m_nGeneralEnd;		// index of char just past end

	// If the format is color set index value, keep it here.
	public int m_iColor;

	/// @internal The fill character. If it is zero, it indicates that there
	/// are no fill characters. Used by <code>insertFillChar</code>.
	public char m_cFillChar;

	/******************************************************************/
	/**	@name FormatState Manipulation */
	/******************************************************************/
	//@{
	
	/**	@internal
		Records the information for a new position which contains a space.
		@param ch a character 
		@param index the absolute index of the character 
		@return VOID 
	*/
	public void addSpaceChar(char ch, int index)
	{
		// Grows to 2n+1 slots, so capacity goes 0 to 1, 1 to 3, 3 to 7. New slots get SpaceChar
		// objects up front, so later calls only overwrite their fields.
		int length = m_spaceChars == null ? 0 : m_spaceChars.length;
		if ( m_nSpaceChars == length )
		{
			SpaceChar chars[] = new SpaceChar[2 * length + 1];
			if ( length > 0 )
				System.arraycopy(m_spaceChars, 0, chars, 0, length);
			for ( int i = length; i < chars.length; i++ )
				chars[i] = new SpaceChar();
			m_spaceChars = chars;
		}
		SpaceChar spaceChar = m_spaceChars[m_nSpaceChars];
		spaceChar.index = index;
		spaceChar.ch = ch;
		m_nSpaceChars++;
	} // addSpaceChar

	/**	@internal
		Records the information for a new position which contains a space.
		@param cellChar a character cell
		@param index the absolute index of the character being added
		@return VOID 
	*/
	public void addSpaceChar(CharCell cellChar, int index)
	{
		// Same growth and reuse as the char overload; only the character is taken from the cell.
		int length = m_spaceChars == null ? 0 : m_spaceChars.length;
		if ( m_nSpaceChars == length )
		{
			SpaceChar spcaceChars[] = new SpaceChar[2 * length + 1];
			if ( length > 0 )
				System.arraycopy(m_spaceChars, 0, spcaceChars, 0, length);
			for ( int i = length; i < spcaceChars.length; i++ )
				spcaceChars[i] = new SpaceChar();
			m_spaceChars = spcaceChars;
		}
		SpaceChar spaceChar = m_spaceChars[m_nSpaceChars];
		spaceChar.index = index;
		spaceChar.ch = cellChar.ch;
		m_nSpaceChars++;
	} // addSpaceChar

	/// @internal After inserting or replacing some characters in the
	/// FormatBuffer, update the indexes that we have associated with
	/// it.  This is used when we change the size of the string, so the array
	/// is no longer correct.
	///
	/// @param nIndex The index of the first difference.
	/// @param nDiff  The difference in the length.
	///
	///
	public void adjustIndexes(int nIndex, int nDiff)
	{
		// Go through the array of SpaceChars.
		for ( int i = 0; i < m_nSpaceChars; i++ )
		{
			// If the index of this SpaceChar is at or after the position at 
			// which we begin the change, increment or decrement it.
			if ( m_spaceChars[i].index >= nIndex )
				m_spaceChars[i].index += nDiff;
		}

		// Same for the general number range and the fill position.
		if ( m_nGeneralStart >= nIndex )
			m_nGeneralStart += nDiff;
		// Uses >= like the other checks, so an end index equal to nIndex moves as well.
		// shrinkGeneralFormattedString relies on this to pull the end back.
		if ( m_nGeneralEnd >= nIndex )
			m_nGeneralEnd += nDiff;
		if ( m_nFillPos >= nIndex )
			m_nFillPos += nDiff;
	} // adjustIndexes

	/**	@internal
		Insert the fill character in the cell.
		@param iInsert the number of fill characters to insert
		@return VOID 
	*/
	public void insertFillChar(int iInsert)
	{
		// Insert first, then shift. Because m_nFillPos is the index passed, it moves too. For
		// example, with the fill at 3, inserting 4 characters places them at 3 to 6 and moves the
		// fill position, and any space recorded at 3 or later, up by 4.
		insert(m_cFillChar, m_nFillPos, iInsert);
		adjustIndexes (m_nFillPos, iInsert);
	}

	/**	Reset the FormatBuffer to blank, initialize fills.
		@return VOID 
	*/
	public void resetFormat()
	{
		m_cFillChar = 0;
		m_bIsGeneral = false;
		m_bIsColorIndex = false;
		// Only the count is reset. The SpaceChar array and its objects are kept for reuse, and the
		// general range and fill position are left unchanged.
		m_nSpaceChars = 0;
		clear();
	} // resetFormat

	/**	Clear the flag to show the whole literal year format. 
	*/
	public void setAllYearsNormal()
	{
		m_bAllYearsYYYY = false;
	}
	/**	@internal
		Set flags to show whole literal year format. 
		@return VOID.
	*/
	public void setAllYearsYYYY()
	{
		m_bAllYearsYYYY = true;
	}

	/**	Attempts to shorten the general number by reducing its precision so
		that it fits in the space it had
	 	@return false if the replacement failed, true if it was
			successfully replaced. */
	public boolean shrinkGeneralFormattedString()
	{
		// The precision is lowered before each attempt, so the lowest precision tried is 1.
		// m_nGeneralPrecision keeps the lowered value after the method returns, even when it
		// returns false.
		int nPrecisionDelta = 0;
		while ( m_nGeneralPrecision > 1 )
		{
			m_nGeneralPrecision--;
			// The scratch buffer and converter are created together on first use and kept for
			// later calls.
			if ( m_doubleToDigits == null )
			{
				m_buf = new TextBuffer();
				m_doubleToDigits = new DoubleDigits();
			}
			m_buf.clear();
			m_doubleToDigits.toDigits(m_nGeneralValue, m_nGeneralPrecision,
					m_nGeneralPrecision, true, 0);
			int defaultLocale = Locale.s_localeInfoFactory.getDefault();
			m_doubleToDigits.appendWithSeparator(
				m_buf, Locale.s_localeInfoFactory.getBasicLocaleInfo(null, defaultLocale, defaultLocale).m_ctDecimalSeparator);
			// Replacement happens only when the new text is strictly shorter. For example, start 2
			// and end 12 (10 chars) with new text of 6 chars gives a delta of 4, and end becomes
			// 8.
			nPrecisionDelta = ( m_nGeneralEnd - m_nGeneralStart ) - m_buf.length;
			if ( nPrecisionDelta > 0 )
			{// See if the new number is shorter.
				// It is, so do the replacement.
				replace(m_buf.chars, 0, m_buf.length,
					m_nGeneralStart, m_nGeneralEnd - m_nGeneralStart);
				// Shifting from the old end by -delta moves m_nGeneralEnd itself and every
				// position after the number, keeping them aligned with the shortened text.
				adjustIndexes(m_nGeneralEnd, -nPrecisionDelta);
				return true;
			}
		} // while
		return false;
	}

} // FormatBuffer
