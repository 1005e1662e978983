package com.f1j.spreadsheet;

import com.f1j.math.MathUtil;
import com.f1j.paint.TextRuns;
import com.seldelor.util.NumericValue;

/**
 * A cell that holds a value: a number, a text, a logical or an error (type and value as in
 * NumericValue). Formula cells are a subclass that also holds the formula.
 * <p>
 * Recalculation bookkeeping: flags bits 0-1 pick the recalculation list of a formula cell, bits
 * 0x3000 equal to 0x2000 mark a formula cell, 0x4000 a value changed in the current pass, and
 * every bit from 0x8000 up a cell being evaluated. epoch is the pass in which the cell was last
 * calculated; a value cell keeps 0xFFFF, so it never needs calculating. level is the version at
 * which the value last changed, which dependent formulas compare with their own; 0xFFFF means
 * none yet.
 */
public class SheetCell extends NumericValue
{
	public SheetImpl sheet;
	public CellAttributes format;
	public short flags;
	public char epoch = '\uffff';
	public char level;

	public SheetCell(SheetImpl sheet, CellAttributes format)
	{
		this.sheet = sheet;
		this.format = format;
	}

	/**
	* Return the font runs of a text, kept with the text that the file writer writes; null when it
	* is all in the cell's font.
	*/
	public TextRuns getRuns()
	{
		return text != null ? text.runs : null;
	}

	/**
	* Set the font runs of the cell's text; a formula's text is its result, which takes none.
	*/
	public void setRuns(TextRuns runs)
	{
		if (text != null && getFormula() == null)
			text.runs = runs;
	}

	/**
	* Return the formula of this cell, null for a value cell.
	*/
	public Formula getFormula()
	{
		return null;
	}

	/**
	* Put the number of this cell in the 30-bit form of the binary workbook format into out[0]:
	* bit 1 marks an integer (else the high 30 bits of the double), bit 0 a value divided by
	* 100. Return false when the cell holds no number or the number has no such form.
	*/
	public boolean toRk(int[] out)
	{
		if (type != 1)
			return false;
		for (int scaled = 0; scaled < 2; scaled++)
		{
			double d = scaled == 0 ? value : value * 100;
			long bits = Double.doubleToLongBits(d);
			if ((bits & 0x3FFFFFFFFL) == 0 && (scaled == 0 || Double.doubleToLongBits(Double.longBitsToDouble(bits) / 100) == Double.doubleToLongBits(value)))
			{
				out[0] = (int) (bits >>> 32) | scaled;
				return true;
			}
			if (d == Math.rint(d) && d >= -0x20000000 && d < 0x20000000 && (scaled == 0 || (long) d / 100.0 == value))
			{
				out[0] = ((int) d << 2) | 2 | scaled;
				return true;
			}
		}
		return false;
	}

	/**
	* Write the 8-byte value of a formula cell of the binary workbook format into rec at pos: a
	* number as it is; otherwise byte 0 is 0 for a text (which follows in a record of its own), 1
	* for a logical and 2 for an error (its value in byte 2), 3 for an empty text, and bytes 6-7
	* are 0xFFFF.
	*/
	public void writeValue(byte[] rec, int pos)
	{
		if (type == 1)
		{
			MathUtil.putDouble(value, rec, pos);
			return;
		}
		java.util.Arrays.fill(rec, pos, pos + 8, (byte) 0);
		rec[pos] = (byte) (type == 3 ? 1 : type == 4 ? 2 : type == 2 ? 0 : 3);
		if (type == 3)
			rec[pos + 2] = (byte) value;
		else if (type == 4)
			rec[pos + 2] = (byte) toErrorByte(errorCode());
		rec[pos + 6] = rec[pos + 7] = (byte) 0xFF;
	}

	/**
	* Whether a subtotal leaves this cell out. Only formula cells that themselves hold a subtotal
	* are left out, so a value cell never is.
	*/
	public boolean isExcluded()
	{
		return false;
	}
} // class SheetCell
