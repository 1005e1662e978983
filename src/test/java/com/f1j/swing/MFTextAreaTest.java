package com.f1j.swing;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.Test;

import com.f1j.paint.FontSpec;
import com.f1j.paint.TextRuns;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.ui.TextChangeListener;
import com.f1j.ui.TextInput;
import com.seldelor.util.Group;

public class MFTextAreaTest {

	@Test
	public void keepsStyledTextAsFontRuns() throws Throwable {
		// The program drives its editor on the event thread. Off it, getRuns read the document
		// while the event thread updated the views after a font change, and could get a wrong run.
		try {
			SwingUtilities.invokeAndWait(this::keepsStyledTextOnTheEventThread);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private void keepsStyledTextOnTheEventThread() {
		BookImpl book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		SheetAdapter ad = new SheetAdapter();
		ad.setBook(book);
		MFTextArea t = new MFTextArea(ad, 9);

		FontSpec plain = new FontSpec("Serif", 240, false, false);
		plain.level = 8;
		assertTrue(t.setTxt("Hello world", plain));
		FontSpec bold = new FontSpec("Serif", 240, true, false);
		bold.level = 10;
		t.setFnt(bold, 0, 5);

		TextRuns r = t.getRuns();
		FontSpec first = r.fontAt(r.indexAt(4)), rest = r.fontAt(r.indexAt(5));
		assertTrue(first.isBold());
		assertEquals(10, first.getLevel());
		assertEquals(240, first.getSize());
		assertEquals("Serif", first.getFaceName());
		assertFalse(rest.isBold());
		assertEquals(8, rest.getLevel());
		// an attribute a font does not carry starts no run
		javax.swing.text.SimpleAttributeSet back = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setBackground(back, java.awt.Color.YELLOW);
		t.getStyledDocument().setCharacterAttributes(7, 2, back, false);
		assertEquals(2, t.getRuns().count());

		final List<int[]> ev = new ArrayList<int[]>();
		t.addListener(new TextChangeListener() {
			public void textChanged(TextInput src, int code, int off, int len) {
				if (code == 2 || code == 3)
					ev.add(new int[] {code, off, len});
			}
		});
		t.insert(5, ",");
		assertEquals("Hello, world", t.getTxt());
		assertEquals(1, ev.size());
		assertArrayEquals(new int[] {2, 5, 1}, ev.get(0));
		t.remove(0, 1);
		assertArrayEquals(new int[] {3, 0, 1}, ev.get(1));

		// select with an exclusive end takes the whole text
		t.select(0, t.getTxt().length());
		assertEquals(t.getTxt(), t.getSelectedText());

		// the underline flag of the runs is the superscript flag, as in CellFormat
		t.select(0, 4);
		t.setFontUnderline(true);
		assertTrue(t.getRuns().fontAt(0).isSuperscript());

		assertTrue(t.setHorzAlign(2));
		assertEquals(2, t.getHorzAlign());
		assertEquals(StyleConstants.ALIGN_CENTER,
				StyleConstants.getAlignment(t.getStyledDocument().getParagraphElement(0).getAttributes()));
	}
}
