/*
 * Exercises a text box object, made with type code 6, in a fresh US-locale book: per-range fonts
 * and how they merge over the whole text, alignment, refused ranges and runs, two-way linking with
 * a cell, record write and read, copy, whole-book save and load, and the in-place editor. setUp
 * creates the box and adds it to the sheet's object table before each test. assertRefused is also
 * used by the chart and option group tests; it expects an F1Exception with error code 2.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.swing.JBook;
import com.f1j.swing.MFTextArea;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;

import org.junit.Before;
import org.junit.Test;

public class FormattedTextObjectTest
{
	private BookImpl book;
	private SheetImpl sheet;
	private FormattedTextObject box;

	/**
	 * Like Runnable but allowed to throw F1Exception, so lambdas around the checked setters can be
	 * passed to assertRefused.
	 */
	interface Call
	{
		void run() throws F1Exception;
	}

	static void assertRefused(Call call)
	{
		try
		{
			call.run();
			fail("not refused");
		}
		catch (F1Exception e)
		{
			assertEquals(2, e.getError());
		}
	}

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		sheet = book.sheets[0];
		box = (FormattedTextObject) sheet.createObject((short) 6);
		sheet.objectTable.add(box);
	}

	@Test
	public void fontsPerRangeMergeOverTheWholeText() throws F1Exception
	{
		box.setText("plain bold large");
		// Ranges are inclusive character indexes: in "plain bold large", 6..9 is "bold" and 11..15
		// is "large".
		box.setFontBold(true, 6, 9);
		box.setFontSize(280, 11, 15);
		box.setFontColor(0xFF0000, 11, 15);
		assertEquals("plain bold large", box.getText());
		assertEquals(1, box.getFontBold(6, 9));
		assertEquals(0, box.getFontBold(0, 4));
		assertEquals(280, box.getFontSize(11, 15));
		assertEquals(0xFF0000, box.getFontColor(11, 15));
		// the runs disagree on these over the whole text
		assertEquals(-1, box.getFontBold());
		assertEquals(-1, box.getFontSize());
		assertEquals(-1, box.getFontColor());
		assertEquals(box.getFontName(0, 4), box.getFontName());
		// Without a range, italic goes on every character, and the bold run on 6..9 is kept.
		box.setFontItalic(true);
		assertEquals(1, box.getFontItalic(0, 15));
		assertEquals(1, box.getFontBold(6, 9));

		box.setHorizontalAlignment(3);
		box.setVerticalAlignment(4);
		assertEquals(3, box.getHorizontalAlignment());
		assertEquals(4, box.getVerticalAlignment());
		assertRefused(() -> box.setHorizontalAlignment(5));
		FontSpec font = new FontSpec("Arial", 200, false, false);
		assertRefused(() -> box.setRuns("abc", new FontSpec[] { font, font }, new int[] { 1, 1 }));
		assertRefused(() -> box.setRuns("abc", new FontSpec[] { font }, new int[] { 3 }));
	}

	@Test
	public void rangesOutsideTheTextAreRefused() throws F1Exception
	{
		box.setText("short");
		// For the 5-character "short" the last index is 4. An end of 5, a start after the end and
		// a negative start are each refused, and the text and fonts stay as they were.
		assertRefused(() -> box.setFontBold(true, 2, 5));
		assertRefused(() -> box.setFontItalic(true, 3, 1));
		assertRefused(() -> box.setFontUnderline(true, -1, 2));
		assertEquals("short", box.getText());
		assertEquals(0, box.getFontBold(0, 4));
		assertEquals(0, box.getFontItalic(0, 4));
	}

	@Test
	public void linkedCellShowsInTheBoxAndTypingGoesBack() throws Exception
	{
		// Mode 1 with row 2 and column 1 links the box to cell B3, with indexes counted from 0.
		// applyInitialValue copies the cell's text in, and setText writes back to the cell.
		box.updateMode = 1;
		box.row = 2;
		box.col = 1;
		sheet.setText(2, 1, "from the cell");
		box.applyInitialValue();
		assertEquals("from the cell", box.getText());
		box.setText("typed in the box");
		assertEquals("typed in the box", sheet.getText(2, 1));
		// a recalculation brings the cell's new value into the box
		sheet.setEntry(2, 1, "=6*7");
		book.getCalcEngine().recalc(book, false, true);
		assertEquals("42", box.getText());
	}

	@Test
	public void recordReadsBackAndCopyKeepsTheText() throws Exception
	{
		box.setText("one two");
		box.setFontBold(true, 4, 6);
		box.setHorizontalAlignment(2);
		box.setPos(1, 1, 4, 5);
		// as the workbook writer does: the book's tables, then the font indexes
		book.prepareForSave();
		book.fontTable.compact();
		ObjectRecords.Writer writer = new ObjectRecords.Writer(book);
		assertTrue(box.writeObj(writer));

		FormattedTextObject back = new FormattedTextObject(sheet);
		// ObjectRecords.read positions a reader on the first record, which readRecord decodes into
		// a new box on the same sheet.
		back.readRecord(ObjectRecords.read(writer));
		assertEquals("one two", back.getText());
		assertEquals(1, back.getFontBold(4, 6));
		assertEquals(0, back.getFontBold(0, 2));
		assertEquals(2, back.getHorizontalAlignment());
		// setPos took x1, y1, x2, y2, so X2 reads back as 4 and, on the copy below, Y2 as 5.
		assertEquals(4, back.getPos().getX2(), 0);

		// an empty box keeps its fill
		FormattedTextObject empty = (FormattedTextObject) sheet.createObject((short) 6);
		empty.getBrush().setRow(5);
		writer = new ObjectRecords.Writer(book);
		empty.writeObj(writer);
		back = new FormattedTextObject(sheet);
		back.readRecord(ObjectRecords.read(writer));
		assertEquals(5, back.getBrush().getRow());

		FormattedTextObject copy = (FormattedTextObject) box.copy(sheet, new CopyInfo());
		assertEquals("one two", copy.getText());
		assertEquals(1, copy.getFontBold(4, 6));
		assertEquals(5, copy.getPos().getY2(), 0);
	}

	/**
	 * Writes the whole book to memory and reads it into a new BookImpl sharing the same group;
	 * callers take their sheets from the returned book.
	 */
	private BookImpl readBack() throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		book.write(out, (short) 13, false, new WriteParams());
		BookImpl back = new BookImpl(book.getGroup());
		back.readFromBlob(out.toByteArray());
		return back;
	}

	@Test
	public void aLinkedCellReadsBackWithItsRuns() throws Exception
	{
		box.updateMode = 1;
		box.row = 2;
		box.col = 1;
		box.setText("one two");
		box.setFontBold(true, 4, 6);
		SheetImpl read = readBack().sheets[0];
		assertEquals("one two", read.getText(2, 1));
		// These are the runs stored in the linked cell: run 1 starts at index 4, where "two"
		// begins, and it is bold.
		assertEquals(4, read.getCell(2, 1).getRuns().getPosition(1));
		assertTrue(read.getCell(2, 1).getRuns().fontAt(1).bold);
		assertTrue(read.getFirstGRObject() instanceof FormattedTextObject);
	}

	@Test
	public void aReadBackBoxKeepsItsRunFonts() throws Exception
	{
		box.setText("bold red");
		box.setFontBold(true, 0, 3);
		box.setFontColor(0xFF0000, 5, 7);
		FormattedTextObject read = (FormattedTextObject) readBack().sheets[0].getFirstGRObject();
		assertEquals("bold red", read.getText());
		assertEquals(1, read.getFontBold(0, 3));
		assertEquals(0, read.getFontBold(5, 7));
		assertEquals(0, read.getFontColor(0, 3));
		assertEquals(0xFF0000, read.getFontColor(5, 7));
	}

	@Test
	public void editorOpensInsideThePenAndCommitsToTheBox() throws F1Exception
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		box.setText("before");
		box.getPen().setCol(60); // a 3 point pen: 4 pixels at 96 dpi, half of it inside
		ObjectLink link = new ObjectLink();
		link.view = (View) new JBook().getView();
		link.setBounds(100, 50, 300, 150);
		MFTextArea editor = (MFTextArea) box.createEditor(link);
		Insets2 margin = editor.getBorderMargin();
		// The editor starts 2 pixels inside the link's left and top, less its own border margin:
		// with a margin of 3 it sits at x 99 and y 49.
		assertEquals(100 + 2 - margin.left, editor.getX());
		assertEquals(50 + 2 - margin.top, editor.getY());
		assertEquals("before", editor.getTxt());
		editor.setTxt("after", null);
		box.endEdit(true);
		assertEquals("after", box.getText());
		// endEdit(true) commits the editor's text to the box and takes the editor out of its
		// parent.
		assertNull(editor.getParent());
	}
}
