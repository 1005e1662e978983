package com.seldelor.util;

/**
 * A number format code: one to four FormatSections separated by ';'. Without conditions of its
 * own, the first of two or three sections takes the positive numbers (and zero when there are
 * two), the second the negative ones, shown without a minus sign, the third zero and a fourth
 * text.
 */
public class ValueFormat extends ObjBase
{
	FormatSection[] sections = new FormatSection[4];
	private int count;
	/** One of the built-in formats of the locale, with its id as index. */
	public boolean predefined;

	/**
	* @param count sections to start with, each General
	* @param unused kept for the callers' form
	*/
	public ValueFormat(int count, boolean unused)
	{
		for (int i = 0; i < 4; i++)
			sections[i] = new FormatSection();
		this.count = count;
		for (int i = 0; i < count; i++)
		{
			sections[i].numberType = 0;
			// The General token and the end of the section, as parse stores them.
			sections[i].appendString("\0 ");
		}
	}

	/**
	* Parse a format code in a locale; on failure this format is left empty.
	* @param options not read
	* @return false when the code is not a valid format code
	*/
	public boolean parse(Group group, TokenCursor stream, Object options, BasicLocaleInfo lcInfo)
	{
		count = 0;
		for (;;)
		{
			if (count == 4 || !sections[count].parse(group, stream, lcInfo))
			{
				count = 0;
				return false;
			}
			count++;
			if (stream.pos >= stream.limit)
				break;
			// The section stopped on its separator.
			stream.pos++;
		}
		setImplicitConditions();
		return true;
	}

	private void setImplicitConditions()
	{
		if (count < 2)
			return;
		short[] types = (count == 2) ? new short[] { 1, 3 } : new short[] { 5, 3, 4, 6 };
		for (int i = 0; i < count; i++)
		{
			FormatSection s = sections[i];
			if (!s.hasSecondCondition && s.numberType != 8)
			{
				s.conditionType = types[i];
				s.conditionValue = 0;
			}
		}
	}

	/**
	* Write the format code in a locale.
	*/
	public void format(Group group, BasicLocaleInfo lcInfo, TextBuffer text)
	{
		SymbolTable table = SymbolTable.forLocale(group, lcInfo);
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				text.appendString(String.valueOf(table.spaceToken.ch));
			sections[i].unparse(group, text, lcInfo);
		}
	}

	/**
	* Show a value: a number through the first section whose condition it meets, any other value
	* through a text section, or as General text when there is none.
	* @return false when the value does not fit the format, such as a date out of range
	*/
	public boolean formatValue(Group group, NumberValue number, FormatBuffer text)
	{
		FormatSection section = null;
		if (number.type == 1)
		{
			for (int i = 0; i < count && section == null; i++)
			{
				if (sections[i].numberType != 8 && sections[i].matchesCondition(number))
					section = sections[i];
			}
		}
		else if (count == 4 || (count > 0 && sections[count - 1].numberType == 8))
			section = sections[count - 1];
		if (section == null)
		{
			text.resetFormat();
			number.appendText(text, group, group.getExtendedLocaleInfo());
			return number.type != 1;
		}
		text.resetFormat();
		return section.format(group, number, null, text);
	}

	/**
	* Whether the format shows negative numbers in a color of their own.
	*/
	public boolean hasColor()
	{
		return count >= 2 && sections[1].hasFirstCondition;
	}

	/**
	* Whether the format shows positive numbers in parentheses.
	*/
	public boolean hasParentheses()
	{
		return count >= 1 && sections[0].hasParenthesis;
	}

	/**
	* Return the kind of the format, Format.eValueFormatType*, from its first section.
	*/
	public short getType()
	{
		return (count == 0) ? 0 : sections[0].numberType;
	}

	/**
	* Return 0 when both formats have the same sections.
	*/
	public int compare(ValueFormat other)
	{
		if (count != other.count)
			return 1;
		for (int i = 0; i < count; i++)
		{
			if (!sections[i].isEqualTo(other.sections[i]))
				return 1;
		}
		return 0;
	}

	/**
	* Whether this is a built-in format as the locale defines it, which a file need not hold.
	*/
	public boolean isDefault()
	{
		return predefined;
	}

	public boolean equals(Object o)
	{
		return (o instanceof ValueFormat) && compare((ValueFormat) o) == 0;
	}

	public int hashCode()
	{
		return count;
	}
} // class ValueFormat
