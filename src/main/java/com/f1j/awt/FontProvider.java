package com.f1j.awt;

import java.awt.Font;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * Makes AWT fonts and their metrics, and keeps each one for reuse.
 */
public class FontProvider
{
	private Hashtable entries = new Hashtable();

	/**
	 * Returns the font of a face in a pixel size and style, with its metrics.
	 */
	public synchronized FontEntry lookup(String face, int pixelSize, boolean bold, boolean italic)
	{
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		String key = face + '/' + pixelSize + '/' + style;
		FontEntry entry = (FontEntry) entries.get(key);
		if (entry == null)
		{
			entry = new FontEntry();
			entry.font = new Font(face, style, pixelSize);
			entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);
			entries.put(key, entry);
		}
		return entry;
	}
}
