package com.seldelor.util;

/**
 * An error raised by the engine, identified by a numeric code.
 */
public class F1Exception extends Exception
{
	private short error;

	public F1Exception(short error)
	{
		super("error " + error);
		this.error = error;
	}

	/**
	* Return the code of this error.
	*/
	public short getError()
	{
		return error;
	}
} // class F1Exception
