package com.f1j.spreadsheet;

/**
 * The records of a chart object in a file, over a record writer or a record reader: every field
 * goes through transfer methods, which write it when writing and read it when reading, so one
 * piece of code serves both. recordType is the type of the file (4 BIFF5, 11 BIFF8, 13 the
 * book's extended format).
 */
public class ChartRecord extends ChartOutput implements ChartInput
{
	public short recordType;
	RecordWriter writer;
	RecordReader reader;

	ChartRecord(RecordWriter writer)
	{
		this.writer = writer;
		this.recordType = writer.fileType;
	}

	ChartRecord(RecordReader reader, short fileType)
	{
		this.reader = reader;
		this.recordType = fileType;
	}

	boolean isReading()
	{
		return reader != null;
	}

	public void writeTag(int tag) throws Exception
	{
		transferShort(tag);
	}

	public void writeFlags(int flags) throws Exception
	{
		transferInt(flags);
	}

	public void endRecord() throws Exception
	{
		if (isReading())
			reader.nextRecord();
		else
		{
			writer.flushRecord();
			writer.beginRecord((short) 60);
		}
	}

	/**
	* Write a 16-bit value, or read one and return it.
	*/
	int transferShort(int value) throws Exception
	{
		if (isReading())
			return reader.readUShort();
		writer.writeShort((short) value);
		return value;
	}

	int transferInt(int value) throws Exception
	{
		if (isReading())
			return reader.readInt();
		writer.writeInt(value);
		return value;
	}

	/**
	* Write a text or null (a length of -1 marks null), or read one and return it.
	*/
	String transferString(String text) throws Exception
	{
		if (isReading())
		{
			int length = (short) reader.readUShort();
			return length < 0 ? null : reader.readString(length);
		}
		if (text == null)
		{
			writer.writeShort((short) -1);
			return null;
		}
		writer.writeShort((short) writer.stringBytes(text));
		writer.writeStringChars();
		return text;
	}
} // class ChartRecord
