package com.seldelor.util;

/**
* Format provides the interface for getting and setting formatting
* attributes: font, alignment, pattern, line and value format.
*
**/
public interface Format
{

	/// ID for the font name attribute
	public static final short eFontName = 0; 
	/// ID for the font size attribute
	public static final short eFontSize = 1; 
	/// ID for the font bold attribute
	public static final short eFontBold = 2; 
	/// ID for the font italic attribute
	public static final short eFontItalic = 3; 
	/// ID for the font underline attribute
	public static final short eFontUnderline = 4; 
	/// ID for the font strikeout attribute
	public static final short eFontStrikeout = 5; 
	/// ID for the font color attribute
	public static final short eFontColor = 6; 
	/// ID for the font outline attribute
	public static final short eFontOutline = 7; 
	/// ID for the font shadow attribute
	public static final short eFontShadow = 8; 

	/// ID for the horizontal alignment attribute
	public static final short eHorizontalAlignment = 9; 
	/// ID for the vertical alignment attribute
	public static final short eVerticalAlignment = 10; 
	/// ID for the word wrap attribute
	public static final short eWordWrap = 11; 
	/// ID for the orientation attribute
	public static final short eOrientation = 12; 

	/// ID for the pattern attribute
	public static final short ePattern = 13; 
	/// ID for the pattern foreground attribute
	public static final short ePatternFG = 14; 
	/// ID for the pattern background attribute
	public static final short ePatternBG = 15; 
	/// ID for the value format attribute
	public static final short eValueFormat = 16; 
	/// ID for the value format type attribute
	public static final short eValueFormatType = 17; 
	/// ID for the pattern URL attribute
	public static final short ePatternURL = 18;

	/// ID for the line style attribute
	public static final short eLineStyle = 34; 
	/// ID for the line color attribute
	public static final short eLineColor = 35; 
	/// ID for the line weight attribute
	public static final short eLineWeight = 36; 

	/// ID for the line auto attribute
	public static final short eLineAuto = 37; 
	/// ID for the pattern auto attribute
	public static final short ePatternAuto = 38; 

	/// ID for the reading order attribute
	public static final short eReadingOrder = 39; 

	/// ID for the font charset attribute
	public static final short eFontCharSet = 19; 


	/// General horizontal alignment
	public static final short eHorizontalAlignmentGeneral = 0;
	/// Set this horizontal alignment to force left alignment
    public static final short eHorizontalAlignmentLeft = 1;
	/// Set this horizontal alignment to center the text
	public static final short eHorizontalAlignmentCenter = 2;
	/// Set this horizontal alignment to force right alignment
	public static final short eHorizontalAlignmentRight = 3;
	/// Set this horizontal alignment to expand the text across the cell
	public static final short eHorizontalAlignmentFill = 4;
	/// Set this horizontal alignment to justify the text in the cell
	public static final short eHorizontalAlignmentJustify = 5;
	/// Set this horizontal alignment and the text will be centered across the range of cells
	public static final short eHorizontalAlignmentCenterAcrossCells = 6;

	/**
	 * Vertical alignment values for getVerticalAlignment and setVerticalAlignment run 0 to 3 with
	 * no gap. They reuse the numbers of the horizontal alignment values, so a value alone does not
	 * say which attribute it belongs to.
	 */
	public static final short eVerticalAlignmentTop = 0;
	public static final short eVerticalAlignmentCenter = 1;
	public static final short eVerticalAlignmentBottom = 2;
	/**
	 * Justify is the highest vertical value, while the horizontal set goes up to
	 * eHorizontalAlignmentCenterAcrossCells at 6.
	 */
	public static final short eVerticalAlignmentJustify = 3;

	/** @name Orientation Values */
	//@{
	public static final short eOrientationNone = 0;
	/**
	 * Orientation values do not form a contiguous range. None is 0, the two rotations are 90 and
	 * -90, and TopToBottom and Auto take 91 and 92. A check such as 0 to 3 would reject valid
	 * values.
	 */
	public static final short eOrientationTopToBottom = 91;
	public static final short eOrientationCounterClockwise = 90;
	/**
	 * Clockwise is the only negative constant in this interface. Code that treats these values as
	 * unsigned will not see -90.
	 */
	public static final short eOrientationClockwise = -90;
	/**
	 * Auto sits next to TopToBottom at 92, so 90 is not an upper bound for orientation values.
	 */
	public static final short eOrientationAuto = 92;

