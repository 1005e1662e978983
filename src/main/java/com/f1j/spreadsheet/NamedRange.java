package com.f1j.spreadsheet;

import com.quavivan.calc.FormulaRef;
import com.seldelor.util.ObjBase;

/**
 * A defined name of a book: its text, its definition (formula, null when not defined yet) and
 * its scope (sheet, null for the whole book). The index is its position in the book's names.
 * <p>
 * For recalculation it keeps, like a formula cell, the value of its definition (value), the pass
 * in which that was last calculated (epoch) and the version at which it last changed (level,
 * 0xFFFF for none yet). While its definition is being calculated the name is invalid, so a name
 * that refers to itself gives an error instead of running on.
 */
public class NamedRange extends ObjBase
{
	public Formula formula;
	public SheetImpl sheet;
	public Object value;
	/**
	* What the name is: hidden from the user, a function or command (a macro, of functionGroup,
	* a procedure of a macro module), a name built in by the program, a name of a complex
	* formula, or one that only the book's own format keeps; keyboardShortcut runs a command.
	*/
	public boolean hidden, function, vbProcedure, macro, complex, builtIn, nativeOnly;
	public int functionGroup;
	public byte keyboardShortcut;
	private BookImpl book;
	private String name;
	private char epoch;
	private char level = '\uffff';
	private boolean calculating;

	NamedRange(BookImpl book, SheetImpl sheet, String name)
	{
		this.book = book;
		this.sheet = sheet;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public BookImpl getWorkbook()
	{
		return book;
	}

	public boolean isInvalid()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public char getEpoch()
	{
		return epoch;
	}

	public void setEpoch(char epoch)
	{
		this.epoch = epoch;
	}

	public char getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = (char) level;
	}

	/**
	* Whether the definition is an expression rather than a single reference or value, so that
	* it needs parentheses where an operator follows the name.
	*/
	public boolean requiresParens()
	{
		FormulaRef f = (FormulaRef) formula;
		return f != null && f.firstToken != null && f.firstToken.next != null;
	}

	/**
	* Return the name that this name's text means on a sheet: a name of that sheet when there is
	* one, otherwise the book's.
	*/
	public NamedRange resolve(SheetImpl sheet)
	{
		NamedRange found = book.findDefinedName(name, sheet);
		return found != null ? found : this;
	}
} // class NamedRange
