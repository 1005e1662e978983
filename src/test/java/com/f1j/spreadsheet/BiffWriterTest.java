package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.f1j.paint.FontSpec;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.ValueFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Before;
import org.junit.Test;

/**
 * Books saved through BookImpl.write, read back with a reader of the public workbook format
 * (the test puts the workbook stream into the compound file that a workbook file is).
 */
public class BiffWriterTest
{
	private BookImpl book;
	private SheetImpl sheet;

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		book.insertSheets(1, 1);
		sheet = book.sheets[0];
	}

	private byte[] write(short fileType, boolean compact, WriteParams params) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out, fileType, compact, params);
		return out.toByteArray();
	}

	private static HSSFWorkbook read(byte[] stream, String name) throws Exception
	{
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.createDocument(new ByteArrayInputStream(stream), name);
		return new HSSFWorkbook(fs);
	}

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
		CellAttributes format = new CellAttributes(new FontSpec("Arial", 200, true, false), numberFormat("0.000"));
		sheet.getCell(0, 0).format = format;
		sheet.colInfo.setSize(1, 1, 4000);
		sheet.rowInfo.setSize(2, 2, 600);
		RefRange merged = new RefRange();
		merged.set(5, 0, 6, 1);
		sheet.mergedRanges.add(merged);
		book.checkRecalc();

		HSSFWorkbook wb = read(write((short) 11, false, new WriteParams()), "Workbook");
		assertEquals("Sheet1", wb.getSheetName(0));
		assertEquals("Sheet2", wb.getSheetName(1));
		HSSFSheet s = wb.getSheetAt(0);
		HSSFCell a1 = s.getRow(0).getCell(0);
		assertEquals(42.5, a1.getNumericCellValue(), 0);
		assertEquals("hello", s.getRow(0).getCell(1).getStringCellValue());
		assertEquals("hello", s.getRow(1).getCell(1).getStringCellValue());
		assertTrue(s.getRow(0).getCell(2).getBooleanCellValue());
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
}