	//@}

	/** @name Reading Order values */
	//@{

	/** Context reading order. */
	public static final short eReadingOrderContext = 0;

	/** Left-to-right reading order. */
	public static final short eReadingOrderLeftToRight = 1;

	/** Right-to-left reading order. */
	public static final short eReadingOrderRightToLeft = 2;

	//@}

	/** @name Line Styles */
	//@{

	/** Null line style. */
	public static final short eLineNull = 255;

	/** Solid line style. */
	public static final short eLineSolid = 1;

	/** Round dots line style. */
	public static final short eLineRoundDot = 2;

	/** Square dots line style. */
	public static final short eLineSquareDot = 3;

	/** Dashed line style. */
	public static final short eLineDash = 4;

	/** Dash dot line style. */
	public static final short eLineDashDot = 5;

	/** Long dash line style. */
	public static final short eLineLongDash = 6;

	/** Long dash dot line style. */
	public static final short eLineLongDashDot = 7;

	/** Long dash dot dot line style. */
	public static final short eLineLongDashDotDot = 8;

	/** Dash dot dot line style. */
	public static final short eLineDashDotDot = 9;

	//@}

	/** @name Pattern values */
	//@{

	/** No fill pattern */
    public static final short ePatternNull = 0;

	/** Solid Color fill pattern */
    public static final short ePatternSolid = 1;

	/** 50% Dot Fill pattern */
    public static final short ePattern50Percent = 2;

	/** 70% Dot  Fill pattern */
    public static final short ePattern70Percent = 3;

	/** 25% Dot  Fill pattern */
    public static final short ePattern25Percent = 4;

	/** Close Spaced Horizontal lines  fill pattern */
    public static final short ePatternDarkHorizontal = 5;

	/** Close Spaced Vertical lines  fill pattern */
    public static final short ePatternDarkVertical = 6;

	/** Wide Spaced Downward diagonal lines fill pattern */
    public static final short ePatternWideDownwardDiagonal = 7;

	/** Wide Spaced Upward diagonal lines fill pattern */
    public static final short ePatternWideUpwardDiagonal = 8;

	/** Small Checker Board pattern */
    public static final short ePatternSmallCheckerBoard = 9;

	/** Trellis fill pattern */
    public static final short ePatternTrellis = 10;

	/** Light Horizontal Lines fill pattern */
    public static final short ePatternLightHorizontal = 11;

	/** Light Vertical Lines fill pattern */
    public static final short ePatternLightVertical = 12;

	/** Light Downward Diagonal Lines fill pattern */
    public static final short ePatternLightDownwardDiagonal = 13;

	/** Light Upward Diagonal Lines pattern */
    public static final short ePatternLightUpwardDiagonal = 14;

	/** Small Grid fill pattern */
    public static final short ePatternSmallGrid = 15;

	/** 30% Dot Fill pattern */
    public static final short ePattern30Percent = 16;

	/** 20% Dot Fill pattern */
    public static final short ePattern20Percent = 17;

	/** 10% Dot Fill pattern */
    public static final short ePattern10Percent = 18;

	/** 5% Dot Fill pattern */
    public static final short ePattern5Percent = 19;

	/** 40% Dot Fill pattern */
    public static final short ePattern40Percent = 20;

	/** 60% Dot Fill pattern */
    public static final short ePattern60Percent = 21;

	/** 75% Dot Fill pattern */
    public static final short ePattern75Percent = 22;

	/** 80% Dot Fill pattern */
    public static final short ePattern80Percent = 23;

	/** 90% Dot Fill pattern */
    public static final short ePattern90Percent = 24;

	/** Checker Board Fill pattern */
    public static final short ePatternLargeCheckerBoard = 25;

	/** Large Grid fill pattern */
    public static final short ePatternLargeGrid = 26;

	/** Dotted Grid fill pattern */
    public static final short ePatternDottedGrid = 27;

	/** Horizontal Brick fill pattern */
    public static final short ePatternHorizontalBrick = 28;

	/** Diagonal Brick fill pattern */
    public static final short ePatternDiagonalBrick = 29;

