package com.f1j.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.f1j.paint.FontSpec;
import com.f1j.paint.TextRuns;
import com.f1j.swing.JBook;

import org.junit.Before;
import org.junit.Test;

public class RichTextAreaTest
{
	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	@Test
	public void keepsFontRunsOverTheText()
	{
		RichTextArea t = new RichTextArea(new JBook().getAdapter(), 1);
		FontSpec serif = new FontSpec("Serif", 240, false, false);
		assertTrue(t.setTxt("Hello world", serif));
		assertFalse(t.setTxt("Hello world", serif));
		// 12 points at 96 dpi are 16 pixels
		assertEquals(16, t.getFont().getSize());

		// the selection end is exclusive
		t.select(0, 4);
		t.setFontBold(true);
		TextRuns runs = t.getRuns();
		assertTrue(runs.fontAt(runs.indexAt(3)).bold);
		assertFalse(runs.fontAt(runs.indexAt(4)).bold);
		assertEquals("Serif", runs.fontAt(runs.indexAt(5)).getFaceName());

		t.insert(11, "!");
		t.insert(6, "big ");
		assertEquals("Hello big world!", t.getTxt());
		assertFalse(runs.fontAt(runs.indexAt(15)).bold);
		t.remove(0, 2);
		assertEquals("llo big world!", t.getTxt());
		assertTrue(runs.fontAt(runs.indexAt(1)).bold);
		assertFalse(runs.fontAt(runs.indexAt(2)).bold);

		// the widget shows a font given to the whole text
		assertTrue(t.setFnt(new FontSpec("Serif", 240, false, true), 0, 14));
		assertTrue(t.getFont().isItalic());
		assertEquals(1, runs.count());

		// a new text takes the given font
		t.select(0, 5);
		t.setFontBold(true);
		assertTrue(t.setTxt("Second", serif));
		assertEquals(1, runs.count());
		assertFalse(runs.fontAt(0).bold);
	}
}
