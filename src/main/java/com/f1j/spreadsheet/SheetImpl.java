package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.LockableBase;
import com.seldelor.util.NumberValue;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

/**
 * A worksheet of a book. Its cells are kept by row: rows[row] holds the cells of a row (null for
 * an empty row), and count is the number of rows in use. textAsZero makes functions count texts
 * and logicals in references as values; compatibilityMode asks them for the older behaviour of
 * a few functions. listener, when set, is told of new formula values (see BookImpl.notifyChanges).
 */
public class SheetImpl extends LockableBase implements Sheet
{
	/** Default column width, 8.43 characters in 1/256 of a character. */
	private static final int DEFAULT_COL_WIDTH = 2158;
	/** Default row height in twips (12.75 points). */
	private static final int DEFAULT_ROW_HEIGHT = 255;

	/** 0 shown, 1 hidden, 2 hidden so that only a program shows it again. */
	public int hiddenState;
	/** Where the file writer put the sheet's directory record and the sheet itself. */
	public int boundSheetPosition, streamPosition;
	public PrintSettings printSettings = new PrintSettings();
	/** The heights of the rows and the widths of the columns. */
	public SpanList rowInfo;
	public SpanList colInfo;
	/** Cells are protected, and with a password whose hash is passwordHash (0 for none). */
	public boolean protectContents;
	public short passwordHash;
	/** The formats of the corner and of the row and column headings. */
	public CellAttributes topLeftFormat, rowHeadingFormat, colHeadingFormat;
	/** Texts of the corner and of row and column headings (TextBuffer, null for the default). */
	public TextBuffer topLeftText;
	public LockableBase rowTexts = new LockableBase();
	public LockableBase colTexts = new LockableBase();
	/** The merged blocks of cells (RefRange). */
	public LockableBase mergedRanges = new LockableBase();
	/** The heights of the column headings and the width of the row headings in twips; 0 sizes them to fit. */
	private int headerHeight, headerWidth;

	public BookImpl book;
	public SheetRow[] rows = new SheetRow[16];
	public boolean textAsZero;
	public boolean compatibilityMode;
	public CellListener listener;
	private String name;
	/** The drawing objects of the sheet. */
	public ObjectTable objectTable = new ObjectTable();
	private ConditionalFormatGroup[] conditionalFormats = new ConditionalFormatGroup[0];
	private DataRangeCollectionImpl dataRanges;
	private DisplaySettings displaySettings;

	SheetImpl(BookImpl book, String name)
	{
		this.book = book;
		this.name = name;
		CellAttributes format = book.getDefaultFormat();
		rowInfo = new SpanList(DEFAULT_ROW_HEIGHT, 1073741823, true, format);
		colInfo = new SpanList(DEFAULT_COL_WIDTH, 32767, false, format);
		topLeftFormat = rowHeadingFormat = colHeadingFormat = format;
	}

	public BookImpl getBook()
	{
		return book;
	}

	public String getName()
	{
		return name;
	}

	/**
	* Return the display settings of the sheet, made on first use.
	*/
	public DisplaySettings getDisplaySettings()
	{
		if (displaySettings == null)
			displaySettings = new DisplaySettings();
		return displaySettings;
	}

	/**
	* Return the kind of sheet: 0 for a worksheet, whose objects are anchored to cells; 1 for a
	* sheet whose objects are placed in twips.
	*/
	public int getSheetType()
	{
		return 0;
	}

	/**
	* Whether the sheet is a chart sheet (sheet type 1), which formulas may not refer to.
	*/
	public boolean isChartSheet()
	{
		return getSheetType() == 1;
	}

	public int getSheetNumber()
	{
		for (int i = 0; i < book.sheets.length; i++)
		{
			if (book.sheets[i] == this)
				return i;
		}
		return -1;
	}

	/**
	* Return the cell at row and col (from 0), null when it is empty.
	*/
	public SheetCell getCell(int row, int col)
	{
		SheetRow r = row < count ? rows[row] : null;
		return r != null && col < r.cellCount ? r.cells[col] : null;
	}

	/**
	* Copy the value of a cell into value; an empty cell gives type 0.
	*/
	public void getCellValue(int row, int col, NumericValue value)
	{
		SheetCell cell = getCell(row, col);
		if (cell != null)
			value.assignFrom(cell);
		else
			value.type = 0;
	}

	/**
	* Return the number of a cell: the value of a number or a logical, else 0. With convertText a
	* text that reads as a number gives that number.
	*/
	public double getCellNumber(int row, int col, boolean convertText)
	{
		SheetCell cell = getCell(row, col);
		if (cell == null)
			return 0;
		if (cell.type == 1 || cell.type == 3)
			return cell.value;
		if (convertText && cell.type == 2)
		{
			try
			{
				return Double.parseDouble(cell.getStringValue().trim());
			}
			catch (NumberFormatException e)
			{
				// not a number
			}
		}
		return 0;
	}

