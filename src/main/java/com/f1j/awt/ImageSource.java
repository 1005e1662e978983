package com.f1j.awt;

import com.f1j.image.RasterImage;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * An ImageProducer that delivers a fixed set of pixels.
 */
public class ImageSource implements ImageProducer
{
	private ImageConsumer consumer;
	private int width;
	private int height;
	private ColorModel cm;
	private byte[] pixels8;
	private int[] pixels32;

	/**
	 * Creates a producer for 8-bit pixel data in the given color model.
	 */
	public ImageSource(int w, int h, ColorModel cm, byte[] data)
	{
		width = w;
		height = h;
		this.cm = cm;
		pixels8 = data;
		pixels32 = null;
	}

	public ImageSource(RasterImage data)
	{
		width = data.width;
		height = data.height;
		// An indexed image with alpha is converted first, and the switch below then uses the
		// converted type. The width and height are taken from the image before conversion.
		if (data.type == 2 && data.alpha)
		{
			data = data.converted();
		}
		switch(data.type)
		{
			case 0:
				if (data.alpha)
				{
					// Type 0 uses int pixels: 32-bit ARGB when alpha is present, otherwise 24-bit
					// RGB.
					cm = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);
				}
				else
				{
					cm = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
				}
				pixels32 = data.rgbPixels;
				pixels8 = null;
				break;

			case 1:
			case 2:
				if (data.alpha)
				{
					// The palette size is the length of reds. Greens, blues and alphas must be at
					// least that long.
					cm = new IndexColorModel(data.bits,
						data.reds.length, data.reds, data.greens, data.blues, data.alphas);
				}
				else
				{
					cm = new IndexColorModel(data.bits,
						data.reds.length, data.reds, data.greens, data.blues);
				}
				pixels8 = data.indexPixels;
				pixels32 = null;
				break;
		}
	}

	/**
	 * Makes the given ImageConsumer the consumer of this image and
	 * delivers the image data to it.
	 */
	public synchronized void addConsumer(ImageConsumer ic)
	{
		consumer = ic;
		if (consumer != null)
		{
			if (cm != null)
			{
				consumer.setDimensions(width, height);
				consumer.setProperties(new Hashtable());
				if (pixels32 == null)
				{
					consumer.setPixels(
						0, 0, width, height, cm, pixels8, 0, width);
				}
				else
				{
					consumer.setPixels(
						0, 0, width, height, cm, pixels32, 0, width);
				}
			}
			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
	}

	/**
	 * Determines if an ImageConsumer is the current consumer of
	 * this image.
	 */
	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return (ic == consumer);
	}

	/**
	 * Removes an ImageConsumer if it is the current consumer of
	 * this image.
	 */
	public synchronized void removeConsumer(ImageConsumer ic)
	{
		if (consumer == ic)
		{
			consumer = null;
		}
	}

	/**
	 * Does nothing; the data is always delivered in a single pass.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	}

	/**
	 * Makes the given ImageConsumer the consumer of this image and
	 * immediately delivers the image data to it.
	 */
	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}
}
