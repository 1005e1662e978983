package com.f1j.spreadsheet;

/**
 * The record stream of a chart as its stream part sees it: tags, flags and record ends, written
 * or read the same way.
 */
public interface ChartInput
{
	void writeTag(int tag) throws Exception;

	void writeFlags(int flags) throws Exception;

	/**
	* End the record; what follows goes in a continuation record.
	*/
	void endRecord() throws Exception;
} // interface ChartInput
