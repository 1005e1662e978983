package com.f1j.spreadsheet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.swing.JBook;

/**
 * The mouse tools of a sheet view, on a JBook in a window driven by java.awt.Robot.
 */
public class ViewToolsTest {
	JFrame frame;
	JBook jbook;
	BookImpl book;
	SheetImpl sheet;
	Robot robot;

	@Before
	public void open() throws Exception {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		robot = new Robot();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("tools");
			jbook = new JBook();
			frame.add(jbook);
			frame.setBounds(20, 20, 640, 400);
			frame.setVisible(true);
		});
		book = jbook.getBook();
		sheet = book.sheets[0];
		robot.waitForIdle();
	}

	@After
	public void close() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	View view() {
		return (View) jbook.getView();
	}

	Insets2 cell(int row, int col) {
		Insets2 r = new Insets2();
		assertTrue(view().getPane(63).getRangeRect(row, col, row, col, r, true, true));
		return r;
	}

	void enter(int row, int col, String entry) throws Exception {
		book.getLock();
		try {
			sheet.setEntry(row, col, entry);
			book.getCalcEngine().recalc(book, false, true);
		} finally {
			book.releaseLock();
		}
	}

	String formula(int row, int col) {
		return book.getCalcEngine().unparse(sheet.getCell(row, col).getFormula(), book, sheet, row, col, book.getLocale()).toString();
	}

	/** Press at a point of the component, move in steps to another and release. */
	void drag(int x1, int y1, int x2, int y2, int modifierKey) {
		Point p = jbook.getLocationOnScreen();
		robot.mouseMove(p.x + x1, p.y + y1);
		if (modifierKey != 0)
			robot.keyPress(modifierKey);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 4; i++)
			robot.mouseMove(p.x + x1 + (x2 - x1) * i / 4, p.y + y1 + (y2 - y1) * i / 4);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		if (modifierKey != 0)
			robot.keyRelease(modifierKey);
		robot.waitForIdle();
	}

	void key(int code, boolean control) {
		if (control)
			robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(code);
		robot.keyRelease(code);
		if (control)
			robot.keyRelease(KeyEvent.VK_CONTROL);
		robot.waitForIdle();
	}

	void select(int r1, int c1, int r2, int c2) {
		view().getSelection().setSelection(r1, c1, r2, c2, r1, c1, r1, c1);
	}

	@Test
	public void dragsASelectedRangeByItsBorderAndUndoes() throws Exception {
		enter(0, 0, "1");
		enter(4, 1, "99");
		enter(0, 2, "=SUM(A1:A2)");
		enter(1, 2, "=A1*10");
		select(0, 0, 1, 0);
		Insets2 a1 = cell(0, 0), b4 = cell(3, 1);
		// from the right border of A1:A2 to B4: the range moves 3 rows down and 1 column right
		drag(a1.right - 1, a1.top + 5, b4.left + 5, b4.top + 5, 0);
		assertNull(sheet.getCell(0, 0));
		assertEquals("1", sheet.getText(3, 1));
		assertNull(sheet.getCell(4, 1));
		assertEquals("SUM(B4:B5)", formula(0, 2));
		assertEquals("10", sheet.getText(1, 2));
		assertEquals(3, view().getSelection().getRange(0).firstRow);
		javax.imageio.ImageIO.write(robot.createScreenCapture(new Rectangle(jbook.getLocationOnScreen(), jbook.getSize())), "png", new java.io.File("target/rangemove.png"));

		key(KeyEvent.VK_Z, true);
		assertEquals("1", sheet.getText(0, 0));
		assertEquals("99", sheet.getText(4, 1));
		assertNull(sheet.getCell(3, 1));
		assertEquals("SUM(A1:A2)", formula(0, 2));
		assertEquals(0, view().getSelection().getRange(0).firstRow);

		// with the copy key the source stays
		drag(a1.right - 1, a1.top + 5, b4.left + 5, b4.top + 5, KeyEvent.VK_CONTROL);
		assertEquals("1", sheet.getText(0, 0));
		assertEquals("1", sheet.getText(3, 1));
		assertEquals("SUM(A1:A2)", formula(0, 2));
	}

	@Test
	public void dragsARowBorderAndAutoFitsOnADoubleClick() throws Exception {
		PaneLayout pane = view().getPane(63);
		int border = pane.rows.entries[2].end;
		int size = pane.rows.entries[2].getSize();
		int x = pane.cols.paneStart / 2;
		// pressed 2 pixels below the border of row 3: row 3 is resized, not a row below it
		drag(x, border + 2, x, border + 12, 0);
		assertEquals((size + 12) * 1440 / 96, sheet.getRowHeight(2));
		assertEquals(255, sheet.getRowHeight(3));

		enter(2, 0, "big");
		sheet.getCell(2, 0).format = new CellAttributes(new FontSpec("Arial", 400, false, false), book.getDefaultFormat().numberFormat);
		int end = view().getPane(63).rows.entries[2].end;
		Point p = jbook.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + end);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertEquals(400 * 255 / 200, sheet.getRowHeight(2));
	}

	@Test
	public void passThroughTakesEveryPressAndDoesNothing() throws Exception {
		enter(0, 0, "1");
		select(0, 0, 0, 0);
		view().passThrough = true;
		Insets2 a1 = cell(0, 0), c5 = cell(4, 2);
		drag(a1.right - 1, a1.top + 5, c5.left + 5, c5.top + 5, 0);
		assertEquals("1", sheet.getText(0, 0));
		assertEquals(0, view().getSelection().activeCell.row);
	}
}