	/** Narrow Vertical  fill pattern */
    public static final short ePatternNarrowVertical = 30;

	/** Narrow Horizontal  fill pattern */
    public static final short ePatternNarrowHorizontal = 31;

	/** Dashed Vertical  fill pattern */
    public static final short ePatternDashedVertical = 32;

	/** Dashed Horizontal  fill pattern */
    public static final short ePatternDashedHorizontal = 33;

	/** Dark Downward Diagonal  fill pattern */
    public static final short ePatternDarkDownwardDiagonal = 34;

	/** Dark Upward Diagonal  fill pattern */
    public static final short ePatternDarkUpwardDiagonal = 35;

	/** Dashed Downward Diagonal  fill pattern */
    public static final short ePatternDashedDownwardDiagonal = 36;

	/** Dashed Upward Diagonal  fill pattern */
    public static final short ePatternDashedUpwardDiagonal = 37;

	/** Solid Diamond  fill pattern */
    public static final short ePatternSolidDiamond = 38;

	/** Outlined Diamond  fill pattern */
    public static final short ePatternOutlinedDiamond = 39;

	/** Dotted Diamond  fill pattern */
    public static final short ePatternDottedDiamond = 40;

	/** Large Confetti  fill pattern */
    public static final short ePatternLargeConfetti = 41;

	/** Small Confetti  fill pattern */
    public static final short ePatternSmallConfetti = 42;

	/** Zig Zag Fill  pattern */
    public static final short ePatternZigZag = 43;

	/** Divot Fill  pattern */
    public static final short ePatternDivot = 44;

	/** Wave Fill  pattern */
    public static final short ePatternWave = 45;

	/** Shingle Fill  pattern */
    public static final short ePatternShingle = 46;

	/** Weave Fill   pattern */
    public static final short ePatternWeave = 47;

	/** Plaid Fill   pattern */
    public static final short ePatternPlaid = 48;

	/** Sphere Fill   pattern */
    public static final short ePatternSphere = 49;

	/** Horizontal Gradient  pattern */
	public static final short ePatternHorzGradient = 51;

	/** Vertical Gradient  pattern */
	public static final short ePatternVertGradient = 52;

	/** Diagonal Gradient  pattern */
	public static final short ePatternDiagGradient = 53;

	/** Reverse Diagonal Gradient  pattern */
	public static final short ePatternRevDiagGradient = 54;

	/** Mid Horizontal Gradient  pattern */
	public static final short ePatternMidHorzGradient = 55;

	/** Mid Vertical Gradient  pattern */
	public static final short ePatternMidVertGradient = 56;

	/** Mid Diagonal Gradient  pattern */
	public static final short ePatternMidDiagGradient = 57;

    /** Mid Reverse Diagonal Gradient  pattern */
	public static final short ePatternMidRevDiagGradient = 58;

	/** Horizontal then Vertical Gradient  pattern */
	public static final short ePatternHorzVertGradient = 59;

	/** Vertical then Horizontal Gradient  pattern */
	public static final short ePatternVertHorzGradient = 60;

	/** Reverse Horizontal then Vertical Gradient  pattern */
	public static final short ePatternRevHorzVertGradient = 61;

	/** Reverse Vertical then Horizontal Gradient  pattern */
	public static final short ePatternRevVertHorzGradient = 62;

	/** Center Gradient  pattern */
	public static final short ePatternCenterGradient = 63;

	/** Mid Gradient  pattern */
    public static final short ePatternMidGradient = 64;

	/** News Print Fill  pattern */
    public static final short ePatternNewsPrint = 65;

	/** Recycled Paper Fill   pattern */
    public static final short ePatternRecycledPaper = 66;

	/** Parchment Fill   pattern */
    public static final short ePatternParchment = 67;

	/** Stationary Fill   pattern */
    public static final short ePatternStationary = 68;

	/** Green Marble Fill   pattern */
    public static final short ePatternGreenMarble = 69;

	/** White Marble Fill    pattern */
    public static final short ePatternWhiteMarble = 70;

	/** Brown Marble Fill    pattern */
    public static final short ePatternBrownMarble = 71;

	/** Granite Fill    pattern */
    public static final short ePatternGranite = 72;

