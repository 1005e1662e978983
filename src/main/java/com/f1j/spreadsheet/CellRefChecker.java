package com.f1j.spreadsheet;

import com.seldelor.util.TokenCursor;

/**
 * Reads an A1 reference: a cell (B3, $B$3), an area (A1:B3), whole columns (A:C) or whole rows
 * (2:5), in any case. After a successful parse the is... methods tell what was read: whether it
 * is an area and which parts are relative (written without '$').
 */
public class CellRefChecker
{
	private boolean area;
	private boolean firstRowRelative, firstColRelative, lastRowRelative, lastColRelative;

	// the part read last by readPart: -1 for a missing column or row
	private int partRow, partCol;
	private boolean partRowRelative, partColRelative;

	/**
	* Read a reference at the cursor into range and move the cursor past it. With standalone, the
	* reference must not run on into a longer word or a call (A1B, LOG10(). Returns false, with
	* the cursor unmoved, when there is no reference.
	*/
	public boolean parse(TokenCursor cursor, RefRange range, boolean standalone)
	{
		int start = cursor.pos;
		if (readPart(cursor))
		{
			int row1 = partRow, col1 = partCol;
			boolean rowRel1 = partRowRelative, colRel1 = partColRelative;
			int afterFirst = cursor.pos;
			boolean second = charAt(cursor, cursor.pos) == ':';
			if (second)
			{
				cursor.pos++;
				second = readPart(cursor) && (partRow < 0) == (row1 < 0) && (partCol < 0) == (col1 < 0);
			}
			if (!second)
			{
				// only a cell stands alone; a ':' that does not lead to a second cell is left
				cursor.pos = afterFirst;
				if (row1 < 0 || col1 < 0)
				{
					cursor.pos = start;
					return false;
				}
				partRow = row1;
				partCol = col1;
				partRowRelative = rowRel1;
				partColRelative = colRel1;
			}
			if (!standalone || !continuesWord(charAt(cursor, cursor.pos)))
			{
				area = second;
				firstRowRelative = rowRel1 && row1 >= 0;
				firstColRelative = colRel1 && col1 >= 0;
				lastRowRelative = partRowRelative && partRow >= 0;
				lastColRelative = partColRelative && partCol >= 0;
				range.set(row1 < 0 ? 0 : row1, col1 < 0 ? 0 : col1,
					partRow < 0 ? SheetNames.MAX_ROW : partRow, partCol < 0 ? SheetNames.MAX_COL : partCol);
				return true;
			}
		}
		cursor.pos = start;
		return false;
	}

	/**
	* Read [$]letters[$]digits, either of which may be missing but not both.
	*/
	private boolean readPart(TokenCursor cursor)
	{
		int start = cursor.pos;
		partColRelative = !skipDollar(cursor);
		int col = 0;
		int letters = 0;
		for (char c; isLetter(c = charAt(cursor, cursor.pos)); cursor.pos++, letters++)
		{
			col = col * 26 + (Character.toUpperCase(c) - 'A' + 1);
			if (col > SheetNames.MAX_COL + 1)
				break;
		}
		if (letters == 0)
		{
			// no column: a '$' read belongs to the row
			cursor.pos = start;
			partColRelative = false;
		}
		partRowRelative = !skipDollar(cursor);
		long row = 0;
		int digits = 0;
		for (char c; (c = charAt(cursor, cursor.pos)) >= '0' && c <= '9'; cursor.pos++, digits++)
		{
			row = row * 10 + (c - '0');
			if (row > SheetNames.MAX_ROW + 1L)
				break;
		}
		if (digits == 0 && !partRowRelative)
			return false;
		partCol = letters > 0 ? col - 1 : -1;
		partRow = digits > 0 ? (int) row - 1 : -1;
		return (letters > 0 || digits > 0) && partCol <= SheetNames.MAX_COL
			&& row <= SheetNames.MAX_ROW + 1L && (digits == 0 || row > 0);
	}

	private static boolean skipDollar(TokenCursor cursor)
	{
		if (charAt(cursor, cursor.pos) != '$')
			return false;
		cursor.pos++;
		return true;
	}

	private static char charAt(TokenCursor cursor, int pos)
	{
		return pos < cursor.limit ? cursor.chars[pos] : '\0';
	}

	private static boolean isLetter(char c)
	{
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	private static boolean continuesWord(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\' || c == '?' || c == '(';
	}

	public boolean isArea()
	{
		return area;
	}

	public boolean isFirstRowRelative()
	{
		return firstRowRelative;
	}

	public boolean isFirstColRelative()
	{
		return firstColRelative;
	}

	public boolean isLastRowRelative()
	{
		return lastRowRelative;
	}

	public boolean isLastColRelative()
	{
		return lastColRelative;
	}
} // class CellRefChecker
