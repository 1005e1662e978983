package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.f1j.ss.CalcEngine;
import com.quavivan.calc.FormulaRef;
import com.f1j.io.BufferedChannel;
import com.f1j.io.OutputChannel;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.ExtendedLocaleInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.Mapper;
import com.seldelor.util.ObjBase;
import com.seldelor.util.ObjVector;
import com.seldelor.util.ValueFormat;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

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
	public BookWindow window = new BookWindow(this);
	public BookProtection protection = new BookProtection(this);
	/** The tables a file refers to by index, filled by prepareForSave. */
	public FormatTable cellFormats = new FormatTable(21);
	public FormatTable fontTable = new FormatTable(5);
	public FormatTable numberFormatTable = new FormatTable(50);
	/** The styles the user defined; a book has none of its own yet. */
	public FormatTable styleTable = new FormatTable(0);
	/** The formats of the parts of the book's charts, each kept once. */
	public FormatTable formatTable = new FormatTable(0);
	/** The options of the last file read, written back as they were. */
	public boolean bofFlag3, bofFlag4, bofFlag5, bofFlag8, nativeFlag27, nativeFlag28, nativeFlag29, nativeFlag30;
	public boolean precisionAsDisplayed;
	public boolean recalcBeforeSave = true;
	Cache cache;
	private Group group;
	private CalcEngine engine;
	private String name = "";
	private ObjVector names = new ObjVector();
	private BookFormula[] bookFormulas = new BookFormula[0];
	private CellAttributes defaultFormat;
	/** The built-in cell styles: Normal, 14 outline styles, then Comma, Comma [0], Currency, Currency [0] and Percent. */
	private CellAttributes[] styles;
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
		defaultFormat = new CellAttributes(new FontSpec("Arial", 200, false, false), new ValueFormat(1, false));
		sheets = new SheetImpl[] { new SheetImpl(this, "Sheet1") };
		names.clear();
		bookFormulas = new BookFormula[0];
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
	* Delete n sheets from sheet at on.
	*/
	public void deleteSheets(int at, int n)
	{
		SheetImpl[] kept = new SheetImpl[sheets.length - n];
		System.arraycopy(sheets, 0, kept, 0, at);
		System.arraycopy(sheets, at + n, kept, at, sheets.length - at - n);
		sheets = kept;
		relatedBooks.structureChanged = true;
		engine.invalidateSupBooks();
		engine.invalidateOrder(this);
	}

	/**
	* Read a book from a file that write saved (see BiffReader).
	*/
	public void read(String path) throws java.io.IOException
	{
		readFromBlob(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
	}

	/**
	* Read a book from the bytes of a file that write saved (see BiffReader).
	*/
	public void readFromBlob(byte[] bytes) throws java.io.IOException
	{
		initBook();
		try
		{
			new BiffReader(this, bytes).read();
		}
		catch (java.io.IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new java.io.IOException("not a workbook file", e);
		}
	}

	/**
	* Return the context of a copy from the book of sheet src to the book of sheet dst.
	*/
	public Sheet2 createCopyInfo(SheetImpl dst, SheetImpl src)
	{
		return new Sheet2(src.getBook(), dst.getBook());
	}

	/**
	* Return the default cell format of the book, which the formats of its objects start from.
	*/
	public com.seldelor.util.Format getFormatList()
	{
		CellFormat format = new CellFormat(this);
		merge(format, defaultFormat);
		return format;
	}

	/**
	* Return the built-in number formats of the book's locale of a kind (the number format type:
	* 3 dates, 4 times, ...), shown in a locale.
	*/
	public String[] getValueFormats(int type, BasicLocaleInfo info)
	{
		String[] codes = group.getExtendedLocaleInfo().m_valueFormats;
		java.util.ArrayList<String> formats = new java.util.ArrayList<String>();
		for (int i = 0; i < codes.length; i++)
		{
			ValueFormat format = new ValueFormat(0, false);
			com.seldelor.util.TokenCursor cursor = group.allocateFromString(codes[i]);
			if (format.parse(group, cursor, null, getLocale()) && format.getType() == type)
			{
				com.seldelor.util.TextBuffer text = new com.seldelor.util.TextBuffer();
				format.format(group, info, text);
				formats.add(text.toString());
			}
			group.release(cursor);
		}
		return formats.toArray(new String[formats.size()]);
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
		if (interrupted)
			return;
		// the objects that show values of cells, such as charts, take the new values
		for (int i = 0; i < sheets.length; i++)
		{
			for (GRObject object = sheets[i].getFirstGRObject(); object != null; object = object.next)
			{
				try
				{
					object.onRecalcRequest();
				}
				catch (F1Exception e)
				{
					// an object that cannot take the values keeps the old ones
				}
			}
		}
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

	private static void resetRuns(GRObject object)
	{
		if (object instanceof FormattedTextObject)
			((FormattedTextObject) object).resetRuns();
		else if (object instanceof RadioGroup)
		{
			RadioGroup group = (RadioGroup) object;
			for (int i = 0; i < group.getNumObjects(); i++)
				resetRuns(group.getObject(i));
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

	/**
	* Fill the tables a file refers to: the built-in number formats of the book's locale, the
	* fonts (the default font at 0 to 3; 4 is never written), the cell formats (the built-in
	* styles at 0 to 14 and 16 to 20, the default format at 15), then the formats of the cells,
	* rows and columns of every sheet with their fonts and number formats, and the fonts of the
	* text boxes.
	*/
	public void prepareForSave()
	{
		ExtendedLocaleInfo info = group.getExtendedLocaleInfo();
		numberFormatTable.clear();
		for (int i = 0; i < info.m_valueFormats.length; i++)
		{
			ValueFormat format = new ValueFormat(0, false);
			com.seldelor.util.TokenCursor cursor = group.allocateFromString(info.m_valueFormats[i]);
			try
			{
				format.parse(group, cursor, null, getLocale());
			}
			finally
			{
				group.release(cursor);
			}
			format.predefined = true;
			numberFormatTable.add(format);
		}
		if (styles == null)
		{
			int[] numberFormats = { 43, 41, 44, 42, 9 };
			styles = new CellAttributes[20];
			for (int i = 0; i < styles.length; i++)
			{
				styles[i] = new CellAttributes(defaultFormat.font, i < 15 ? defaultFormat.numberFormat : (ValueFormat) numberFormatTable.items[numberFormats[i - 15]]);
				styles[i].styleFormat = true;
			}
		}
		fontTable.clear();
		fontTable.add(defaultFormat.font);
		for (int i = 1; i < 5; i++)
			fontTable.add(defaultFormat.font.clone(null));
		cellFormats.clear();
		for (int i = 0; i < 15; i++)
			addFormat(styles[i]);
		addFormat(defaultFormat);
		for (int i = 15; i < 20; i++)
			addFormat(styles[i]);
		for (int s = 0; s < sheets.length; s++)
		{
			SheetImpl sheet = sheets[s];
			addFormat(sheet.topLeftFormat);
			addFormat(sheet.rowHeadingFormat);
			addFormat(sheet.colHeadingFormat);
			for (Span span = sheet.rowInfo.head; span != null; span = span.next)
				addFormat(span.format);
			for (Span span = sheet.colInfo.head; span != null; span = span.next)
				addFormat(span.format);
			for (int r = 0; r < sheet.count; r++)
			{
				SheetRow row = sheet.rows[r];
				for (int c = 0; row != null && c < row.cellCount; c++)
				{
					if (row.cells[c] != null)
						addFormat(row.cells[c].format);
				}
			}
			GRObjectIterator objects = sheet.getObjectIterator();
			for (boolean more = objects.first(); more; more = objects.next())
				resetRuns(objects.current);
		}
	}

	private void addFormat(CellAttributes format)
	{
		if (!format.styleFormat && format.parentStyle == null)
			format.parentStyle = styles[0];
		cellFormats.add(format);
		fontTable.add(format.font);
		numberFormatTable.add(format.numberFormat);
	}

	public int getFontCount()
	{
		return fontTable.count;
	}

	public FontSpec getFont(int index)
	{
		return (FontSpec) fontTable.items[index];
	}

	public int getNumberFormatCount()
	{
		return numberFormatTable.count;
	}

	public ValueFormat getNumberFormat(int index)
	{
		return (ValueFormat) numberFormatTable.items[index];
	}

	/**
	* Save the book to a file (see write(OutputStream, short, boolean, WriteParams)), with sheet
	* as the active sheet. A file of type 4 or 11 is a compound file holding the workbook stream
	* as its "Book" (BIFF5) or "Workbook" (BIFF8) stream; the book's own types hold the bare stream.
	* The file is written once the stream is made, so a refused save leaves it as it was.
	*/
	public void write(SheetImpl sheet, String path, short fileType) throws Exception
	{
		window.activeTab = sheet.getSheetNumber();
		java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
		write(stream, fileType, false, new WriteParams());
		java.io.OutputStream out = new java.io.FileOutputStream(path);
		try
		{
			if (fileType == 4 || fileType == 11)
			{
				POIFSFileSystem fs = new POIFSFileSystem();
				fs.createDocument(new java.io.ByteArrayInputStream(stream.toByteArray()), fileType == 4 ? "Book" : "Workbook");
				fs.writeFilesystem(out);
			}
			else
				stream.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	* Write the book as a workbook stream of a file type: 4 BIFF5, 11 BIFF8, 5 and 12 the book's
	* own format on BIFF5 and BIFF8, 13 its extended format (which with compact has short record
	* headers and a deflated body). Types 5 and 12 refuse a book with a password protected sheet
	* (F1Exception 65).
	* @return whether all of the book could be written in the type
	*/
	public boolean write(final java.io.OutputStream out, short fileType, boolean compact, WriteParams params) throws Exception
	{
		OutputChannel stream = new OutputChannel()
		{
			private long written;

			public boolean isSeekable()
			{
				return false;
			}

			public long position()
			{
				return written;
			}

			public void seek(long pos)
			{
				throw new UnsupportedOperationException();
			}

			public void write(byte[] b, int off, int len) throws java.io.IOException
			{
				out.write(b, off, len);
				written += len;
			}
		};
		BufferedChannel channel = new BufferedChannel(stream);
		boolean biff8 = fileType == 11 || fileType == 12 || fileType == 13;
		BiffWriter writer = new BiffWriter(this, channel, biff8, fileType != 13, compact, false, params);
		getLock();
		try
		{
			writer.writeBof(fileType);
		}
		finally
		{
			releaseLock();
		}
		channel.close();
		return !writer.dataLost;
	}

	private static void markUsed(Formula formula)
	{
		if (formula != null)
			((FormulaRef) formula).markUsed();
	}
} // class BookImpl