	/** Blue Tissue Paper Fill    pattern */
    public static final short ePatternBlueTissuePaper = 73;

	/** Pink Tissue Paper Fill    pattern */
    public static final short ePatternPinkTissuePaper = 74;

	/** Purple Mesh Fill    pattern */
    public static final short ePatternPurpleMesh = 75;

	/** Bouquet Fill    pattern */
    public static final short ePatternBouquet = 76;

	/** Papyrus Fill    pattern */
    public static final short ePatternPapyrus = 77;

	/** Canvas Fill    pattern */
    public static final short ePatternCanvas = 78;

	/** Denim Fill    pattern */
    public static final short ePatternDenim = 79;

	/** Woven Mat Fill    pattern */
    public static final short ePatternWovenMat = 80;

	/** Water Droplets Fill    pattern */
    public static final short ePatternWaterDroplets = 81;

	/** Paper Bag Fill    pattern */
    public static final short ePatternPaperBag = 82;

	/** Fish Fossil Fill    pattern */
    public static final short ePatternFishFossil = 83;

	/** Sand Fill    pattern */
    public static final short ePatternSand = 84;

	/** Cork Fill    pattern */
    public static final short ePatternCork = 85;

	/** Walnut Fill    pattern */
    public static final short ePatternWalnut = 86;

	/** Oak Fill    pattern */
    public static final short ePatternOak = 87;

	/** Medium Wood Fill    pattern */
    public static final short ePatternMediumWood = 88;

    /** Preset pattern name */
	public static final short ePatternName = 89;

	//@}

	/** @name Value format type values */
	//@{

	/** General number representation. */
	public static final short eValueFormatTypeGeneral = 0;

	/** Number representation. */
	public static final short eValueFormatTypeNumber = 1;

	/** Currency representation. */
	public static final short eValueFormatTypeCurrency = 2;

	/** Date representation. */
	public static final short eValueFormatTypeDate = 3;

	/** Date and time representation. */
	public static final short eValueFormatTypeDateTime = 4;

	/** Percent representation. */
	public static final short eValueFormatTypePercent = 5;

	/** Fraction representation. */
	public static final short eValueFormatTypeFraction = 6;

	/** Scientific representation. */
	public static final short eValueFormatTypeScientific = 7;

	/** String representation. */
	public static final short eValueFormatTypeString = 8;

    //@}

	/**
	* Specifies whether an attribute is undefined in the current 
	* attribute set.
	*
	* @param id element to query
	* @return true if the element is undefined in the current element array
	**/
	boolean isUndefined(short id) throws F1Exception;

	/**
	* Specifies whether an attribute is undefined should always be allowed 
	* in the current attribute set.
	*
	* @return true if the current Format will always allow undefineds
	**/
	boolean isUndefinedAlwaysAllowed();

	/**
	* Sets whether an attribute is undefined in the current 
	* attribute set. 
    *
    * @param id element to change
    * @param bUndefined true means set the attribute undefined
	**/
	void setUndefined(short id, boolean bUndefined) throws F1Exception;

    /**
    * Initializes this Format.
	**/
	void init();

	/**
    * Get the font color 
    *
	* @return the font color currently being used
	**/
	int getFontColor();

	/**
    * Set the font color
    * @param iColor font color
	**/
	void setFontColor(int iColor);

	/**
    * Get whether the font Bold attribute is 'true' or 'false' for the current attribute set.
	*
	* @return 'true' if the font Bold attribute is 'true', otherwise 'false'
	**/
	boolean isFontBold();

	/**
    * Set the state of the font Bold. 
    *
    * @param bBold input boolean value ('true' means the value is set to bold, 'false' means not bold)
	**/
	void setFontBold(boolean bBold);

	/**
    * Get whether the font italic attribute is true or false for the current attribute set.
	*
	* @return 'true' if the attribute is 'true', otherwise 'false'
	**/
	boolean isFontItalic();

	/**
    * Set the font italic attribute to the state specified by the boolean value.  
    *
    * @param bItalic input boolean value ('true' means set the value toitalic, 'false' means not italic)
	**/
	void setFontItalic(boolean bItalic);

	/**
    * Get whether the font strikeout attribute 
	*
	* @return 'true' if the attribute is 'true', otherwise 'false'
	**/
	boolean isFontStrikeout();

