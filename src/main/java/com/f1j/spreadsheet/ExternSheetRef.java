package com.f1j.spreadsheet;

import com.seldelor.util.Obj;

/**
 * One EXTERNSHEET record of an older (BIFF5) file as read: its type (2 this sheet, 4 this book,
 * 58 the add-ins, otherwise a sheet named by bookName and sheetName), where it resolves to in the
 * engine (supBookIndex, sheetIndex), and the indexes of the external names that follow it.
 */
public class ExternSheetRef extends Obj
{
	public int type;
	public String bookName;
	public String sheetName;
	public int supBookIndex;
	public int sheetIndex;
	public short[] nameIndexes;
	public int nameCount;

	/**
	* Makes room for one more name index; the caller stores it at nameCount - 1.
	*/
	public void addName()
	{
		if (nameIndexes == null)
			nameIndexes = new short[4];
		else if (nameCount == nameIndexes.length)
			nameIndexes = java.util.Arrays.copyOf(nameIndexes, 2 * nameCount);
		nameCount++;
	}
} // class ExternSheetRef