	/**
	* Return the value of a cell as text: numbers in general form, logicals as TRUE or FALSE,
	* errors by their names, and "" for an empty cell.
	*/
	public String getText(int row, int col)
	{
		SheetCell cell = getCell(row, col);
		return cell != null ? cell.getStringValue() : "";
	}

	/**
	* Put a text in a cell as it is; null or "" empties the cell.
	*/
	public void setText(int row, int col, String text)
	{
		if (text == null || text.length() == 0)
		{
			putValue(row, col, null);
			return;
		}
		SheetCell cell = newCell(row, col);
		cell.setText(text);
		putValue(row, col, cell);
	}

	public void setNumber(int row, int col, double number)
	{
		SheetCell cell = newCell(row, col);
		cell.setNumber(number);
		putValue(row, col, cell);
	}

	/**
	* Enter a cell as it is typed: "=" and a formula gives a formula cell, a number (in the
	* book's locale), TRUE or FALSE, or an error such as #N/A gives that value, and anything else
	* a text; "" empties the cell. A formula that does not parse throws F1Exception and leaves
	* the cell as it was.
	*/
	public void setEntry(int row, int col, String entry) throws F1Exception
	{
		if (entry.length() > 1 && entry.charAt(0) == '=')
		{
			setFormula(row, col, entry.substring(1));
			return;
		}
		if (entry.length() == 0)
		{
			setText(row, col, entry);
			return;
		}
		NumberValue parsed = new NumberValue();
		Group group = book.getGroup();
		TokenCursor cursor = group.allocateFromString(entry);
		try
		{
			if (cursor.matchNumber(book.getLocale().m_ctThousandsSeparator.weight, book.getLocale().m_ctDecimalSeparator.weight))
				parsed.setNumber(cursor.number);
			else if (entry.equalsIgnoreCase("TRUE") || entry.equalsIgnoreCase("FALSE"))
			{
				parsed.type = 3;
				parsed.value = entry.equalsIgnoreCase("TRUE") ? 1 : 0;
				cursor.pos = cursor.limit;
			}
			else
				parsed.parseErrorLiteral(cursor);
			cursor.skipSpaces();
			if (parsed.type == 0 || cursor.pos < cursor.limit)
			{
				setText(row, col, entry);
				return;
			}
		}
		finally
		{
			group.release(cursor);
		}
		SheetCell cell = newCell(row, col);
		cell.assignFrom(parsed);
		putValue(row, col, cell);
	}

	/**
	* Put a formula (text without the leading "=") in a cell. It is parsed through the book's
	* calc engine, which also makes the formula cell; that cell has no level yet, so the next
	* recalculation calculates it.
	*/
	void setFormula(int row, int col, String text) throws F1Exception
	{
		SheetCell old = getCell(row, col);
		CellAttributes format = old != null ? old.format : book.getDefaultFormat();
		com.f1j.ss.CalcEngine engine = book.getCalcEngine();
		// 0x1: a name the book does not hold yet is made, undefined, so the formula shows #NAME?
		Formula formula = engine.parse(text, book, this, row, col, 0x3, book.getLocale());
		if (formula == null)
			throw new F1Exception((short) 4);
		putCell(row, col, engine.getFormulaCell(this, format, row, col, formula));
		book.cellsChanged();
	}

	/**
	* Return a new value cell for a position, with the format of the cell it replaces.
	*/
	private SheetCell newCell(int row, int col)
	{
		SheetCell old = getCell(row, col);
		return new SheetCell(this, old != null ? old.format : book.getDefaultFormat());
	}

	/**
	* Store a value cell (null empties the position) and record the change for recalculation:
	* the cell gets the new version as its level, and an emptied position raises the level of
	* empty cells.
	*/
	private void putValue(int row, int col, SheetCell cell)
	{
		SheetCell old = getCell(row, col);
		if (old == null && cell == null)
			return;
		if (book.notifyChanges && listener != null)
			listener.valueChanged(book.getGroup(), cell);
		putCell(row, col, cell);
		char level = book.cellsChanged();
		if (cell != null)
			cell.level = level;
		else
			book.relatedBooks.baseLevel = level;
	}

	void putCell(int row, int col, SheetCell cell)
	{
		if (row >= rows.length)
			rows = java.util.Arrays.copyOf(rows, Math.max(row + 1, 2 * rows.length));
		SheetRow r = rows[row];
		if (r == null)
		{
			if (cell == null)
				return;
			rows[row] = r = new SheetRow();
		}
		r.setCell(col, cell);
		if (r.cellCount == 0)
			rows[row] = null;
		if (row >= count)
			count = row + 1;
		while (count > 0 && rows[count - 1] == null)
			count--;
	}