	/**
    * Set the font strikeout attribute to the state specified by the boolean value.  
    *
    * @param bStrike input boolean value ('true' means the value is set to strikeout, 'false' means not strikeout)
	**/
	void setFontStrikeout(boolean bStrike);

	/**
    * Get whether the font Underline attribute 
	*
	* @return 'true' if the font Underline attribute is 'true', otherwise 'false'
	**/
	boolean isFontUnderline();

	/**
    *  Set the font underline attribute to the state specified by the boolean value.  
    *
    * @param bUnderline input boolean value ('true' means set the value to underline, false means not underline)
	**/
	void setFontUnderline(boolean bUnderline);

	/**
    * Get whether the font outline attribute is true or false for the current attribute set.
	*
	* @return 'true' if the font outline attribute is 'true', otherwise 'false'
	**/
	boolean isFontOutline();

	/**
    * Set the font outline attribute to the state specified by the boolean value.  
    *
    * @param bOutline input boolean value ('true' means the value is set to outline, 'false' means not outline)
	**/
	void setFontOutline(boolean bOutline);

	/**
    * Get whether the font shadow attribute is true or false for the current attribute set.
    * @return 'true' if the font shadow attribute is 'true', otherwise 'false'
	**/
	boolean isFontShadow();

	/**
    * Set the font shadow attribute to the value specified by the boolean value.  
    *
    * @param bShadow input boolean value ('true' means the value is set to drop shadow, 'false' means not drop shadow).
	**/
	void setFontShadow(boolean bShadow);

	/**
    * Get the font name for the current attribute set.
	*
	* @return the font name
	**/
	String getFontName();

	/**
    * Set the font name  
    *
    * @param fontName input value for the font name
	**/
	void setFontName(String  fontName);

	/**
    * Get the font size for the current attribute set.
	*
	* @return the font size
	**/
	int getFontSize();

	/**
    * Set the font size  
    *
    * @param iPointSize font size
	**/
	void setFontSize(int iPointSize) throws F1Exception;

	/**
    * Get the font size for the current attribute set.  Note that this can return a non-integer point size.
	*
	* @return a point size for the font
	**/
	double getFontSizeInPoints();

	/**
    * Set the font size  
    *
    * @param dPointSize font size (point size)
	**/
	void setFontSizeInPoints(double dPointSize) throws F1Exception;

	/**
    * Get the horizontal alignment value for the current attribute set.
	*
	* @return the horizontal alignment value.
	**/
	short getHorizontalAlignment();

	/**
    * Set the horizontal alignment to the ID that you specify.  
    *
    * @param iAlignment ID or value for horizontal alignment
	**/
	void  setHorizontalAlignment(short iAlignment) throws F1Exception;

	/**
    * Get the vertical alignment.
	*
	* @return the vertical alignment value for the current attribute set.
	**/
	short getVerticalAlignment();

	/**
    * Set the vertical alignment  
    *
    * @param iAlignment ID of vertical alignment
	**/
	void  setVerticalAlignment(short iAlignment) throws F1Exception;

	/**
    * Return the word wrap setting.
	*
	* @return word wrap setting
	**/
	boolean isWordWrap();

	/**
    * Set the word wrap attribute
    * @param bWrap input value specifying whether word wrap is enabled
	**/
	void setWordWrap(boolean bWrap); 

	/**
    * Get the text orientation (for rotated text).
	*
	* @return text orientation value
	**/
	short getOrientation();

	/**
    * Set the text orientation (for rotated text)
	*
	* @param iOrientation text orientation value
	**/
	void setOrientation(short iOrientation) throws F1Exception;

	/**
    * Get the fill pattern that is set to be used in the current attribute set.
	*
	* @return ID of the pattern set to be used
	**/
	short getPattern();

	/**
	* Set the fill pattern to the input ID. 
	*
	* @param iPattern specifies the ID of the pattern to be used
	**/
	void setPattern(short iPattern);

	/**
	* Get the foreground color of the fill pattern for the selected attribute set
	*
	* @return the pattern foreground color
	**/
	int getPatternFG();

	/**
	* Set the foreground color of the fill pattern.
	*
	* @param iPatternFG specifies the foreground color
	**/
	void setPatternFG(int iPatternFG);

