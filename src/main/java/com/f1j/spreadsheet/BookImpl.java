package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.f1j.ss.CalcEngine;
import com.quavivan.calc.FormulaRef;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.Mapper;
import com.seldelor.util.ObjBase;
import com.seldelor.util.ObjVector;
import com.seldelor.util.ValueFormat;

/**
 * A workbook: its sheets, defined names and book formulas, and the recalculation state its calc
 * engine keeps in relatedBooks. A book is made with new BookImpl(group) and set up by initBook,
 * which joins it to the Group's cache of open books and to the Group's calc engine.
 * <p>
 * Recalculation settings: iterate lets circular references be calculated by iteration, at most
 * maxIterations times or until no value moves by more than maxChange; notifyChanges has the
 * sheets' listeners told of each new formula value; needsFullRecalc has the next recalculation
 * treat every cell as changed.
 */
public class BookImpl extends ObjBase implements Book
{
	/** Context of the copies the calc engine makes within one book. */
	public static Sheet2 formulaContext = new Sheet2(null, null);

	public SheetImpl[] sheets = new SheetImpl[0];
	public BookGroup relatedBooks;
	public boolean closed;
	public boolean needsFullRecalc;
	public boolean iterate;
	public boolean notifyChanges;
	public double maxChange = 0.001;
	public int maxIterations = 100;
	Cache cache;
	private Group group;
	private CalcEngine engine;
	private String name = "";
	private ObjVector names = new ObjVector();
	private BookFormula[] bookFormulas = new BookFormula[0];
	private CellAttributes defaultFormat;
	private Palette palette = new Palette();
	private boolean loaded;
	private boolean modified;
	private boolean autoRecalc = true;
	private boolean calculating;
	private DataSourceCollectionImpl dataSources;

	public BookImpl(Group group)
	{
		this.group = group;
	}

	/**
	* Make this a new book with one empty sheet, joined to the Group's cache and calc engine. Both
	* are loaded once per Group through Mapper: the cache by entry 2, the engine by entry 12 when
	* that loads, else by entry 13. The first book of a Group sets the engine up.
	*/
	public void initBook()
	{
		if (engine == null)
		{
			cache = (Cache) group.loadInstance(Mapper.m_strMap[2]);
			try
			{
				engine = (CalcEngine) group.loadInstance(Mapper.m_strMap[12]);
			}
			catch (Error e)
			{
				engine = (CalcEngine) group.loadInstance(Mapper.m_strMap[13]);
			}
			if (cache.count == 0)
				engine.init(cache, group);
			cache.add(this);
			name = "Book" + cache.count;
		}
		sheets = new SheetImpl[] { new SheetImpl(this, "Sheet1") };
		names.clear();
		bookFormulas = new BookFormula[0];
		defaultFormat = new CellAttributes(new FontSpec("Arial", 200, false, false), new ValueFormat(1, false));
		closed = false;
		relatedBooks = engine.getRelatedBooks(this);
		engine.invalidateSupBooks();
		loaded = true;
		modified = false;
	}

	public Group getGroup()
	{
		return group;
	}

	/**
	* Take the lock of the book's Group (re-entrant for the thread that holds it).
	*/
	public void getLock()
	{
		group.getLock();
	}

	public void releaseLock()
	{
		group.unlock();
	}

	/**
	* Return the book's data sources, made on first use.
	*/
	public DataSourceCollection getDataSourceCollection()
	{
		if (dataSources == null)
			dataSources = new DataSourceCollectionImpl(this);
		return dataSources;
	}

	public CalcEngine getCalcEngine()
	{
		return engine;
	}

	/**
	* Return the locale that entries and formulas of this book are read and shown in.
	*/
	public BasicLocaleInfo getLocale()
	{
		return group.getBasicLocaleInfo();
	}

