/*
 * Builds books in memory, saves them through BookImpl.write to a temporary file or a byte array,
 * and checks the output in one of two ways. Some tests read it back with Apache POI; others walk
 * the records by hand. Each record starts with a little-endian two-byte code and a two-byte
 * length, and the helpers find, codes and shortAt read these headers. compactRecords reads the
 * shorter headers of the compact form. The checks cover values, formulas, names and formats,
 * passwords, the book's own file types and their compact form, data sources, sheet objects, long
 * selections and shared string tables.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.f1j.paint.FontSpec;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.ValueFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.extractor.OldExcelExtractor;
import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Before;
import org.junit.Test;

/**
 * Books saved through BookImpl.write, read back with a reader of the public workbook format
 * (from the compound file that a saved file is; a test that writes to a stream puts the
 * workbook stream into one itself).
 */
public class BiffWriterTest
{
	private BookImpl book;
	private SheetImpl sheet;

	@Before
	public void setUp() throws F1Exception
	{
		// Both locales are US, so entries such as 42.5 and the format 0.000 parse the same on any
		// machine.
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		// One sheet is inserted at index 1, giving Sheet2 for the cross-sheet formula and the
		// two-sheet checks.
		book.insertSheets(1, 1);
		sheet = book.sheets[0];
	}

