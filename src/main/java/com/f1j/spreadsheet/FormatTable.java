package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;
import com.seldelor.util.Obj;
import com.seldelor.util.ObjBase;

/**
 * A table of the book that a file refers to by index: fonts, number formats or cell formats.
 */
public class FormatTable extends LockableBase
{
	/** The built-in entries at the start, which keep their places. */
	private int builtIn;

	FormatTable(int builtIn)
	{
		this.builtIn = builtIn;
	}

	/**
	* Return the font of this table (the book's font table) equal to font, adding a copy of font
	* when there is none, so the caller may go on changing font.
	*/
	public FontSpec resolve(FontSpec font)
	{
		for (int i = 0; i < count; i++)
		{
			if (font.compare(items[i]) == 0)
				return (FontSpec) items[i];
		}
		FontSpec copy = (FontSpec) font.clone(null);
		add(copy);
		return copy;
	}

	/**
	* Return the format of this table (the formats of the book's charts) equal to format, adding
	* format when there is none.
	*/
	public Format resolve(Format format)
	{
		for (int i = 0; i < count; i++)
		{
			if (items[i].equals(format))
				return (Format) items[i];
		}
		add((Obj) format);
		return format;
	}

	/**
	* Drop the entries after the built-in ones that equal an earlier entry, and give every entry,
	* the dropped ones too, the index of the entry that stays.
	*/
	public void compact()
	{
		int kept = 0;
		for (int i = 0; i < count; i++)
		{
			ObjBase item = (ObjBase) items[i];
			int same = 0;
			while (i >= builtIn && same < kept && !items[same].equals(item))
				same++;
			if (i < builtIn || same == kept)
			{
				same = kept;
				items[kept++] = item;
			}
			item.setIndex(same);
		}
		resize(kept, true);
	}
} // class FormatTable
