package com.quavivan.calc;

import static org.junit.Assert.*;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.FormulaWriter;
import com.f1j.spreadsheet.RecordWriter;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Cell formulas written by the engine's formula writer and read back by its formula reader, in
 * the file versions 2 (BIFF8), 1 (BIFF5) and 3 (32-bit rows). The file reader is not in the
 * build, so the test calls the writer as the file writer does for a cell (its row and column,
 * format 2) and plays the file reader's part for the supporting-book records.
 */
public class BinaryFormulaTest
{
	private static final String[] FORMULAS = { "SUM($A$1:B2)", "Sheet2!A1*2", "SUM(Sheet1:Sheet2!$A$1:B2)", "SUM(data)",
		"SUM({1,\"x\";TRUE,4})", "A1&\"bc\"", "Sheet2!A70000+1", "A70000+1" };

	private BookImpl book;
	private SheetImpl sheet;
	private CalcEngine engine;

	/**
	* Keeps the shorts of the SUPBOOK (430) and EXTERNSHEET (23) records, each list starting with
	* the record code.
	*/
	static class Records extends RecordWriter
	{
		List<List<Integer>> records = new ArrayList<List<Integer>>();

		Records(BookImpl book)
		{
			super(book, true, true, false, 1252, null, null, 0);
		}

		public void beginRecord(short code)
		{
			records.add(new ArrayList<Integer>());
			writeShort(code);
		}

		public void writeShort(short s)
		{
			records.get(records.size() - 1).add((int) s);
		}

		public void flushRecord() {}
		public void writeByte(byte b) {}
		public void writeInt(int i) {}
		public void writeBytes(byte[] b, int offset, int length) {}
		public void writeZeros(int nBytes) {}
		public int stringBytes(String s) { return s.length(); }
		public int stringBytes(String s, int maxChars) { return s.length(); }
		public int stringBytes(TextBuffer s, int maxChars) { return s.length; }
		public void writeStringChars() {}
		public void writeString(TextBuffer s) {}
		public void writeString(String s) {}
		public int writeFormula(Formula formula, int row, int col, int flags) { return 0; }
		public void writeFormulaBytes() {}

		/**
		* Reads the records back as the file reader would: this book's SUPBOOK, then the sheet
		* ranges of the EXTERNSHEET record.
		*/
		void replay(FormulaGroup reader)
		{
			for (List<Integer> record : records)
			{
				if (record.get(0) == 430)
					reader.addSupBook(true, false, null, null);
				else if (record.get(0) == 23)
				{
					int count = record.get(1);
					for (int i = 0; i < count; i++)
						reader.addRefRange(count, i, record.get(2 + 3 * i), record.get(3 + 3 * i), record.get(4 + 3 * i));
				}
			}
		}
	}

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		book.insertSheets(1, 1);
		sheet = book.sheets[0];
		engine = (CalcEngine) book.getCalcEngine();
		sheet.setEntry(0, 0, "1");
		sheet.setEntry(0, 1, "2");
		sheet.setEntry(1, 0, "3");
		sheet.setEntry(1, 1, "4");
		book.sheets[1].setEntry(0, 0, "10");
		book.defineName(null, "Sheet1!$A$1:$B$1", 0, 0, "data", null, book.getLocale());
		for (int i = 0; i < FORMULAS.length; i++)
			sheet.setEntry(3 + i, 3, "=" + FORMULAS[i]);
	}

	private String text(Formula formula, int row)
	{
		return engine.unparse(formula, book, sheet, row, 3, book.getLocale()).toString();
	}

	private String value(Formula formula, int row)
	{
		return ((NumericValue) engine.evaluate(formula, sheet, row, 3, false)).getStringValue();
	}

	@Test
	public void formulasReadBackAsWritten() throws Exception
	{
		engine.recalc(book, false, true);
		for (short version : new short[] { 2, 1, 3 })
		{
			FormulaWriter writer = engine.getWriter(book, version);
			FormulaGroup reader = (FormulaGroup) engine.getReader(book, version);
			// BIFF5 writes this book's sheets in the reference itself
			if (version != 1)
			{
				Records records = new Records(book);
				writer.writeSupBooks(records);
				records.replay(reader);
			}
			for (int i = 0; i < FORMULAS.length; i++)
			{
				int row = 3 + i;
				Formula written = sheet.getCell(row, 3).getFormula();
				String where = "version " + version + ": " + FORMULAS[i];
				boolean past = (version != 3) && (i >= FORMULAS.length - 2);
				// 2: data lost
				assertEquals(where, past ? 2 : 0, writer.parse(written, row, 3, 2, 0));
				byte[] bytes = Arrays.copyOf(writer.getBuffer(), writer.getSize());
				Formula read = reader.parseFormula(bytes, 0, writer.getEnd(), bytes.length, sheet, row, 3, 2);
				if (past)
				{
					// row 70000 is past the last row of the 16-bit versions: a value-class #REF! token
					assertEquals(where, i == FORMULAS.length - 1 ? 0x4A : 0x5C, bytes[0]);
					assertEquals(where, "#REF!+1", text(read, row));
					assertEquals(where, "#REF!", value(read, row));
					continue;
				}
				assertEquals(where, FORMULAS[i], text(read, row));
				assertEquals(where, sheet.getText(row, 3), value(read, row));
				// read into the same book it is the book's own formula: 3-D references share its ranges
				assertSame(where, written, read);
			}
		}
		// a reference cut short: the formula read holds an error, shown as #N/A
		Formula broken = ((FormulaGroup) engine.getReader(book, (short) 2)).parseFormula(new byte[] { 0x24, 0 }, 0, 2, 2, sheet, 0, 0, 2);
		assertEquals("#N/A", value(broken, 0));
	}
}