	/**
	* Return the width of a column in 1/256 of a character.
	*/
	public int getColWidth(int col)
	{
		return colInfo.get(col).size;
	}

	/**
	* Return the height of a row in twips; row -1 gives the default height.
	*/
	public int getRowHeight(int row)
	{
		return row >= 0 ? rowInfo.get(row).size : rowInfo.getDefaultSize();
	}

	/**
	* Set the height of a row in twips (0 hides it); row -1 sets the default height.
	*/
	public void setRowHeight(int row, int twips)
	{
		if (row < 0)
			rowInfo.setDefaultSize(twips);
		else
			rowInfo.setSize(row, row, twips);
	}

	public boolean isPasswordProtected()
	{
		return passwordHash != 0;
	}

	/**
	* Set bounds to the block from the first to the last row and column that hold cells; its
	* first row is -1 when the sheet holds none.
	*/
	public void getUsedRange(RefRange bounds)
	{
		bounds.set(-1, -1, -1, -1);
		for (int r = 0; r < count; r++)
		{
			SheetRow row = rows[r];
			int first = row != null ? row.getFirstIndex() : -1;
			if (first != -1)
			{
				if (bounds.firstRow == -1)
					bounds.set(r, first, r, row.cellCount - 1);
				bounds.firstCol = Math.min(bounds.firstCol, first);
				bounds.lastCol = Math.max(bounds.lastCol, row.cellCount - 1);
				bounds.lastRow = r;
			}
		}
	}

	/**
	* Whether a cell of the sheet has this format.
	*/
	public boolean hasFormat(CellAttributes format)
	{
		for (int r = 0; r < count; r++)
		{
			for (int c = 0; rows[r] != null && c < rows[r].cellCount; c++)
			{
				if (rows[r].cells[c] != null && rows[r].cells[c].format == format)
					return true;
			}
		}
		return false;
	}

	public int getHeaderHeight()
	{
		return headerHeight;
	}

	public int getHeaderWidth()
	{
		return headerWidth;
	}

	public String getTopLeftText()
	{
		return topLeftText != null ? topLeftText.toString() : null;
	}

	public String getRowText(int row)
	{
		Object text = rowTexts.get(row);
		return text != null ? text.toString() : null;
	}

	public String getColText(int col)
	{
		Object text = colTexts.get(col);
		return text != null ? text.toString() : null;
	}

	public int getMergedRangeCount()
	{
		return mergedRanges.count;
	}

	public RefRange getMergedRange(int index)
	{
		return (RefRange) mergedRanges.items[index];
	}

	public int getConditionalFormatGroupCount()
	{
		return conditionalFormats.length;
	}

	public ConditionalFormatGroup getConditionalFormatGroup(int index)
	{
		return conditionalFormats[index];
	}

	/**
	* Return the sheet's data ranges, made on first use.
	*/
	public DataRangeCollection getDataRangeCollection()
	{
		if (dataRanges == null)
			dataRanges = new DataRangeCollectionImpl(this);
		return dataRanges;
	}

	public GRObjectIterator getObjectIterator()
	{
		return new GRObjectIterator(objectTable.first);
	}

	public GRObject getFirstGRObject()
	{
		return objectTable.first;
	}

	/**
	* Make a new object of a kind for this sheet, not yet in its object table: 0 a group, 5 a
	* chart, 6 a text box, 12 an option button. An unknown kind is refused with F1Exception(2).
	*/
	public GRObject createObject(short type) throws F1Exception
	{
		switch (type)
		{
		case 0:
			return new RadioGroup(this);
		case 5:
			return new GRChart(this);
		case 6:
			return new FormattedTextObject(this);
		case 12:
			return new RadioButton(this);
		default:
			throw new F1Exception((short) 2);
		}
	}

	/**
	* Make an object of a kind and add it to the sheet at a place in columns and rows (see
	* GRObject.getPos).
	*/
	public GRObject addGRObject(short type, double x1, double y1, double x2, double y2) throws F1Exception
	{
		GRObject object = createObject(type);
		object.setPos(x1, y1, x2, y2);
		objectTable.add(object);
		return object;
	}

	/**
	* Take an object off the sheet.
	*/
	public void removeGRObject(GRObject object)
	{
		objectTable.unregister(object);
		refresh();
	}

	/**
	* The objects of the sheet changed: the book is modified.
	*/
	public void refresh()
	{
		book.setModified(true);
	}
} // class SheetImpl
