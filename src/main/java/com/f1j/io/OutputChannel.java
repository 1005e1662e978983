package com.f1j.io;

/**
 * Where a file writer sends its bytes. A seekable channel can go back to an earlier position to
 * write over bytes already written, as the workbook writer does to patch sheet offsets.
 */
public interface OutputChannel
{
	boolean isSeekable();

	/**
	* Return the number of bytes before the place the next write goes to.
	*/
	long position() throws Exception;

	/**
	* Move the place the next write goes to; only a seekable channel can.
	*/
	void seek(long pos) throws Exception;

	void write(byte[] b, int off, int len) throws Exception;
} // interface OutputChannel