	/**
	* Get the background color of the fill pattern
	*
	* @return the pattern background color
	**/
	int getPatternBG();

	/**
	* Set the background color of the fill pattern.
	*
	* @param iPatternBG specifies the background color
	**/
	void setPatternBG(int iPatternBG);

	/**
	* Get the value format type using an enumerated set of values.
	*
	* @return format type
	**/
	short getValueFormatType();

	/**
    * Return the value format.
	*
	* @return format value
	**/
	String getValueFormat();

	/**
    * Get a localized value format.
	*
	* @return format value
	**/
	String getValueFormatLocal();

	/**
    * Set the value format.  
    *
    * @param formatString input value of format
	**/
	void setValueFormat( String formatString) throws F1Exception;

	/**
    * Set the localized value format.  
    *
    * @param formatString input value of format
	**/
	void setValueFormatLocal( String formatString) throws F1Exception;

	/**
    * Return a sample value for the current value format.
	*
	* @return sample value
	**/
	NumericValue getValueFormatSampleValue();

	
	/**
	 * Pattern auto flag. Its attribute ID is ePatternAuto (38), which is the value to pass to
	 * isUndefined, setUndefined and isUsed.
	 */
	boolean isPatternAuto();
	void setPatternAuto(boolean patternAuto);
	/**
	 * Index form of the pattern foreground color, separate from getPatternFG and setPatternFG. The
	 * attribute ID for the pattern foreground is ePatternFG (14).
	 */
	int getPatternFGIndex();
	void setPatternFGIndex(int iPatternFG);
	/**
	 * Index form of the pattern background color. Its attribute ID is ePatternBG (15).
	 */
	int getPatternBGIndex();
	void setPatternBGIndex(int iPatternBG);
	/**
	 * Line color in plain form, with eLineColor (35) as attribute ID. The line IDs 34 to 37 are
	 * numbered apart from the font, alignment and pattern IDs 0 to 19. A loop over attribute IDs
	 * must cover both runs as well as the single reading order ID 39.
	 */
	int getLineColor();
	void setLineColor(int iLineColor);
	/**
	 * Index counterpart of the line color pair, under the same attribute ID eLineColor (35).
	 */
	int getLineColorIndex();
	void setLineColorIndex(int iLineColor);
	/**
	 * Takes one of the line style values. eLineNull is 255 while the drawn styles run 1 to 9, so 0
	 * and 10 to 254 are not line styles. The setter is declared to throw F1Exception.
	 */
	short getLineStyle();
	void setLineStyle(short iStyle) throws F1Exception;
	/**
	 * The weight is a plain int, and no weight constants are defined in this interface. The setter
	 * is declared to throw F1Exception.
	 */
	int getLineWeight();
	void setLineWeight(int eWeight) throws F1Exception;
	/**
	 * Line auto flag, attribute ID eLineAuto (37).
	 */
	boolean isLineAuto();
	void setLineAuto(boolean lineAuto);
	/**
	 * Pattern URL, attribute ID ePatternURL (18).
	 */
	String getPatternURL();
	void setPatternURL(String urlWithMark);
	/**
	 * Takes an attribute ID from the ID constants at the top, not an attribute value. For example,
	 * passing eLineSolid (1) would query the font size attribute, which also has ID 1.
	 */
	boolean isUsed(short id) throws F1Exception;
	/**
	 * Counterpart of isUsed that covers every attribute at once.
	 */
	void useAllFormats();
	/**
	 * Font color in index form, alongside getFontColor and setFontColor. The attribute ID is
	 * eFontColor (6).
	 */
	void setFontColorIndex(int index);
	int getFontColorIndex();
	/**
	 * Change tracking for the Format as a whole. isAnythingChanged reports whether any change is
	 * recorded, and setAllChanged sets or clears that state in one call.
	 */
	boolean isAnythingChanged();
	void setAllChanged(boolean bChanged);
	/**
	 * Takes eReadingOrderContext, eReadingOrderLeftToRight or eReadingOrderRightToLeft (0 to 2).
	 * The attribute ID is eReadingOrder (39), the highest attribute ID defined here. The setter is
	 * declared to throw F1Exception.
	 */
	short getReadingOrder();
	void setReadingOrder (short readingOrderID) throws F1Exception;
}
