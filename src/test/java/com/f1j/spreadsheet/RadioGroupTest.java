/*
 * setUp builds an option group, made with type code 0, on a fresh US-locale book. It gives the
 * group three option buttons A, B and C, each added to the sheet's object table and then to the
 * group, and points the group at row 3, column 2. The tests check that only one button is checked
 * at a time, how the linked cell follows in modes 1 and 2, adding a checked button to a group,
 * link rows moved by fixup, the records the group writes, and printing into an image.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.f1j.awt.Adapter;
import com.f1j.awt.AwtFactory;
import com.f1j.paint.Insets2;
import com.f1j.swing.JBook;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Group;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RadioGroupTest
{
	private BookImpl book;
	private SheetImpl sheet;
	private RadioGroup group;
	private RadioButton a, b, c;

	private RadioButton button(String label) throws F1Exception
	{
		RadioButton button = (RadioButton) sheet.createObject((short) 12);
		button.label = label;
		sheet.objectTable.add(button);
		group.addObject(button);
		return button;
	}

	@Before
	public void setUp() throws F1Exception
	{
		book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		sheet = book.sheets[0];
		group = (RadioGroup) sheet.createObject((short) 0);
		sheet.objectTable.add(group);
		a = button("A");
		b = button("B");
		c = button("C");
		group.row = 3;
		group.col = 2;
	}

	@Test
	public void oneButtonIsCheckedAndTheCellFollows() throws Exception
	{
		// contains gives null for a: once added to the group, the button is reached through the
		// group instead.
		assertNull(sheet.objectTable.contains(a));
		assertSame(group, a.getGroup());
		group.updateMode = 1;
		a.setSelected(true);
		// Checking B unchecks A; in mode 1 the cell at row 3, column 2 receives the group's value
		// as a number.
		b.setSelected(true);
		assertFalse(a.isChecked());
		assertTrue(b.isChecked());
		assertEquals(1, group.getValue());
		assertEquals("B", group.getText());
		assertEquals(1, sheet.getCellNumber(3, 2, false), 0);
		group.setValue(0);
		assertTrue(c.isChecked());
		assertEquals(0, sheet.getCellNumber(3, 2, false), 0);
		// Mode 1 refuses setText; in mode 2 setText takes a button label, and the cell holds that
		// text.
		FormattedTextObjectTest.assertRefused(() -> group.setText("Z"));

		group.updateMode = 2;
		group.setText("A");
		assertEquals("A", sheet.getText(3, 2));
		sheet.setText(3, 2, "C");
		group.applyInitialValue();
		assertTrue(c.isChecked());
		assertFalse(a.isChecked());
		// a recalculation brings the cell's new value into the group
		sheet.setText(3, 2, "B");
		book.getCalcEngine().recalc(book, false, true);
		assertTrue(b.isChecked());

		List<GRObject> removed = new ArrayList<GRObject>();
		// Each of the three buttons is passed to the callback, and the group leaves the sheet's
		// table too.
		group.removeAllObjects(removed::add, true);
		assertEquals(3, removed.size());
		assertNull(sheet.objectTable.contains(group));
	}

	@Test
	public void anAddedCheckedButtonStaysCheckedUnlessTheGroupHasOne() throws Exception
	{
		RadioButton d = (RadioButton) sheet.createObject((short) 12);
		d.setSelected(true);
		// No button is checked in setUp, so d keeps its check; e arrives when d is already checked
		// and is cleared.
		group.addObject(d);
		assertTrue(d.isChecked());
		RadioButton e = (RadioButton) sheet.createObject((short) 12);
		e.setSelected(true);
		group.addObject(e);
		assertFalse(e.isChecked());
		assertTrue(d.isChecked());
	}

	@Test
	public void linkedFormulasFollowInsertedRows()
	{
		a.updateMode = 1;
		a.row = 4;
		a.col = 0;
		assertEquals(1, group.getFormulaCount());
		// the group's own link, which holds the choice, moves too
		group.updateMode = 1;
		group.row = 6;
		com.quavivan.calc.CalcEngine engine = (com.quavivan.calc.CalcEngine) book.getCalcEngine();
		// one row inserted above row 5
		engine.fixup(book, 0, 4, 0, 0, 1073741823, 32767, book, 0, 5, 0, 0, 1073741823, 32767, 0, null);
		assertEquals(5, a.row);
		assertEquals(0, a.col);
		assertEquals(7, group.row);
		assertEquals(2, group.col);
	}

	@Test
	public void recordKeepsModeRowAndColumn() throws Exception
	{
		group.updateMode = 2;
		group.row = 7;
		b.setSelected(true);
		ObjectRecords.Writer writer = new ObjectRecords.Writer(book);
		assertTrue(group.writeObj(writer));

		ObjectRecords.Reader reader = ObjectRecords.read(writer);
		RadioGroup back = new RadioGroup(sheet);
		back.readRecord(reader);
		assertEquals(2, back.updateMode);
		assertEquals(7, back.row);
		assertEquals(2, back.col);
		// The third record holds button B, so the group's record comes first and A's second.
		reader.nextRecord();
		reader.nextRecord();
		RadioButton second = new RadioButton(sheet);
		second.readRecord(reader);
		assertEquals("B", second.getText());
		assertTrue(second.isChecked());
	}

	/**
	 * Looks for any pure black pixel inside the box, clipped to the image.
	 */
	private static boolean inked(BufferedImage img, Insets2 box)
	{
		for (int x = Math.max(0, box.left); x < Math.min(img.getWidth(), box.right); x++)
			for (int y = Math.max(0, box.top); y < Math.min(img.getHeight(), box.bottom); y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == 0)
					return true;
		return false;
	}

	@Test
	public void printingDrawsEachButtonInItsBox() throws Exception
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		a.setPos(1, 1, 3, 2);
		b.setPos(1, 3, 3, 4);
		c.setPos(1, 5, 3, 6);
		group.recalcBounds();
		b.setSelected(true);
		BufferedImage img = new BufferedImage(300, 160, BufferedImage.TYPE_INT_RGB);
		JBook component = new JBook();
		Adapter adapter = (Adapter) component.getAdapter();
		com.f1j.paint.DrawContext g = AwtFactory.getInstance().acquireContext(component, img.createGraphics(), adapter, true, adapter.getGroup());
		g.setValue(new com.f1j.paint.CellValue(1, 1, 0, false));
		// The whole image is filled before printing, and the last check needs that fill to be
		// other than black.
		g.fillRect(0, 0, 300, 160);
		g.setPrinting(true);
		DrawContext dc = new DrawContext(sheet, g);
		Insets2 groupBox = new Insets2();
		dc.toBounds(group.m_pos, groupBox);
		// printTo draws from the group's top-left corner, so the origin moves there for the call
		// and back after it.
		g.translate(groupBox.left, groupBox.top);
		group.printTo(dc, null, groupBox.right - groupBox.left, groupBox.bottom - groupBox.top, new Insets2(0, 0, 300, 160));
		g.translate(-groupBox.left, -groupBox.top);
		javax.imageio.ImageIO.write(img, "png", new java.io.File("target/radio-group-print.png"));
		for (RadioButton button : new RadioButton[] { a, b, c })
		{
			Insets2 box = new Insets2();
			dc.toBounds(button.m_pos, box);
			assertTrue(inked(img, box));
		}
		// Nothing black may appear in the strip left of the group's box.
		assertFalse(inked(img, new Insets2(0, 0, groupBox.left, 160)));
	}
}
