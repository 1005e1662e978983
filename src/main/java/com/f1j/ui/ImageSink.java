package com.f1j.ui;

import com.f1j.paint.DrawContext;

/**
 * An image that a drawing context can draw.
 */
public interface ImageSink
{
	/**
	 * Draws the image into the box x, y, w, h of the context.
	 */
	void drawImage(DrawContext dc, int x, int y, int w, int h, Object observer);
}
