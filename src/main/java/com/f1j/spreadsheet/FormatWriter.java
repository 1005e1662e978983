package com.f1j.spreadsheet;

import java.util.Vector;

/**
 * The formats of drawing objects in the order their objects are written: line, fill and fonts of
 * each as a FormatAccessor.
 */
public class FormatWriter
{
	Vector formats = new Vector();

	public void add(FormatAccessor format)
	{
		formats.addElement(format);
	}

	/**
	* Add the formats of another writer after these.
	*/
	public void append(FormatWriter other)
	{
		formats.addAll(other.formats);
	}
} // class FormatWriter
