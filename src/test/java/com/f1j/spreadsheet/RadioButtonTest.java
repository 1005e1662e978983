/*
 * Creates an option button with object type 12 and its Swing peer. It checks that the peer shows
 * the label and follows the button's selection, and that a click on the peer checks the button. It
 * then paints the peer to a PNG under target, and it is skipped when there is no display.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.f1j.swing.JBook;
import com.seldelor.util.Group;

import org.junit.Test;

public class RadioButtonTest
{
	@Test
	public void swingPeerFollowsTheButton() throws Exception
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		BookImpl book = new BookImpl(new Group(java.util.Locale.US, java.util.Locale.US));
		book.initBook();
		RadioButton button = (RadioButton) book.sheets[0].createObject((short) 12);
		button.label = "Option";
		com.f1j.swing.RadioButton peer = (com.f1j.swing.RadioButton) button.createView(new JBook().getAdapter());
		assertEquals("Option", peer.getText());
		assertFalse(peer.isSelected());
		button.setSelected(true);
		assertTrue(peer.isSelected());
		button.setSelected(false);
		// The button was cleared first, so only doClick can make isChecked true.
		peer.doClick();
		assertTrue(button.isChecked());

		peer.setSize(120, 24);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
		peer.paint(img.createGraphics());
		javax.imageio.ImageIO.write(img, "png", new java.io.File("target/radio-button-peer.png"));
	}
}