	public String getName()
	{
		return name;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public boolean isAutoRecalc()
	{
		return autoRecalc;
	}

	public boolean isColWidthInTwips()
	{
		return false;
	}

	public CellAttributes getDefaultFormat()
	{
		return defaultFormat;
	}

	public Palette getPalette()
	{
		return palette;
	}

	/**
	* Return the format of a block of cells (sheets s1 to s2, rows r1 to r2, columns c1 to c2)
	* with the attributes of all its cells merged: a property is defined where they all agree.
	* Empty cells have the book's default format.
	*/
	public CellFormat getCellFormat(int s1, int r1, int c1, int s2, int r2, int c2)
	{
		CellFormat format = new CellFormat(this);
		format.init();
		long cells = 0;
		for (int s = s1; s <= s2; s++)
		{
			SheetImpl sheet = sheets[s];
			for (int r = r1; r <= Math.min(r2, sheet.count - 1); r++)
			{
				SheetRow row = sheet.rows[r];
				for (int c = c1; row != null && c <= Math.min(c2, row.cellCount - 1); c++)
				{
					if (row.cells[c] != null)
					{
						merge(format, row.cells[c].format);
						cells++;
					}
				}
			}
		}
		if (cells < (s2 - s1 + 1L) * (r2 - r1 + 1L) * (c2 - c1 + 1L))
			merge(format, defaultFormat);
		return format;
	}

	private static void merge(CellFormat format, CellAttributes attributes)
	{
		format.applyFont(attributes.font);
		format.applyValueFormat(attributes.numberFormat);
		format.setAlignments(attributes.hAlign, attributes.vAlign, (short) 0, attributes.wrapText, (short) 0);
	}

	public int getSheetCount()
	{
		return sheets.length;
	}

	public Sheet getSheet(int index)
	{
		return sheets[index];
	}

	/**
	* Insert n empty sheets before sheet at, each named SheetN with the first number no sheet
	* has.
	*/
	public void insertSheets(int at, int n)
	{
		SheetImpl[] grown = new SheetImpl[sheets.length + n];
		System.arraycopy(sheets, 0, grown, 0, at);
		System.arraycopy(sheets, at, grown, at + n, sheets.length - at);
		sheets = grown;
		int number = 1;
		for (int i = at; i < at + n; i++)
		{
			while (findSheet("Sheet" + number) != null)
				number++;
			sheets[i] = new SheetImpl(this, "Sheet" + number);
		}
		relatedBooks.structureChanged = true;
		engine.invalidateSupBooks();
		engine.invalidateOrder(this);
	}

	/**
	* Return the sheet of this name, in any case, or null.
	*/
	public SheetImpl findSheet(String sheetName)
	{
		for (int i = 0; i < sheets.length; i++)
		{
			if (sheets[i] != null && sheets[i].getName().equalsIgnoreCase(sheetName))
				return sheets[i];
		}
		return null;
	}

	/**
	* Record that cells changed, for the next recalculation, and return the version the changed
	* cells take as their level. The recalculation lists are rebuilt then, since the dirty cells
	* are found by comparing those levels with the version of the last recalculation.
	*/
	char cellsChanged()
	{
		modified = true;
		engine.invalidateOrder(this);
		return (char) relatedBooks.version;
	}

	/**
	* Recalculate this book now when something changed since its last recalculation. Nothing
	* happens when called during a recalculation.
	*/
	public void checkRecalc()
	{
		if (!calculating)
		{
			try
			{
				engine.checkRecalc(this, false, false);
			}
			catch (InterruptedException e)
			{
				// not interruptible: never thrown
			}
		}
	}

	public void beginRecalc()
	{
		calculating = true;
	}

	/**
	* @param interrupted whether the recalculation stopped before it was complete
	*/
	public void endRecalc(boolean interrupted)
	{
		calculating = false;
	}

	public int getDefinedNameCount()
	{
		return names.count;
	}

	public NamedRange getDefinedName(int index)
	{
		return (NamedRange) names.items[index];
	}

	/**
	* Return the defined name of this text (in any case) that applies on a sheet: the sheet's own
	* name when there is one, otherwise the book's. With sheet null only book names are found.
	*/
	public NamedRange findDefinedName(String name, SheetImpl sheet)
	{
		NamedRange bookName = null;
		for (int i = 0; i < names.count; i++)
		{
			NamedRange n = getDefinedName(i);
			if (n.getName().equalsIgnoreCase(name))
			{
				if (n.sheet == null)
					bookName = n;
				else if (n.sheet == sheet)
					return n;
			}
		}
		return bookName;
	}

	/**
	* Define a name, or give an existing one a new definition. The name belongs to sheet, or to
	* the whole book when sheet is null. The definition is text, parsed as if it stood in row and
	* col of sheet (with references to that sheet), or else formula; with neither the name has
	* no definition yet. A text that does not parse throws F1Exception and leaves the name as it
	* was.
	*/
	public void defineName(SheetImpl sheet, String text, int row, int col, String name, Formula formula, BasicLocaleInfo info) throws F1Exception
	{
		if (text != null)
		{
			formula = engine.parse(text, this, sheet, row, col, 0, info);
			if (formula == null)
				throw new F1Exception((short) 4);
		}
		NamedRange defined = findDefinedName(name, sheet);
		if (defined == null || defined.sheet != sheet)
		{
			defined = new NamedRange(this, sheet, name);
			defined.setIndex(names.count);
			names.add(defined);
			// Formulas on this sheet that used the book's name of this text now mean this one.
			NamedRange shadowed = findDefinedName(name, null);
			if (sheet != null && shadowed != null)
				engine.fixupRefsTo(shadowed);
		}
		defined.formula = formula;
		defined.setLevel(cellsChanged());
	}

	/**
	* Delete a defined name, given as its text for a name of the book or as "sheet!name" for a
	* name of a sheet, in any case. Formulas that use it give #NAME? from then on. Nothing happens
	* when there is no such name.
	*/
	public void deleteDefinedName(String text)
	{
		for (int i = 0; i < names.count; i++)
		{
			NamedRange n = getDefinedName(i);
			if (text.equalsIgnoreCase(n.sheet == null ? n.getName() : n.sheet.getName() + "!" + n.getName()))
			{
				names.remove(n);
				for (int j = i; j < names.count; j++)
					getDefinedName(j).setIndex(j);
				n.formula = null;
				n.setLevel(cellsChanged());
				// The name is out of the list that recalculation walks: calculate every cell again.
				needsFullRecalc = true;
				return;
			}
		}
	}

	public int getBookFormulaCount()
	{
		return bookFormulas.length;
	}

	public BookFormula getBookFormula(int index)
	{
		return bookFormulas[index];
	}

	/**
	* Mark as used every formula that this book holds, and what those formulas refer to: the
	* formulas of the cells of sheet (of every sheet when sheet is null), with names also those of
	* the defined names and book formulas, and with objects also those of conditional formats and
	* drawing objects.
	*/
	public void markReferences(SheetImpl sheet, boolean names, boolean objects, boolean interruptible) throws InterruptedException
	{
		for (int s = 0; s < sheets.length; s++)
		{
			SheetImpl sh = sheets[s];
			if (sheet != null && sh != sheet)
				continue;
			if (interruptible)
				group.checkInterrupted();
			for (int r = 0; r < sh.count; r++)
			{
				SheetRow row = sh.rows[r];
				for (int c = 0; row != null && c < row.cellCount; c++)
				{
					SheetCell cell = row.cells[c];
					if (cell != null)
						markUsed(cell.getFormula());
				}
			}
			if (objects)
			{
				for (int g = 0; g < sh.getConditionalFormatGroupCount(); g++)
				{
					ConditionalFormatGroup formats = sh.getConditionalFormatGroup(g);
					for (int f = 0; f < formats.getFormatCount(); f++)
					{
						markUsed(formats.getFormat(f).m_formula1);
						markUsed(formats.getFormat(f).m_formula2);
					}
				}
				GRObjectIterator objectList = sh.getObjectIterator();
				for (boolean more = objectList.first(); more; more = objectList.next())
				{
					for (int f = 0; f < objectList.current.getFormulaCount(); f++)
						markUsed(objectList.current.getFormula(f));
				}
			}
		}
		if (names)
		{
			for (int i = 0; i < this.names.count; i++)
				markUsed(getDefinedName(i).formula);
			for (int i = 0; i < bookFormulas.length; i++)
				markUsed(bookFormulas[i].formula);
		}
	}

	private static void markUsed(Formula formula)
	{
		if (formula != null)
			((FormulaRef) formula).markUsed();
	}
} // class BookImpl
