package com.seldelor.util;

/**
 * Scratch space an evaluator keeps for its work: the number format that the TEXT function parses
 * and then shows its value through.
 */
public class WorkBuffer
{
	private ValueFormat format = new ValueFormat(1, false);
	private NumberValue number = new NumberValue();

	/**
	* Parse a format code in a locale as the format of the next formatValue calls.
	* @return false when the code is not a valid format code
	*/
	public boolean parseFormat(Group group, TextBuffer code, Object options, BasicLocaleInfo lcInfo)
	{
		TokenCursor cursor = group.allocateFrom(code);
		try
		{
			return format.parse(group, cursor, options, lcInfo);
		}
		finally
		{
			group.release(cursor);
		}
	}

	/**
	* Show a value through the parsed format.
	* @return false when the value does not fit the format
	*/
	public boolean formatValue(Group group, NumericValue value, FormatBuffer text)
	{
		number.type = value.type;
		number.value = value.value;
		number.text = value.text;
		return format.formatValue(group, number, text);
	}
} // class WorkBuffer
