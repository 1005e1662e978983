/*
 * Exercises the font page of the format dialog with a minimal Adapter and, for one part, a real
 * book. The page is filled from a FontSpec or a CellFormat, read back with getFormat or
 * applyToFormat, and its controls are fetched by id from p.controls. Two tests need a display: one
 * shows the page in a frame and types a size, the other paints the preview into an image and
 * counts the pixels that are not white.
 */
package com.f1j.swing.tools;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import org.junit.Test;

import com.f1j.awt.Adapter;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Palette;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.seldelor.util.Group;

public class FontFormatPanelTest {

	static Adapter adapter() {
		// The group is assigned in the instance initializer, before initColors below reads the
		// adapter.
		final Group g = new Group(java.util.Locale.US, java.util.Locale.US);
		Adapter ad = new Adapter() {
			{ group = g; }
			public void run() {}
			// These factories return null, so only code that creates none of these components can
			// run against this adapter.
			public com.f1j.ui.RadioComponent createRadioButton() { return null; }
			public com.f1j.ui.MultiFontTextArea createMultiFontTextArea(int bg) { return null; }
			public com.f1j.ui.ChartComponent createChart(com.elrevia.chart.ChartEngine e) { return null; }
			public Palette getPalette() { return new Palette(); }
			public void showError(Exception e) {}
		};
		ad.initColors();
		return ad;
	}

	@Test
	public void showsAFormatAndAppliesChangesBack() throws Throwable {
		FontFormatPanel p = new FontFormatPanel(adapter(), 15);
		ListCombo names = p.controls.getListCombo(654);
		NumberField size = (NumberField)p.controls.getEditField(655);
		TriStateCheckBox bold = p.controls.getCheckBox(657);
		TriStateCheckBox underline = p.controls.getCheckBox(660);
		TriStateCheckBox strikeout = p.controls.getCheckBox(659);

		FontSpec spec = new FontSpec("Serif", 210, true, false);
		spec.superscript = true; // the underline flag, as CellFormat stores it
		spec.level = 10;
		// Size 210 appears as 10.5: sizes are kept in twentieths of a point, 210 / 20 = 10.5, and
		// likewise 240 appears as 12.
		p.applyFontSpec(spec);
		assertEquals("10.5", size.getText());
		assertEquals("Serif", names.getSelectedText());
		assertTrue(bold.isSelected());
		assertTrue(underline.isSelected());
		assertFalse(strikeout.isSelected());

		// Read back, the page gives the same size, face, flags and colour level it was filled
		// with.
		FontSpec back = p.getFormat();
		assertEquals(210, back.getSize());
		assertTrue(back.isBold());
		assertFalse(back.isItalic());
		assertTrue(back.isSuperscript());
		assertEquals("Serif", back.getFaceName());
		assertEquals(10, back.getLevel());
		// colour 0, the default text colour, is shown and given back too
		spec.level = 0;
		p.applyFontSpec(spec);
		assertEquals(0, p.getFormat().getLevel());

		// load a cell format of a real book, change it in the page, write it back
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		CellFormat fmt = book.getCellFormat(0, 0, 0, 0, 1, 1);
		fmt.setFontName("SansSerif");
		fmt.setFontSize(240);
		fmt.setFontBold(false);
		fmt.setFontUnderline(false);
		p.loadFormat(fmt);
		assertEquals("12", size.getText());
		assertEquals("SansSerif", names.getSelectedText());
		assertFalse(bold.isSelected());

		bold.doClick(0);
		size.setText("14");
		// The typed 14 is stored as 14 * 20 = 280, and the toggled bold box sets bold on the cell
		// format.
		p.applyToFormat(fmt);
		assertTrue(fmt.isFontBold());
		assertEquals(280, fmt.getFontSize());
		assertEquals("SansSerif", fmt.getFontName());

		// [undefined] leaves every box and the color undefined
		p.controls.getButton(481).doClick(0);
		assertFalse(bold.hasValue());
		assertFalse(underline.hasValue());
		assertEquals("", size.getText());
		// Once the fields are undefined, getFormat throws a PanelException with message id 33
		// instead of returning a format.
		try {
			p.getFormat();
			fail("an undefined page gives no complete format");
		} catch (PanelException e) {
			assertEquals(33, e.messageId);
		}
	}

	@Test
	public void typingASizeIsReportedAsAChange() throws Exception {
		// only a showing page reports changes, so this needs a display; the page is shown and
		// typed into on the event thread, as a user types
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		// The page is built, shown and typed into on the event thread, so the change events are
		// delivered within this call.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			FontFormatPanel p = new FontFormatPanel(adapter(), 15);
			javax.swing.JFrame frame = new javax.swing.JFrame();
			try {
				frame.add(p);
				frame.pack();
				frame.setVisible(true);
				final int[] changes = new int[1];
				// A one-element array, so the lambda can count the events it receives.
				p.addActionListener(e -> changes[0]++);
				NumberField size = (NumberField)p.controls.getEditField(655);
				size.setText("14");
				// Setting the size field's text also selects the same value in the size list with
				// id 656.
				assertEquals("14", p.controls.getListCombo(656).getSelectedText());
				assertTrue(changes[0] > 0);
			} finally {
				frame.dispose();
			}
		});
	}

	@Test
	public void controlsShowTheirCaptions() {
		FontFormatPanel p = new FontFormatPanel(adapter(), 15);
		assertEquals("Bold", p.controls.getCheckBox(657).getText());
		assertEquals("Underline", p.controls.getCheckBox(660).getText());
		assertEquals("[undefined]", p.controls.getButton(481).getText());
		// a list comes after its label
		ListCombo sizes = p.controls.getListCombo(656);
		java.awt.Container pane = sizes.getParent();
		// The label is the component just before the list in its container's z-order.
		JLabel label = (JLabel)pane.getComponent(pane.getComponentZOrder(sizes) - 1);
		assertSame(p.controls.getControl(96), label);
		assertEquals("Size:", label.getText());
	}

	@Test
	public void previewShowsTheSampleText() throws Throwable {
		// the drawing context reads the screen resolution, so this needs a display (README)
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		FontFormatPanel p = new FontFormatPanel(adapter(), 15);
		p.applyFontSpec(new FontSpec("Serif", 480, true, false));
		// The preview gets a size of its own, as it is painted without any layout.
		p.previewPane.setSize(200, 80);
		BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 80);
		p.previewPane.paint(g);
		g.dispose();
		int dark = 0;
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 200; x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) dark++;
		assertTrue("the preview draws text", dark > 50);
	}
}
