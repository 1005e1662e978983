package com.f1j.spreadsheet;

/**
 * The base of a chart object on a sheet: its name, and its record in a file. The record is the
 * object's header, then either its stream part (tag 8: flags, the name, a record end and the
 * stream) or its own part (tag 2: the line and fill), then its data; fields go through a
 * ChartRecord, so that reading runs the same steps as writing.
 */
public abstract class GRObjectBase extends BaseObject
{
	private String name = "";

	public GRObjectBase(SheetImpl sheet)
	{
		super(sheet);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	* An edit of a cell while the object is selected in a view; the base takes none.
	* @return whether the edit was taken
	*/
	boolean onEdit(ViewContext vc, int row, int col)
	{
		return false;
	}

	/**
	* A copy or cut of a range of cells while the object is selected; the base takes none.
	* @return whether the copy was taken
	*/
	boolean handleCopy(ViewContext vc, int row1, int col1, int row2, int col2, boolean range, com.f1j.mvc.ViewAction action)
	{
		return false;
	}

	/**
	* A range of cells given to the object; the base takes none.
	* @return whether the range was taken
	*/
	boolean handleRange(int row1, int col1, int row2, int col2, boolean range)
	{
		return false;
	}

	/**
	* Write the object record, which writeChartData begins.
	*/
	protected boolean writeRecord(RecordWriter writer) throws Exception
	{
		writeChartData(new ChartRecord(writer));
		return true;
	}

	/**
	* Read the object record that writeRecord wrote.
	*/
	int readRecord(RecordReader reader) throws Exception
	{
		int result = super.readRecord(reader);
		ChartRecord in = new ChartRecord(reader, (short) (reader.biff8 ? 11 : 4));
		int tag = in.transferShort(0);
		if (tag == 8)
		{
			in.writeFlags(0);
			readObjectData(in);
			in.endRecord();
			writeChartStream(in);
			if (!in.hasData)
				tag = in.transferShort(0);
		}
		if (tag == 2)
		{
			in.writeTag(0);
			writeObjectData(in);
		}
		readChartData(in);
		return result;
	}

	/**
	* Begin the object record with its header; return the bytes of the record so far.
	*/
	int writeChartData(ChartOutput out) throws Exception
	{
		RecordWriter writer = ((ChartRecord) out).writer;
		super.writeRecord(writer);
		return writer.recordPos;
	}

	/**
	* Whether the stream part can be written; the base has nothing that stops it.
	*/
	protected boolean readChart(ChartInput in) throws Exception
	{
		return true;
	}

	/**
	* Write or read the object's name.
	*/
	void readObjectData(ChartInput in) throws Exception
	{
		name = ((ChartRecord) in).transferString(name);
	}

	/**
	* Write or read the object's line and fill.
	*/
	void writeObjectData(ChartOutput out) throws Exception
	{
		ChartRecord record = (ChartRecord) out;
		getPen().setMode(record.transferShort(getPen().getMode()));
		getPen().setRow(record.transferShort(getPen().getRow()));
		getPen().setCol(record.transferShort(getPen().getCol()));
		getBrush().setKind(record.transferShort(getBrush().getKind()));
		getBrush().setRow(record.transferShort(getBrush().getRow()));
	}

	/**
	* Read the stream part; a kind with one overrides it.
	*/
	void writeChartStream(ChartInput in) throws Exception
	{
	}

	/**
	* Read the data; a kind with data overrides it.
	*/
	void readChartData(ChartOutput out) throws Exception
	{
	}
} // class GRObjectBase
