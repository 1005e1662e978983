package com.f1j.swing;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A plug-in that writes an image in a format of its own; an image encoder
 * loads it by class name.
 */
public interface ImageCompressionIF
{
	/**
	 * Writes the image to the stream; returns false when it could not.
	 */
	boolean compress(OutputStream os, Image image) throws IOException;
}
