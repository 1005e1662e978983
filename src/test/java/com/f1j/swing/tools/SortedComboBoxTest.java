package com.f1j.swing.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.seldelor.util.Group;

public class SortedComboBoxTest {

	@Test
	public void sortsWithoutCaseAndSelectsSilently() {
		final List<Integer> got = new ArrayList<Integer>();
		ToolCommandListener l = new ToolCommandListener() {
			public void commandPerformed(int cmd, int arg, Component src) { got.add(cmd); }
			public void updateItem(ToolItemState s, Component c) {
				s.enabled = true;
				s.index = 2;
			}
		};
		SortedComboBox cb = new SortedComboBox(l, 4, "Names");
		cb.setSorting(true, true, new Group(java.util.Locale.US, java.util.Locale.US));
		cb.addItems(new Object[] {"b", "A", "c", "\u00e9clair", "Z"});
		cb.addItem("a");

		// locale order, case ignored; an equal item goes after the one already there
		assertEquals(6, cb.getItemCount());
		String[] want = {"A", "a", "b", "c", "\u00e9clair", "Z"};
		for (int i = 0; i < want.length; i++)
			assertEquals(want[i], cb.getItemAt(i));
		assertEquals(4, cb.indexOf("\u00e9clair"));
		assertEquals(-1, cb.indexOf("B"));
		assertTrue(got.isEmpty()); // the first add selected an item without a command

		cb.selectIndex(3);
		assertEquals("c", cb.getSelectedItem());
		assertTrue(got.isEmpty());

		cb.beginUpdate();
		cb.setSelectedIndex(1);
		cb.endUpdate();
		assertTrue(got.isEmpty());

		cb.setSelectedIndex(2);
		assertEquals(java.util.Arrays.asList(4), got);

		// the tool bar refresh selects what the listener says, without a command
		ToolBarPanel bar = new ToolBarPanel();
		bar.listener = l;
		bar.add(cb);
		cb.setSelectedIndex(0);
		got.clear();
		bar.updateButtons();
		assertEquals(2, cb.getSelectedIndex());
		assertTrue(got.isEmpty());
	}
}
