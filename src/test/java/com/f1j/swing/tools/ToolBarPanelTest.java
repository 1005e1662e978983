package com.f1j.swing.tools;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.junit.Test;

public class ToolBarPanelTest {

	/** A plain square icon of the given size. */
	static Icon icon(final int size) {
		return new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.RED);
				g.fillRect(x, y, size, size);
			}
			public int getIconWidth() { return size; }
			public int getIconHeight() { return size; }
		};
	}

	@Test
	public void buttonsSendCommandsAndTakeTheirStateFromTheListener() {
		ToolBarPanel bar = new ToolBarPanel();
		final List<Integer> got = new ArrayList<Integer>();
		final Icon swapped = icon(16);
		ToolCommandListener l = new ToolCommandListener() {
			public void commandPerformed(int cmd, int arg, Component src) { got.add(cmd); got.add(arg); }
			public void updateItem(ToolItemState s, Component c) {
				s.enabled = s.command != 2;
				s.selected = s.command == 3;
				s.visible = s.command != 5;
				if (s.command == 1) s.icon = swapped;
			}
		};
		bar.listener = l;
		ToolButton b1 = new ToolButton(bar, l, 1, "One", icon(16));
		ToolButton b2 = new ToolButton(bar, l, 2, "Two", icon(24));
		ToggleToolButton t3 = new ToggleToolButton(bar, l, 3, "Three", icon(16));
		ToolButton b5 = new ToolButton(bar, l, 5, "Five", icon(16));
		bar.add(b1); bar.add(b2); bar.add(t3); bar.add(b5);
		bar.updateUI(); // empty the shared size cache left by other tool bars
		bar.updateButtons();

		assertTrue(b1.isEnabled());
		assertFalse(b2.isEnabled());
		assertTrue(t3.isEnabled());
		assertTrue(t3.isSelected());
		assertFalse(b5.isVisible());
		assertSame(swapped, b1.getIcon());

		// every visible button takes the size of the largest natural button; a hidden one none
		Dimension big = b2.getNaturalSize();
		assertTrue(big.width > b1.getNaturalSize().width);
		assertEquals(big, b1.getPreferredSize());
		assertEquals(big, t3.getPreferredSize());
		assertEquals(new Dimension(0, 0), b5.getPreferredSize());

		// greyed icons are made on demand and dropped when the icon changes
		Icon grey = b2.getDisabledIcon();
		assertNotNull(grey);
		assertEquals(24, grey.getIconWidth());
		assertSame(grey, b2.getDisabledIcon());
		b2.setIcon(icon(20));
		assertNotSame(grey, b2.getDisabledIcon());

		b1.doClick(0);
		t3.doClick(0);
		assertEquals(java.util.Arrays.asList(1, 0, 3, 0), got);
		assertFalse(t3.isSelected());
	}

	@Test
	public void aButtonWithNoOtherToolButtonKeepsItsOwnSize() {
		ToolBarPanel bar = new ToolBarPanel();
		ToggleToolButton only = new ToggleToolButton(bar, null, 1, "One", icon(16));
		bar.add(only);
		bar.add(new SortedComboBox(null, 2, "Two"));
		bar.updateUI(); // empty the shared size cache left by other tool bars
		assertEquals(only.getNaturalSize(), only.getPreferredSize());
		assertTrue(only.getPreferredSize().width > 16);
	}
}
