package com.seldelor.util;

/**
 * A value to be shown through a value format.
 */
public class NumberValue extends NumericValue
{
	/**
	* Read an error literal such as #DIV/0! at the cursor, in any case, and hold that error.
	* @return false, with the cursor unmoved, when no error literal is there
	*/
	public boolean parseErrorLiteral(TokenCursor cursor)
	{
		for (short code = 1; code < errorNames.length; code++)
		{
			if (cursor.matchString(errorNames[code]))
			{
				setError(code);
				return true;
			}
		}
		return false;
	}

	/**
	* Append the value as it shows in the General format: numbers with the locale's decimal
	* separator, texts as they are, logicals and errors by their names.
	*/
	public void appendText(FormatBuffer buffer, Group group, ExtendedLocaleInfo lcInfo)
	{
		switch (type)
		{
			case 1:
				group.formatNumber(value, buffer, lcInfo.m_ctDecimalSeparator);
				break;
			case 2:
				buffer.appendString(text.toString());
				break;
			case 3:
				buffer.appendString(value != 0 ? "TRUE" : "FALSE");
				break;
			case 4:
				buffer.appendString(getStringValue());
				break;
			default:
				break;
		}
	}
} // class NumberValue
