package com.seldelor.util;

import java.text.Collator;

/**
* Compares strings in the collation order of a locale.
*/
public class StringComparator
{
	private Collator caseless;
	private Collator cased;

	public StringComparator(java.util.Locale locale)
	{
		caseless = Collator.getInstance(locale);
		caseless.setStrength(Collator.SECONDARY);
		cased = Collator.getInstance(locale);
		cased.setStrength(Collator.TERTIARY);
	}

	/**
	* Compare the first aLength chars of a with the first bLength chars of b: negative, zero or
	* positive as a sorts before, with or after b.
	*/
	public int compare(char[] a, int aLength, char[] b, int bLength, boolean ignoreCase)
	{
		return (ignoreCase ? caseless : cased).compare(new String(a, 0, aLength), new String(b, 0, bLength));
	}
} // class StringComparator
