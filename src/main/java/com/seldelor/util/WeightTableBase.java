package com.seldelor.util;

/**
* Parse and compare weights of characters for one locale. A parse weight folds case: chars below
* 'a' are their own weight and 'a' to 'z' weigh as 'A' to 'Z'. Beyond ASCII the weight data that
* a subclass adds is used, else the java.lang.Character upper case. Weights stay positive, so a
* char at 0x8000 or above weighs as its upper case folded into 0x4000 to 0x7FFF.
*/
public class WeightTableBase implements LocaleObj
{
	private int localeId;
	// Parse weights added by addWeightData, indexed by char; 0 means none. Created on first use.
	private short[] addedWeights;

	/**
	* The key under which weight tables are kept in a Group.
	*/
	public static int getObjType()
	{
		return 1;
	}

	public int getLocaleObjType()
	{
		return getObjType();
	}

	public int getResourceId()
	{
		return localeId;
	}

	public int getLocaleId()
	{
		return localeId;
	}

	public void init(int lcid)
	{
		localeId = lcid;
		initAllWeightData();
	}

	/**
	* Add the locale's weight data; a subclass overrides this.
	*/
	protected void initAllWeightData()
	{
	}

	/**
	* data holds one parse weight char per code point from 'from' to 'to'. Empty data adds nothing.
	*/
	protected void addWeightData(char from, char to, String data)
	{
		int n = Math.min(data.length(), to - from + 1);
		if (n > 0 && addedWeights == null)
			addedWeights = new short[65536];
		for (int i = 0; i < n; i++)
			addedWeights[from + i] = (short) data.charAt(i);
	}

	/**
	* Multi-char sort sequences; string comparison here is done by StringComparator, so there is
	* nothing to keep.
	*/
	protected void setSortSequences(String data)
	{
	}

	/**
	* Locale adjustments of the sort sequences; none are kept (see setSortSequences).
	*/
	protected void localeAdjustments(int[] adjustments, char[][] sequences)
	{
	}

	public short getParseWeight(char c)
	{
		if (c < 'a')
			return (short) c;
		if (c <= 'z')
			return (short) (c - ('a' - 'A'));
		if (c < 128)
			return (short) c;
		if (addedWeights != null && addedWeights[c] != 0)
			return addedWeights[c];
		int u = Character.toUpperCase(c);
		return (short) (u < 0x8000 ? u : 0x4000 | (u & 0x3FFF));
	}

	/**
	* The parse weight, with bit 0x10000 set for a lower-case char.
	*/
	public int getCompareWeight(char c)
	{
		int w = getParseWeight(c) & 0xFFFF;
		return Character.isLowerCase(c) ? w | 0x10000 : w;
	}

	public boolean isLetter(short weight)
	{
		return Character.isLetter((char) weight);
	}

	public boolean isLetterOrDigit(short weight)
	{
		return Character.isLetterOrDigit((char) weight);
	}

	/**
	* True for a weight that can be part of a word or name: a letter, a digit or '_'.
	*/
	public boolean isSymbol(short weight)
	{
		return isLetterOrDigit(weight) || weight == '_';
	}
} // class WeightTableBase
