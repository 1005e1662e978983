/*
 * open shows a 640 by 400 frame holding a JBook before each test, and close disposes it
 * afterwards. Tests change cells through enter, which holds the book lock. Otherwise they act only
 * through Robot mouse and key events, at screen points worked out from the cell and object
 * rectangles of the view's pane. Each helper ends with waitForIdle so the events are handled
 * before the asserts, and Ctrl+Z is used to undo range moves and insertions.
 */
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
		// Robot and a visible frame need a display, so the tests are skipped when there is none.
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		robot = new Robot();
		// The frame is built on the Swing thread; invokeAndWait returns only afterwards, so jbook
		// is set when getBook runs below.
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
		// frame stays null when the assumption in open skips the test, and JUnit still runs close
		// then.
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	View view() {
		return (View) jbook.getView();
	}

	Insets2 cell(int row, int col) {
		Insets2 r = new Insets2();
		// The rectangle is in component pixels; drag and click add the component's screen
		// position.
		assertTrue(view().getPane(63).getRangeRect(row, col, row, col, r, true, true));
		return r;
	}

	void enter(int row, int col, String entry) throws Exception {
		// The lock is held for the entry and the recalculation and released in finally, even if
		// either throws.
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
		// The modifier key is pressed before the button and released after it, so it is down for
		// the whole drag.
		if (modifierKey != 0)
			robot.keyPress(modifierKey);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Four equal steps give the view intermediate moves: from x 10 to 50 the pointer visits
		// 20, 30, 40 and 50.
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
		// The active cell is put at the range's top-left corner.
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
		// References follow the moved cells: the sum now names B4:B5, and C2's =A1*10 still gives
		// 10.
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

		// A2 moved onto A1 shrinks the sum to A1:A1; the undo brings back the formula as it was
		enter(1, 0, "2");
		select(1, 0, 1, 0);
		Insets2 a2 = cell(1, 0);
		drag(a2.right - 1, a2.top + 5, a1.right - 10, a1.top + 5, 0);
		assertEquals("SUM(A1:A1)", formula(0, 2));
		key(KeyEvent.VK_Z, true);
		assertEquals("SUM(A1:A2)", formula(0, 2));
		// After the undo, C1 recalculates to 3, the sum of 1 and 2.
		assertEquals("3", sheet.getText(0, 2));
	}

	@Test
	public void dragsARowBorderAndAutoFitsOnADoubleClick() throws Exception {
		PaneLayout pane = view().getPane(63);
		// entries[2] is row 3, and end is its bottom edge in pixels; x is half of paneStart, left
		// of the first column.
		int border = pane.rows.entries[2].end;
		int size = pane.rows.entries[2].getSize();
		int x = pane.cols.paneStart / 2;
		// pressed 2 pixels below the border of row 3: row 3 is resized, not a row below it
		drag(x, border + 2, x, border + 12, 0);
		// Heights are in twips, 15 per pixel at 96 dpi: a 20-pixel row dragged 12 pixels lower
		// becomes 32 × 15 = 480.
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
		// The auto-fit height scales 255 by the font size ratio 400/200, giving 510.
		assertEquals(400 * 255 / 200, sheet.getRowHeight(2));

		// at 200% a pixel is half a pixel of the row at 100%
		sheet.getDisplaySettings().setZoom(200);
		// The pane is fetched again after invalidate so its entries reflect the zoom; a height
		// then gets 1440/192 = 7.5 twips per pixel.
		view().invalidate();
		pane = view().getPane(63);
		border = pane.rows.entries[5].end;
		size = pane.rows.entries[5].getSize();
		drag(x, border + 2, x, border + 22, 0);
		assertEquals((size + 22) * 1440 / 192, sheet.getRowHeight(5));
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

	Insets2 box(GRObject object) {
		return view().getPane(63).findObject(object).rect;
	}

	void click(int x, int y, int count) {
		Point p = jbook.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		for (int i = 0; i < count; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	@Test
	public void insertsATextBoxByDraggingAndUndoes() throws Exception {
		ViewContext ctx = (ViewContext) view().getViewContext();
		// Insert type 6 makes the next drag draw a text box from the press point to the release
		// point; the type goes back to 0 after one insertion.
		ctx.setInsertType((short) 6);
		Insets2 b2 = cell(1, 1);
		drag(b2.left + 3, b2.top + 3, b2.left + 103, b2.top + 53, 0);
		GRObject box = sheet.getFirstGRObject();
		assertEquals(6, box.getType());
		Insets2 r = box(box);
		assertEquals(b2.left + 3, r.left, 1);
		assertEquals(b2.top + 3, r.top, 1);
		assertEquals(b2.left + 103, r.right, 1);
		assertEquals(b2.top + 53, r.bottom, 1);
		assertEquals(0, ctx.getInsertType());
		key(KeyEvent.VK_Z, true);
		assertNull(sheet.getFirstGRObject());

		// an option button's component goes with it
		ctx.setInsertType((short) 12);
		drag(b2.left + 3, b2.top + 3, b2.left + 103, b2.top + 23, 0);
		// An option button also adds a Swing component to the JBook, which the undo removes.
		assertEquals(1, jbook.getComponentCount());
		key(KeyEvent.VK_Z, true);
		assertEquals(0, jbook.getComponentCount());
	}

	@Test
	public void movesAnObjectByDragAndArrowAndEscCancels() throws Exception {
		GRObject box = sheet.addGRObject((short) 6, 1.0, 1.0, 3.0, 4.0);
		view().invalidate();
		// A copy of the box's edges, kept as the starting point while the object moves.
		Insets2 r = new Insets2(box(box).left, box(box).top, box(box).right, box(box).bottom);
		drag(r.left + 20, r.top + 20, r.left + 60, r.top + 50, 0);
		// Dragging by (40, 30) moves the object by the same amount, within a pixel.
		assertEquals(r.left + 40, box(box).left, 1);
		assertEquals(r.top + 30, box(box).top, 1);

		r = new Insets2(box(box).left, box(box).top, box(box).right, box(box).bottom);
		Point p = jbook.getLocationOnScreen();
		robot.mouseMove(p.x + r.left + 20, p.y + r.top + 20);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// An arrow key pressed while the button is held moves the object one pixel right.
		key(KeyEvent.VK_RIGHT, false);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertEquals(r.left + 1, box(box).left, 1);
		assertTrue(box(box).left > r.left);

		r = new Insets2(box(box).left, box(box).top, box(box).right, box(box).bottom);
		robot.mouseMove(p.x + r.left + 20, p.y + r.top + 20);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(p.x + r.left + 70, p.y + r.top + 60);
		robot.waitForIdle();
		// Esc during the drag cancels it, so the release leaves the object where it started.
		key(KeyEvent.VK_ESCAPE, false);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertEquals(r.left, box(box).left);
		assertEquals(r.top, box(box).top);
	}

	@Test
	public void clicksAnOptionButtonAndEditsATextBoxInPlace() throws Exception {
		// The three buttons sit inside the group two rows apart. The group is linked in mode 1 to
		// F1 and the text box to G1, that is row 0, columns 5 and 6.
		RadioGroup group = (RadioGroup) sheet.addGRObject((short) 0, 1.0, 1.0, 3.0, 7.0);
		for (int i = 0; i < 3; i++) {
			RadioButton button = (RadioButton) sheet.addGRObject((short) 12, 1.1, 1.5 + 2 * i, 2.9, 2.5 + 2 * i);
			button.label = "Option " + (i + 1);
			group.addObject(button);
		}
		group.updateMode = 1;
		group.row = 0;
		group.col = 5;
		FormattedTextObject text = (FormattedTextObject) sheet.addGRObject((short) 6, 4.0, 1.0, 6.0, 4.0);
		text.updateMode = 1;
		text.row = 0;
		text.col = 6;
		text.setText("box");
		view().invalidate();
		robot.waitForIdle();

		RadioButton second = (RadioButton) group.getObject(1);
		Insets2 b = box(second);
		click(b.left + 8, (b.top + b.bottom) / 2, 1);
		assertTrue(second.isChecked());
		assertFalse(((RadioButton) group.getObject(0)).isChecked());
		// In mode 1, F1 receives the group's value as a number.
		assertEquals(group.getValue(), (int) sheet.getCellNumber(0, 5, false));

		Insets2 t = box(text);
		// A double click opens the in-place editor; typing "hi" and then clicking A10 outside the
		// box ends editing and commits the text to the box and G1.
		click(t.left + 10, t.top + 10, 2);
		assertTrue(((ViewContext) view().getViewContext()).isEditing());
		javax.imageio.ImageIO.write(robot.createScreenCapture(new Rectangle(jbook.getLocationOnScreen(), jbook.getSize())), "png", new java.io.File("target/objects.png"));
		robot.keyPress(KeyEvent.VK_H);
		robot.keyRelease(KeyEvent.VK_H);
		robot.keyPress(KeyEvent.VK_I);
		robot.keyRelease(KeyEvent.VK_I);
		robot.waitForIdle();
		Insets2 a10 = cell(9, 0);
		click(a10.left + 5, a10.top + 5, 1);
		assertFalse(((ViewContext) view().getViewContext()).isEditing());
		assertEquals("hi", text.getText());
		assertEquals("hi", sheet.getText(0, 6));

		// the box shows each run in its own font and colour, aligned as it is set
		text.setFontColor(0xFF0000, 1, 1);
		text.setHorizontalAlignment(3);
		view().invalidate();
		robot.waitForIdle();
		Point p = jbook.getLocationOnScreen();
		// The capture leaves out 2 pixels on each side. Exact red pixels show the run at index 1,
		// the "i", and with alignment 3 no non-white pixel may fall in the left half.
		java.awt.image.BufferedImage img = robot.createScreenCapture(new Rectangle(p.x + t.left + 2, p.y + t.top + 2, t.right - t.left - 4, t.bottom - t.top - 4));
		int red = 0, left = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				red += img.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
				left += x < img.getWidth() / 2 && (img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
			}
		assertTrue(red > 0);
		assertEquals(0, left);
	}
}