	/**
	 * Writes the whole book to memory; compact picks the compressed form tested with type 13.
	 */
	private byte[] write(short fileType, boolean compact, WriteParams params) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out, fileType, compact, params);
		return out.toByteArray();
	}

	/**
	 * The path overload wraps the workbook stream in a compound file, which POI opens directly.
	 */
	private POIFSFileSystem save(short fileType) throws Exception
	{
		java.io.File file = java.io.File.createTempFile("book", ".xls");
		file.deleteOnExit();
		book.write(sheet, file.getPath(), fileType);
		return new POIFSFileSystem(file);
	}

	/**
	 * A stream from write has no compound file around it, so one is built with the stream under
	 * the given name before HSSFWorkbook opens it.
	 */
	private static HSSFWorkbook read(byte[] stream, String name) throws Exception
	{
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.createDocument(new ByteArrayInputStream(stream), name);
		return new HSSFWorkbook(fs);
	}

	/**
	 * Parses a number format code with the book's group and locale; the cursor goes back to the
	 * group after parsing.
	 */
	private ValueFormat numberFormat(String code)
	{
		ValueFormat format = new ValueFormat(0, false);
		Group group = book.getGroup();
		TokenCursor cursor = group.allocateFromString(code);
		assertTrue(format.parse(group, cursor, null, book.getLocale()));
		group.release(cursor);
		return format;
	}

	@Test
	public void biff8ReadsBack() throws Exception
	{
		sheet.setEntry(0, 0, "42.5");
		sheet.setEntry(0, 1, "hello");
		sheet.setEntry(1, 1, "hello");
		sheet.setEntry(0, 2, "TRUE");
		sheet.setEntry(0, 3, "#N/A");
		sheet.setEntry(2, 0, "=A1*2");
		sheet.setEntry(3, 0, "=Sheet2!A1+1");
		book.defineName(null, "Sheet1!$A$1:$A$3", 0, 0, "data", null, book.getLocale());
		sheet.setEntry(4, 0, "=SUM(data)");
		book.sheets[1].setEntry(0, 0, "7");
		// Arial at 200, bold, with three decimals; the read-back checks both the bold font and the
		// 0.000 code.
		CellAttributes format = new CellAttributes(new FontSpec("Arial", 200, true, false), numberFormat("0.000"));
		sheet.getCell(0, 0).format = format;
		// Column 1 gets width 4000 and row 2 height 600, both read back unchanged by POI.
		sheet.colInfo.setSize(1, 1, 4000);
		sheet.rowInfo.setSize(2, 2, 600);
		RefRange merged = new RefRange();
		// set takes first row, first column, last row, last column: rows 5 to 6 and columns 0 to 1
		// print as A6:B7.
		merged.set(5, 0, 6, 1);
		sheet.mergedRanges.add(merged);
		// Recalculating before the save makes A3's cached result, 42.5 times 2 = 85, go out with
		// its formula.
		book.checkRecalc();

		POIFSFileSystem fs = save((short) 11);
		byte[] stream = fs.createDocumentInputStream("Workbook").readAllBytes();
		// the shared string table: two uses of one text
		int sst = find(stream, 252, 0);
		// The table's data opens with the total count and then the unique count as 32-bit
		// integers, so bytes 0 and 4 hold 2 and 1 for the two hello cells.
		assertEquals(2, stream[sst]);
		assertEquals(1, stream[sst + 4]);
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		assertEquals("Sheet1", wb.getSheetName(0));
		assertEquals("Sheet2", wb.getSheetName(1));
		HSSFSheet s = wb.getSheetAt(0);
		HSSFCell a1 = s.getRow(0).getCell(0);
		assertEquals(42.5, a1.getNumericCellValue(), 0);
		assertEquals("hello", s.getRow(0).getCell(1).getStringCellValue());
		assertEquals("hello", s.getRow(1).getCell(1).getStringCellValue());
		assertTrue(s.getRow(0).getCell(2).getBooleanCellValue());
		// 42 is the error code POI reports for #N/A.
		assertEquals(42, s.getRow(0).getCell(3).getErrorCellValue());
		assertEquals("A1*2", s.getRow(2).getCell(0).getCellFormula());
		assertEquals(85, s.getRow(2).getCell(0).getNumericCellValue(), 0);
		assertEquals("Sheet2!A1+1", s.getRow(3).getCell(0).getCellFormula());
		assertEquals("SUM(data)", s.getRow(4).getCell(0).getCellFormula());
		assertEquals("Sheet1!$A$1:$A$3", wb.getName("data").getRefersToFormula());
		assertEquals("0.000", a1.getCellStyle().getDataFormatString());
		assertTrue(wb.getFontAt(a1.getCellStyle().getFontIndex()).getBold());
		assertEquals(4000, s.getColumnWidth(1));
		assertEquals(600, s.getRow(2).getHeight());
		assertEquals(1, s.getNumMergedRegions());
		assertEquals("A6:B7", s.getMergedRegion(0).formatAsString());
		assertEquals(7, wb.getSheetAt(1).getRow(0).getCell(0).getNumericCellValue(), 0);
	}

	/**
	* Return the offset of the data of the first record of a code at or after from, -1 when there
	* is none.
	*/
	static int find(byte[] stream, int code, int from)
	{
		// Each step jumps the 4 header bytes plus the record's little-endian length; the loop
		// stops once fewer than 4 bytes remain.
		for (int pos = from; pos + 4 <= stream.length; pos += 4 + (stream[pos + 2] & 0xFF | (stream[pos + 3] & 0xFF) << 8))
		{
			if ((stream[pos] & 0xFF | (stream[pos + 1] & 0xFF) << 8) == code)
				return pos + 4;
		}
		return -1;
	}

	@Test
	public void biff5ReadsBackAsText() throws Exception
	{
		sheet.setEntry(0, 0, "42.5");
		sheet.setEntry(1, 0, "hello");
		book.sheets[1].setEntry(2, 1, "world");
		// Type 4 names its stream Book rather than Workbook, and POI's extractor reports BIFF
		// version 5.
		POIFSFileSystem fs = save((short) 4);
		byte[] stream = fs.createDocumentInputStream("Book").readAllBytes();
		OldExcelExtractor extractor = new OldExcelExtractor(fs);
		assertEquals(5, extractor.getBiffVersion());
		String text = extractor.getText();
		assertTrue(text, text.contains("42.5") && text.contains("hello") && text.contains("world"));
		// the sheet directory's name has a one-byte length and 8-bit characters
		int sheetName = find(stream, 133, 0) + 6;
		assertEquals(6, stream[sheetName]);
		assertEquals("Sheet1", new String(stream, sheetName + 1, 6, "ISO-8859-1"));
	}

	@Test
	public void openPasswordEncryptsTheRecords() throws Exception
	{
		sheet.setEntry(0, 0, "42.5");
		sheet.setEntry(1, 0, "secret");
		WriteParams params = new WriteParams();
		params.password = "pw";
		// An open password makes POI refuse the stream until the same password is set as its
		// current user password.
		byte[] stream = write((short) 11, false, params);
		try
		{
			read(stream, "Workbook");
			fail("opened without the password");
		}
		catch (EncryptedDocumentException e)
		{
		}
		// POI holds the key outside the reader, so the finally block clears it for later tests.
		Biff8EncryptionKey.setCurrentUserPassword("pw");
		try
		{
			HSSFSheet s = read(stream, "Workbook").getSheetAt(0);
			assertEquals(42.5, s.getRow(0).getCell(0).getNumericCellValue(), 0);
			assertEquals("secret", s.getRow(1).getCell(0).getStringCellValue());
		}
		finally
		{
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}

		// BIFF5: the XOR obfuscation; the reader takes the key and verifier of the file pass
		// record (in the BIFF8 layout, behind type 0) and gives back the plain records
		byte[] plain = write((short) 4, false, new WriteParams());
		stream = write((short) 4, false, params);
		int pass = find(stream, 47, 0);
		// The record's 4 data bytes, key then verifier, are rebuilt into a 6-byte record behind a
		// type field of 0 so POI's FilePassRecord can parse them.
		RecordInputStream header = new RecordInputStream(new ByteArrayInputStream(new byte[] { 47, 0, 6, 0, 0, 0, stream[pass], stream[pass + 1], stream[pass + 2], stream[pass + 3] }));
		header.nextRecord();
		EncryptionInfo info = new FilePassRecord(header).getEncryptionInfo();
		assertTrue(info.getDecryptor().verifyPassword("pw"));
		// Decryption starts just past the file pass record; its stream position pass + 4 is passed
		// along so the key stream lines up with the record offsets.
		RecordInputStream records = new RecordInputStream(new ByteArrayInputStream(stream, pass + 4, stream.length - pass - 4), info, pass + 4);
		// Walks the unprotected type 4 output from its second record on, matching each with its
		// decrypted counterpart by code and data.
		for (int pos = 4 + shortAt(plain, 2); pos < plain.length; pos += 4 + shortAt(plain, pos + 2))
		{
			assertTrue(records.hasNextRecord());
			records.nextRecord();
			assertEquals(shortAt(plain, pos), records.getSid());
			// the sheet offset stands plain
			int from = records.getSid() == 133 ? 4 : 0;
			byte[] data = records.readRemainder();
			assertArrayEquals(Arrays.copyOfRange(plain, pos + 4 + from, pos + 4 + shortAt(plain, pos + 2)), Arrays.copyOfRange(data, from, data.length));
		}
		// no more than the file pass record was added
		assertEquals(plain.length + 8, stream.length);
	}

	@Test
	public void writePasswordKeepsItsHash() throws Exception
	{
		WriteParams params = new WriteParams();
		params.writePassword = "Secret7";
		byte[] stream = write((short) 11, false, params);
		// The hash sits at data offset 2, after a two-byte field, and must equal POI's XOR
		// verifier of the same password.
		int data = find(stream, 91, 0);
		int hash = stream[data + 2] & 0xFF | (stream[data + 3] & 0xFF) << 8;
		assertEquals(CryptoFunctions.createXorVerifier1("Secret7"), hash);
	}

	/**
	 * Lists every record code in stream order, using the same header walk as find.
	 */
	private static List<Integer> codes(byte[] stream)
	{
		List<Integer> codes = new ArrayList<Integer>();
		for (int pos = 0; pos + 4 <= stream.length; pos += 4 + (stream[pos + 2] & 0xFF | (stream[pos + 3] & 0xFF) << 8))
			codes.add(stream[pos] & 0xFF | (stream[pos + 1] & 0xFF) << 8);
		return codes;
	}

	@Test
	public void ownFormatsWriteTheirRecords() throws Exception
	{
		sheet.setEntry(0, 0, "hello");
		List<Integer> codes = codes(write((short) 12, false, new WriteParams()));
		// Index 1 is checked, so 32494 must directly follow the stream's first record.
		assertEquals(Integer.valueOf(32494), codes.get(1));
		assertTrue(codes.contains(32495));
		assertTrue(codes.containsAll(java.util.Arrays.asList(32503, 32498, 32502)));
		// no shared strings: the text stands in its cell's record
		assertFalse(codes.contains(252));
		assertTrue(codes.contains(516));
		assertEquals(Integer.valueOf(10), codes.get(codes.size() - 1));

		// saved to a file as the chart's user file is
		java.io.File file = java.io.File.createTempFile("book", ".bin");
		file.deleteOnExit();
		// Saving through the path with sheet 2 makes it the active tab, so the in-memory write
		// that follows must produce the same bytes as the file.
		book.write(book.sheets[1], file.getPath(), (short) 13);
		assertEquals(1, book.window.activeTab);
		assertArrayEquals(write((short) 13, false, new WriteParams()), java.nio.file.Files.readAllBytes(file.toPath()));

		// With a password hash on the first sheet, type 5 is refused with error 65.
		sheet.passwordHash = 1234;
		try
		{
			write((short) 5, false, new WriteParams());
			fail("type 5 written with a protected sheet");
		}
		catch (F1Exception e)
		{
			assertEquals(65, e.getError());
		}
	}

	@Test
	public void aRefusedSaveLeavesTheFileAsItWas() throws Exception
	{
		java.io.File file = java.io.File.createTempFile("book", ".bin");
		file.deleteOnExit();
		// This first save gives the bytes that the refused save must leave in place.
		book.write(sheet, file.getPath(), (short) 13);
		byte[] saved = java.nio.file.Files.readAllBytes(file.toPath());
		sheet.passwordHash = 1234;
		try
		{
			book.write(sheet, file.getPath(), (short) 5);
			fail("type 5 saved with a protected sheet");
		}
		catch (F1Exception e)
		{
			assertEquals(65, e.getError());
		}
		assertArrayEquals(saved, java.nio.file.Files.readAllBytes(file.toPath()));
	}

	/**
	* Read the compact records of a stream from pos on (a code byte, then a one-byte length, or
	* 255 and a two-byte length) into codes; return where they end.
	*/
	private static int compactRecords(byte[] stream, int pos, int end, List<Integer> codes, int last)
	{
		while (pos < end)
		{
			int code = stream[pos] & 0xFF;
			int length = stream[pos + 1] & 0xFF;
			pos += 2;
			// A length byte of 255 is an escape: the real length follows in two little-endian
			// bytes.
			if (length == 255)
			{
				length = stream[pos] & 0xFF | (stream[pos + 1] & 0xFF) << 8;
				pos += 2;
			}
			pos += length;
			codes.add(code);
			// Stopping right after the record coded last shows where the plain header ends; -1
			// never equals a byte, so that call reads to the end.
			if (code == last)
				break;
		}
		return pos;
	}

	@Test
	public void extendedCompactStreamInflatesToRecords() throws Exception
	{
		sheet.setEntry(0, 0, "42.5");
		sheet.setEntry(70000, 300, "far");
		sheet.setEntry(1, 0, "=A1*2");
		byte[] stream = write((short) 13, true, new WriteParams());
		List<Integer> codes = new ArrayList<Integer>();
		// the version and encryption header records are plain; 32506 with no data: no password
		int body = compactRecords(stream, 0, stream.length, codes, 32506 & 0xFF);
		// Compact records keep only the low byte of a code, so each expected code is masked with
		// 0xFF.
		assertEquals(java.util.Arrays.asList(2057 & 0xFF, 32494 & 0xFF, 32506 & 0xFF), codes);
		Inflater inflater = new Inflater();
		// Everything after the header records is one deflate stream; finished() proves the whole
		// body fit in the 64 KB buffer.
		inflater.setInput(stream, body, stream.length - body);
		byte[] records = new byte[1 << 16];
		int size = inflater.inflate(records);
		assertTrue(inflater.finished());
		codes.clear();
		// The inflated records must chain to exactly size bytes, with nothing left over.
		assertEquals(size, compactRecords(records, 0, size, codes, -1));
		assertEquals(Integer.valueOf(10), codes.get(codes.size() - 1));
		assertTrue(codes.contains(32507 & 0xFF));
		// formulas are written once, in the record of formulas, and cells refer to them
		assertTrue(codes.contains(32505 & 0xFF));
		assertFalse(codes.contains(6));
		// the record of formulas: the count, then each one's token size, byte count and bytes
		byte[] plain = write((short) 13, false, new WriteParams());
		int formulas = find(plain, 32505, 0);
		// The count is 1 for the single formula in A2.
		assertEquals(1, plain[formulas]);
		// With one formula, the byte count at offset 6 equals the record length less the 8 bytes
		// of count, token size and byte count before the bytes.
		assertEquals(shortAt(plain, formulas - 2) - 8, shortAt(plain, formulas + 6));
		// the cell past BIFF8's rows and columns is written, its text too
		String text = new String(records, 0, size, "ISO-8859-1");
		assertTrue(text.contains("far"));
	}

	@Test
	public void dataLossBeyondTheFormatsColumns() throws Exception
	{
		sheet.setEntry(0, 300, "wide");
		// write returns false when data would be lost: column 300 fits type 13 but not type 4.
		assertFalse(book.write(new ByteArrayOutputStream(), (short) 4, false, new WriteParams()));
		assertTrue(book.write(new ByteArrayOutputStream(), (short) 13, false, new WriteParams()));
	}

	@Test
	public void dataSourcesQueriesAndRanges() throws Exception
	{
		com.f1j.data.source.JDBC source = (com.f1j.data.source.JDBC) book.getDataSourceCollection().factory("db", com.f1j.data.DataSourceCollection.kJDBC);
		// No refresh is run; only the source's settings, parameter and range are saved and
		// checked.
		source.setConnectionParameters("org.h2.Driver;jdbc:h2:mem:none;sa;");
		source.setQuery("select id from orders where id >= ?");
		source.setParameter(0, java.sql.Types.NUMERIC, "A1+1");
		source.setDataHandler(com.f1j.data.handler.Handler.kJDBCResultSet);
		source.registerDataRangeListener(sheet.getDataRangeCollection().factory("Orders", 1, 2));
		byte[] stream = write((short) 13, false, new WriteParams());
		List<Integer> codes = codes(stream);
		int sourceAt = codes.indexOf(32484);
		assertTrue(sourceAt > 0);
		assertEquals(Integer.valueOf(32486), codes.get(sourceAt + 1));
		assertEquals(Integer.valueOf(32487), codes.get(sourceAt + 2));
		assertTrue(codes.indexOf(32488) > codes.indexOf(10));
		// the range starts at its anchor cell, row 2 and column 1
		int range = find(stream, 32488, 0);
		// Anchor row and column are read at data offsets 4 and 8; factory took column 1, then row
		// 2.
		assertEquals(2, stream[range + 4]);
		assertEquals(1, stream[range + 8]);
		String text = new String(stream, "ISO-8859-1");
		assertTrue(text.contains("jdbc:h2:mem:none") && text.contains("A1+1") && text.contains("Orders"));
		// the older formats have no place for them
		assertFalse(book.write(new ByteArrayOutputStream(), (short) 11, false, new WriteParams()));
	}

	@Test
	public void sheetObjectsAreWritten() throws Exception
	{
		// The text box is added to the sheet's object table, from which the write takes it.
		FormattedTextObject box = (FormattedTextObject) sheet.createObject((short) 6);
		sheet.objectTable.add(box);
		// linked to B3, whose text takes the box's fonts
		box.updateMode = 1;
		box.row = 2;
		box.col = 1;
		box.setText("one two");
		// Bold from index 4 to 6 covers "two" in "one two", giving a plain run and a bold run that
		// starts at 4.
		box.setFontBold(true, 4, 6);
		box.setPos(1, 1, 4, 5);
		byte[] stream = write((short) 4, false, new WriteParams());
		// Stepping back 4 from the data reaches the record header, which must lie after the second
		// 2057 record, inside the first sheet.
		int at = find(stream, 93, 0) - 4;
		assertTrue(at > find(stream, 2057, 4));
		// The reader gets the bytes from that header to the end of the stream.
		ObjectRecords.Reader reader = new ObjectRecords.Reader(java.util.Arrays.copyOfRange(stream, at, stream.length));
		reader.nextRecord();
		FormattedTextObject back = new FormattedTextObject(sheet);
		back.readRecord(reader);
		assertEquals("one two", back.getText());
		assertEquals(4, back.getPos().getX2(), 0);
		HSSFWorkbook wb = read(write((short) 11, false, new WriteParams()), "Workbook");
		assertEquals(2, wb.getNumberOfSheets());
		// B3 is row 2, column 1.
		HSSFRichTextString text = wb.getSheetAt(0).getRow(2).getCell(1).getRichStringCellValue();
		assertEquals(2, text.numFormattingRuns());
		assertEquals(4, text.getIndexOfFormattingRun(1));
		assertTrue(wb.getFontAt(text.getFontOfFormattingRun(1)).getBold());
	}

	/**
	 * Reads an unsigned two-byte little-endian value, as the record headers use.
	 */
	private static int shortAt(byte[] stream, int pos)
	{
		return stream[pos] & 0xFF | (stream[pos + 1] & 0xFF) << 8;
	}

	@Test
	public void manySelectedRangesGoOnInAnotherRecord() throws Exception
	{
		Selection selection = sheet.getDisplaySettings().selection;
		// 1400 single-cell ranges, rows 0 to 1399, are more than one selection record takes, so
		// they spill into a second.
		selection.ranges = new RefRange[1400];
		for (int i = 0; i < selection.ranges.length; i++)
		{
			selection.ranges[i] = new RefRange();
			selection.ranges[i].set(i, 0, i, 0);
		}
		byte[] stream = write((short) 11, false, new WriteParams());
		int first = find(stream, 29, 0);
		// The second search starts past the first record's data, whose length sits in the two
		// bytes before it.
		int second = find(stream, 29, first + shortAt(stream, first - 2));
		// pane, active cell, active range, then the count and the ranges (rows, then columns)
		assertEquals(1368, shortAt(stream, first + 7));
		// 1368 ranges fill the first record and 32 the second, 1368 + 32 = 1400; the second's
		// first range is row 1368, and its last, 31 ranges of 6 bytes on, is row 1399.
		assertEquals(32, shortAt(stream, second + 7));
		assertEquals(1368, shortAt(stream, second + 9));
		assertEquals(1399, shortAt(stream, second + 9 + 31 * 6));
	}

	@Test
	public void longSharedStringTableOfUnicodeTexts() throws Exception
	{
		for (int r = 0; r < 800; r++)
			sheet.setText(r, 0, "\u03a9\u03b1\u03b2" + r);
		HSSFSheet s = read(write((short) 11, false, new WriteParams()), "Workbook").getSheetAt(0);
		for (int r = 0; r < 800; r++)
			assertEquals("\u03a9\u03b1\u03b2" + r, s.getRow(r).getCell(0).getStringCellValue());
	}

	@Test
	public void sharedStringIndexPointsAtTheFirstStringOfEachPage() throws Exception
	{
		for (int r = 0; r < 2200; r++)
			sheet.setText(r, 0, "Item " + r);
		byte[] stream = write((short) 11, false, new WriteParams());
		// The index data opens with the strings per page, then holds one 8-byte entry per page;
		// 2200 strings make 123 pages.
		int index = find(stream, 255, 0);
		int pageSize = shortAt(stream, index);
		int pages = (shortAt(stream, index - 2) - 2) / 8;
		assertEquals(123, pages);
		for (int p = 0; p < pages; p++)
		{
			// the stream position of the string, and its offset in the table record or continuation
			int at = shortAt(stream, index + 2 + p * 8) | shortAt(stream, index + 4 + p * 8) << 16;
			// Taking the in-record offset from the stream position must land on a record header of
			// code 252 or 60.
			int recordStart = at - shortAt(stream, index + 6 + p * 8);
			assertTrue(Arrays.asList(252, 60).contains(shortAt(stream, recordStart)));
			// Page p starts with Item p*pageSize, whose leading two bytes hold its character
			// count.
			assertEquals(("Item " + p * pageSize).length(), shortAt(stream, at));
		}
	}
}
