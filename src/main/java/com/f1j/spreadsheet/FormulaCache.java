package com.f1j.spreadsheet;

import com.seldelor.util.TokenCursor;

/**
 * Reads a reference given as text, as INDIRECT needs: an optional [book] and sheet (or
 * sheet:sheet) prefix ending in '!', then an A1 reference or a defined name. After a successful
 * parse, workbook and firstSheet/lastSheet hold what the prefix named (null when it named
 * none), and either namedRange holds the name, or range the reference and reference how it
 * was written.
 */
public class FormulaCache
{
	public BookImpl workbook;
	public SheetImpl firstSheet;
	public SheetImpl lastSheet;
	public NamedRange namedRange;
	public RefRange range = new RefRange();
	public CellRefChecker reference = new CellRefChecker();

	/**
	* Read the text at the cursor as seen from sheet, and move the cursor past it. standalone is
	* passed on to CellRefChecker.parse. Returns false, with the cursor unmoved, when the text
	* names no book, sheet, reference or name.
	*/
	public boolean parse(TokenCursor cursor, SheetImpl sheet, boolean standalone)
	{
		clear();
		int start = cursor.pos;
		BookImpl book = sheet.book;
		int bang = indexOf(cursor, '!');
		if (bang >= 0)
		{
			String prefix = new String(cursor.chars, cursor.pos, bang - cursor.pos);
			if (prefix.length() > 1 && prefix.charAt(0) == '\'' && prefix.charAt(prefix.length() - 1) == '\'')
				prefix = prefix.substring(1, prefix.length() - 1).replace("''", "'");
			if (prefix.startsWith("["))
			{
				int close = prefix.indexOf(']');
				if (close < 0 || (workbook = book.cache.findBook(prefix.substring(1, close))) == null)
					return fail(cursor, start);
				book = workbook;
				prefix = prefix.substring(close + 1);
			}
			if (prefix.length() > 0)
			{
				int colon = prefix.indexOf(':');
				SheetImpl first = book.findSheet(colon < 0 ? prefix : prefix.substring(0, colon));
				SheetImpl last = colon < 0 ? first : book.findSheet(prefix.substring(colon + 1));
				if (first == null || last == null)
					return fail(cursor, start);
				boolean swap = first.getSheetNumber() > last.getSheetNumber();
				firstSheet = swap ? last : first;
				lastSheet = swap ? first : last;
			}
			cursor.pos = bang + 1;
		}
		if (reference.parse(cursor, range, standalone))
			return true;
		int end = cursor.pos;
		while (end < cursor.limit && (Character.isLetterOrDigit(cursor.chars[end]) || cursor.chars[end] == '_'
			|| cursor.chars[end] == '.' || cursor.chars[end] == '\\'))
			end++;
		if (end > cursor.pos)
		{
			namedRange = book.findDefinedName(new String(cursor.chars, cursor.pos, end - cursor.pos),
				firstSheet != null ? firstSheet : book == sheet.book ? sheet : null);
			if (namedRange != null)
			{
				cursor.pos = end;
				return true;
			}
		}
		return fail(cursor, start);
	}

	private boolean fail(TokenCursor cursor, int start)
	{
		cursor.pos = start;
		clear();
		return false;
	}

	private static int indexOf(TokenCursor cursor, char c)
	{
		for (int i = cursor.pos; i < cursor.limit; i++)
		{
			if (cursor.chars[i] == c)
				return i;
		}
		return -1;
	}

	/**
	* Forget the books, sheets and name of the last parse.
	*/
	public void clear()
	{
		workbook = null;
		firstSheet = null;
		lastSheet = null;
		namedRange = null;
	}
} // class FormulaCache
