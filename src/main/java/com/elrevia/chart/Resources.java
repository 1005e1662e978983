package com.elrevia.chart;

import com.seldelor.util.Group;

/**
 * The chart's message strings by id. Only English strings exist, so every language gets them;
 * %1 to %3 in a string stand for the arguments of format.
 */
public class Resources
{
	private static final Resources english = new Resources();

	public static Resources getResources(Group group, int language)
	{
		return english;
	}

	public String getString(int id)
	{
		switch (id)
		{
		case 0:		// default series name
			return "Series %1";
		case 1:		// a data point of a series
			return "%1 point %2";
		case 2:		// a data point with its value
			return "%1 value %2";
		case 7:
			return "Chart";
		case 8:
			return "Plot";
		case 9:
			return "Title";
		case 10:
			return "Legend";
		case 13:
			return "Connector lines";
		case 15:
			return "Major gridlines";
		case 16:
			return "Minor gridlines";
		case 17:
			return "Leader lines";
		case 19:
			return "Category axis";
		case 20:
			return "Value axis";
		case 24:
			return "Series lines";
		case 25:
			return "The chart has no data to draw";
		default:
			throw new IllegalArgumentException("no resource " + id);
		}
	}

	public String format(int id, String arg)
	{
		return format(id, arg, null, null);
	}

	/**
	 * Return the string of an id with %1, %2 and %3 replaced by the arguments that are not null.
	 */
	public String format(int id, String arg0, String arg1, String arg2)
	{
		String s = getString(id);
		String[] args = {arg0, arg1, arg2};
		for (int i = 0; i < 3; i++)
		{
			if (args[i] != null)
				s = s.replace("%" + (i + 1), args[i]);
		}
		return s;
	}

	/**
	 * Return the bytes of a binary resource: 33 is the template book of charts, a book with one
	 * chart sheet per chart type. Null when there is none.
	 */
	public byte[] getBlob(int id) throws java.io.IOException
	{
		java.io.InputStream in = Resources.class.getResourceAsStream("blob" + id + ".bin");
		if (in == null)
			return null;
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}
}
