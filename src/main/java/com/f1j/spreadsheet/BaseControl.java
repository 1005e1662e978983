package com.f1j.spreadsheet;

import com.f1j.ui.RadioComponent;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;

/**
 * A form control on a sheet, such as an option button: a label and a checked state. Its record
 * holds after the object header 44 bytes of control data, a sub-record (a kind and a length, then
 * that many bytes), two fields (a length, then that many bytes), the label and the state.
 */
public abstract class BaseControl extends BaseObject
{
	String label = "";
	boolean selected;

	public BaseControl(SheetImpl sheet)
	{
		super(sheet);
	}

	public boolean isChecked()
	{
		return selected;
	}

	public String getText()
	{
		return label;
	}

	public void setSelected(boolean selected) throws F1Exception
	{
		beginUpdate();
		try
		{
			this.selected = selected;
			for (ObjectLink link = links; link != null; link = link.nextLink)
			{
				if (link.component instanceof RadioComponent)
					((RadioComponent) link.component).setSelected(selected);
			}
			update(true);
		}
		finally
		{
			endUpdate();
		}
	}

	/**
	* A press on the control selects it.
	*/
	boolean dispatchPress(ViewContext view, int x, int y)
	{
		try
		{
			setSelected(true);
		}
		catch (F1Exception e)
		{
			return false;
		}
		return true;
	}

	void copyFrom(GRObject object, CopyInfo info) throws F1Exception
	{
		super.copyFrom(object, info);
		label = ((BaseControl) object).label;
		selected = ((BaseControl) object).selected;
	}

	/**
	* Whether the record is of the older form, which holds no control data: only the header, the
	* label and the state.
	*/
	boolean isLegacy(RecordReader reader)
	{
		return reader.limit - reader.offset < HEADER_SIZE + 44 + 4 + 2 + 2 + 2 + 2;
	}

	int readLegacy(RecordReader reader) throws Exception
	{
		int result = super.readRecord(reader);
		label = readLabel(reader);
		selected = reader.readUShort() != 0;
		return result;
	}

	void skipHeader(RecordReader reader) throws Exception
	{
		reader.skip(2);
		reader.skip(reader.readUShort());
	}

	void skipField(RecordReader reader) throws Exception
	{
		reader.skip(reader.readUShort());
	}

	/**
	* Read a label: its length, then a string of that many characters.
	*/
	String readLabel(RecordReader reader) throws Exception
	{
		int length = reader.readUShort();
		return length == 0 ? "" : reader.readString(length);
	}

	protected boolean writeRecord(RecordWriter writer) throws Exception
	{
		super.writeRecord(writer);
		writer.writeZeros(44);
		writer.writeShort((short) 0);
		writer.writeShort((short) 0);
		writer.writeShort((short) 0);
		writer.writeShort((short) 0);
		int length = writer.stringBytes(label, writer.maxLength);
		writer.writeShort((short) length);
		if (length > 0)
			writer.writeStringChars();
		writer.writeShort((short) (selected ? 1 : 0));
		return length == label.length();
	}
} // class BaseControl
