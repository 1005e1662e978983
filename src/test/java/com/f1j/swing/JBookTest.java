/*
 * Opens a JBook in a 640×400 window, with a text field below it, before each test and drives it
 * through Robot and calls on its view. cell gives a cell's box in component pixels, and screen
 * turns such a point into a screen point for the mouse; shot captures only the component, so cell
 * boxes index its image directly. Sheet edits happen between getLock and releaseLock, always in
 * try/finally so that later paints are not blocked. The checks cover formatted values and
 * tooltips, repaints after a recalc or an entry, a sheet's option-button component, focus, and
 * paint waiting for the book lock.
 */
package com.f1j.swing;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.f1j.paint.Insets2;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellAttributes;
import com.f1j.spreadsheet.PaneLayout;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.seldelor.util.TokenCursor;
import com.seldelor.util.ValueFormat;

/**
 * A JBook in a window, driven by the mouse and keys through java.awt.Robot.
 */
public class JBookTest {
	JFrame frame;
	JBook jbook;
	BookImpl book;
	SheetImpl sheet;
	Robot robot;

	@Before
	public void open() throws Exception {
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		robot = new Robot();
		// Built on the event thread; invokeAndWait returns only once frame and jbook are set.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("JBook");
			jbook = new JBook();
			frame.add(jbook);
			// Gives the window a second component to take focus; tracksFocusAndTakesTheLockToPaint
			// clicks just below the JBook to reach it.
			frame.add(new JTextField(), java.awt.BorderLayout.SOUTH);
			frame.setBounds(20, 20, 640, 400);
			frame.setVisible(true);
		});
		book = jbook.getBook();
		sheet = book.sheets[0];
		robot.waitForIdle();
	}

	@After
	public void close() throws Exception {
		// frame is still null when the headless assumption stopped open before the window was
		// built.
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	View view() {
		return (View) jbook.getView();
	}

	/** The box of a cell in the component's pixels. */
	Insets2 cell(int row, int col) {
		Insets2 r = new Insets2();
		PaneLayout pane = view().getPane(63);
		// Fails the test when getRangeRect reports false for the single-cell range.
		assertTrue(pane.getRangeRect(row, col, row, col, r, true, true));
		return r;
	}

	/** The screen point at an offset from the component's corner. */
	Point screen(int x, int y) {
		Point p = jbook.getLocationOnScreen();
		return new Point(p.x + x, p.y + y);
	}

	void format(int row, int col, String code) {
		ValueFormat format = new ValueFormat(0, false);
		// The cursor comes from the book's group and is released once parse has read it. The new
		// attributes keep the default font.
		TokenCursor cursor = book.getGroup().allocateFromString(code);
		assertTrue(format.parse(book.getGroup(), cursor, null, book.getLocale()));
		book.getGroup().release(cursor);
		sheet.getCell(row, col).format = new CellAttributes(book.getDefaultFormat().font, format);
	}

	BufferedImage shot(String name) throws Exception {
		// Lets pending paints finish before the capture.
		robot.waitForIdle();
		BufferedImage img = robot.createScreenCapture(new Rectangle(screen(0, 0), jbook.getSize()));
		javax.imageio.ImageIO.write(img, "png", new java.io.File("target/" + name + ".png"));
		return img;
	}

	static boolean has(BufferedImage img, Insets2 box, Color colour) {
		// Right and bottom are exclusive; the comparison is exact, including alpha.
		for (int x = box.left; x < box.right; x++)
			for (int y = box.top; y < box.bottom; y++)
				if (img.getRGB(x, y) == colour.getRGB())
					return true;
		return false;
	}

	@Test
	public void showsValuesThroughFormatsAndRepaintsAfterAChange() throws Exception {
		book.getLock();
		try {
			sheet.setEntry(0, 0, "42");
			sheet.setEntry(0, 1, "=A1*2");
			// The test expects this number under yyyy-mm-dd to show as 2000-01-01.
			sheet.setEntry(0, 2, "36526");
			format(0, 2, "yyyy-mm-dd");
			sheet.setEntry(0, 3, "-5");
			// The section after the semicolon formats negatives, so D1 paints red while A1 (42)
			// does not.
			format(0, 3, "0;[Red]-0");
			// a formula on a sheet that the window does not show; an internal failure shows as #N/A
			book.insertSheets(1, 1);
			book.sheets[1].setEntry(0, 0, "=2*3");
			// Sheet2 is the sheet inserted at index 1; its A1 is 6, so E1 is expected to be 7.
			sheet.setEntry(0, 4, "=Sheet2!A1+1");
			sheet.setEntry(0, 5, "0");
			sheet.getCell(0, 5).setError((short) 8);
		} finally {
			book.releaseLock();
		}
		// the book recalculates when the window paints it
		jbook.repaint();
		BufferedImage img = shot("jbook");
		assertEquals("84", view().getToolTipText(cell(0, 1).left + 5, cell(0, 1).top + 5));
		assertEquals("2000-01-01", view().getToolTipText(cell(0, 2).left + 5, cell(0, 2).top + 5));
		assertEquals("7", view().getToolTipText(cell(0, 4).left + 5, cell(0, 4).top + 5));
		assertEquals("#N/A", view().getToolTipText(cell(0, 5).left + 5, cell(0, 5).top + 5));
		assertTrue(has(img, cell(0, 3), Color.red));
		assertFalse(has(img, cell(0, 0), Color.red));
		assertTrue(has(img, cell(0, 0), Color.black));

		// a new value of the formula repaints its cell
		Insets2 b1 = cell(0, 1);
		int[] before = img.getRGB(b1.left, b1.top, b1.right - b1.left, b1.bottom - b1.top, null, 0, b1.right - b1.left);
		book.getLock();
		try {
			// B1 goes from 84 to 10, so its pixels must change after the recalc.
			sheet.setEntry(0, 0, "5");
			book.getCalcEngine().recalc(book, false, true);
		} finally {
			book.releaseLock();
		}
		img = shot("jbook2");
		int[] after = img.getRGB(b1.left, b1.top, b1.right - b1.left, b1.bottom - b1.top, null, 0, b1.right - b1.left);
		assertFalse(java.util.Arrays.equals(before, after));

		// the panel's tooltip is the view's text for the point
		Insets2 d1 = cell(0, 3);
		// A MOUSE_MOVED event over D1; the panel's tooltip text must equal the view's.
		MouseEvent at = new MouseEvent(jbook, MouseEvent.MOUSE_MOVED, 0, 0, d1.left + 5, d1.top + 5, 0, false);
		assertEquals("-5", jbook.getToolTipText(at));

		// an option button shows with its sheet only
		sheet.addGRObject((short) 12, 1.0, 3.0, 3.0, 4.0);
		view().invalidate();
		robot.waitForIdle();
		assertEquals(1, jbook.getComponentCount());
		SwingUtilities.invokeAndWait(() -> jbook.setSheet(1));
		robot.waitForIdle();
		assertEquals(0, jbook.getComponentCount());
		SwingUtilities.invokeAndWait(() -> jbook.setSheet(0));
		robot.waitForIdle();
		assertEquals(1, jbook.getComponentCount());
	}

	static int[] pixels(BufferedImage img, Insets2 box) {
		// Row-major, with the scan size equal to the box width.
		return img.getRGB(box.left, box.top, box.right - box.left, box.bottom - box.top, null, 0, box.right - box.left);
	}

	@Test
	public void paintsValuesEnteredWhileShown() throws Exception {
		book.getLock();
		try {
			sheet.setEntry(0, 0, "10");
			sheet.setEntry(3, 0, "=SUM(A1:A3)");
		} finally {
			book.releaseLock();
		}
		jbook.repaint();
		BufferedImage img = shot("jbook-entry");
		int[] a1 = pixels(img, cell(0, 0)), a4 = pixels(img, cell(3, 0));
		// the host asks for no repaint: entered and emptied values reach the view as formula results do
		book.getLock();
		try {
			sheet.setEntry(0, 0, "100");
			sheet.setEntry(0, 1, "World");
		} finally {
			book.releaseLock();
		}
		img = shot("jbook-entry2");
		assertFalse(java.util.Arrays.equals(a1, pixels(img, cell(0, 0))));
		// A4 sums A1:A3, so changing A1 from 10 to 100 must repaint A4 too.
		assertFalse(java.util.Arrays.equals(a4, pixels(img, cell(3, 0))));
		assertTrue(has(img, cell(0, 1), Color.black));
		book.getLock();
		try {
			sheet.setEntry(0, 1, "");
		} finally {
			book.releaseLock();
		}
		// Emptying B1 must clear its black text.
		assertFalse(has(shot("jbook-entry3"), cell(0, 1), Color.black));
	}

	@Test
	public void tracksFocusAndTakesTheLockToPaint() throws Exception {
		Insets2 a1 = cell(2, 2);
		Point p = screen(a1.left + 5, a1.top + 5);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		// Clicking C3 gives the JBook focus and makes row 2 active; the next click lands on the
		// text field below.
		assertTrue(jbook.isFocus());
		assertEquals(2, view().getSelection().activeCell.row);
		p = screen(5, jbook.getHeight() + 5);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertFalse(jbook.isFocus());

		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// Paints into a 200×100 off-screen image on a separate thread while this thread holds the
		// book lock.
		Thread painter = new Thread(() -> jbook.paint(img.getGraphics()));
		book.getLock();
		try {
			painter.start();
			painter.join(300);
			// Still alive after 300 ms: paint waits for the lock. After the release it must finish
			// within 5 s.
			assertTrue(painter.isAlive());
		} finally {
			book.releaseLock();
		}
		painter.join(5000);
		assertFalse(painter.isAlive());
	}
}
