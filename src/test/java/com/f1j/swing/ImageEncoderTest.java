/*
 * Exercises an image encoder by writing images to byte streams as PNG or GIF, reading them back
 * through ImageIO and comparing pixels with the source. Palette settings are checked through the
 * colours that survive the round trip: greyscale, a given palette, and an optimized palette with
 * or without the standard colours. Image-map checks cover the XML that writeImageMap writes, an
 * XSLT pass over it, and the per-point areas left after drawing a chart of a three-month sheet.
 * Each test builds its own empty anonymous subclass, so no setting carries over from one test to
 * the next.
 */
package com.f1j.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.paint.ImageMap;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.F1Exception;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class ImageEncoderTest
{
	// needs a display: CI runs the tests under xvfb-run
	@Before
	public void needsDisplay()
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
	}

	/**
	 * Opaque black, red, green and white; the alpha byte is FF because getRGB on a TYPE_INT_RGB
	 * image always returns FF there, so the expected and read-back values compare equal.
	 */
	private static final int[] FOUR = { 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFFFFFFFF };

	/**
	 * Squares of 10 pixels; the colour index (x/10 + y/10) % 4 shifts by one per row of squares.
	 * For example, (35,5) gives 3 → white and (15,15) gives 2 → green. Exactly four distinct
	 * colours appear, which is why the PNG palette is expected to hold four entries.
	 */
	private static BufferedImage fourColours()
	{
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++)
				img.setRGB(x, y, FOUR[(x / 10 + y / 10) % 4]);
		return img;
	}

	private static BufferedImage read(ByteArrayOutputStream out) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/** A row of the given colours, written as PNG by enc and read back. */
	private static BufferedImage reduced(ImageEncoder enc, int type, int[] colours) throws Exception
	{
		// One pixel per colour; the caller picks the image type so that both an ARGB and an RGB
		// source can be reduced.
		BufferedImage row = new BufferedImage(colours.length, 1, type);
		for (int x = 0; x < colours.length; x++)
			row.setRGB(x, 0, colours[x]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		enc.writeImage(out, row, "PNG");
		return read(out);
	}

	@Test
	public void writesPngAndGifThatReadBack() throws Exception
	{
		// An empty anonymous subclass, so every setting starts at the encoder's defaults.
		ImageEncoder enc = new ImageEncoder() {};
		BufferedImage src = fourColours();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		enc.writeImage(png, src, "PNG");
		BufferedImage back = read(png);
		// The cast holds only if the encoder wrote an indexed PNG; a map size of 4 means the
		// palette kept just the source's colours.
		IndexColorModel cm = (IndexColorModel) back.getColorModel();
		assertEquals(4, cm.getMapSize());
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		enc.writeImage(gif, src, "image/gif");
		// Every GIF stream begins with the ASCII signature GIF8 (then 7a or 9a).
		assertEquals("GIF8", new String(gif.toByteArray(), 0, 4, "US-ASCII"));
		BufferedImage backGif = read(gif);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++)
			{
				assertEquals(src.getRGB(x, y), back.getRGB(x, y));
				assertEquals(src.getRGB(x, y), backGif.getRGB(x, y));
			}

		// a GIF needs a palette
		enc.useAllColors();
		try
		{
			enc.writeRLEGIF(new ByteArrayOutputStream());
			fail();
		}
		catch (F1Exception e)
		{
			assertEquals(67, e.getError());
		}
		ByteArrayOutputStream rgb = new ByteArrayOutputStream();
		enc.writePNG(rgb);
		assertEquals(src.getRGB(35, 5), read(rgb).getRGB(35, 5));
	}

	@Test
	public void reducesColours() throws Exception
	{
		ImageEncoder enc = new ImageEncoder() {};
		// From here, every pixel must have equal red, green and blue bytes, both in the PNG that
		// is read back and in getImage's result.
		enc.useGrayScalePalette();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		enc.writeImage(png, fourColours(), "PNG");
		BufferedImage grey = read(png);
		BufferedImage shown = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// ImageIcon loads the image completely before drawImage runs, so drawing with a null
		// observer paints every pixel.
		shown.createGraphics().drawImage(new javax.swing.ImageIcon(enc.getImage()).getImage(), 0, 0, null);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++)
				for (int rgb : new int[] { grey.getRGB(x, y), shown.getRGB(x, y) })
				{
					assertEquals((rgb >> 16) & 0xFF, rgb & 0xFF);
					assertEquals((rgb >> 8) & 0xFF, rgb & 0xFF);
				}
		// Pixel (35,5) is white in the source, and white stays pure white in greyscale.
		assertEquals(0xFFFFFFFF, shown.getRGB(35, 5));

		// a given palette is opaque
		byte o = 0, f = (byte) 0xFF;
		// Entry i is (red[i], green[i], blue[i]): (0,0,0), (FF,0,0), (0,FF,0), (FF,FF,FF). These
		// are exactly the four colours of FOUR, so the round trip must be exact, with alpha FF.
		enc.setPalette(new byte[] { o, f, o, f }, new byte[] { o, o, f, f }, new byte[] { o, o, o, f });
		ByteArrayOutputStream given = new ByteArrayOutputStream();
		BufferedImage src = fourColours();
		enc.writeImage(given, src, "PNG");
		BufferedImage back = read(given);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 40; x++)
				assertEquals(src.getRGB(x, y), back.getRGB(x, y));

		// five blues reduced to one colour: their mean
		int[] blues = { 0xFF000000, 0xFF000010, 0xFF0000F0, 0xFF0000FF, 0xFF000080 };
		// With one colour and no reserved standard colours, all five pixels take the mean blue:
		// (0+16+240+255+128)/5 = 127.8, which rounds to 0x80.
		enc.setOptimizedPalette(1);
		enc.setUseStandard16Colors(false);
		BufferedImage mean = reduced(enc, BufferedImage.TYPE_INT_ARGB, blues);
		for (int x = 0; x < 5; x++)
			assertEquals(0xFF000080, mean.getRGB(x, 0));

		// a palette of 8 for an image in ten standard colours and one more: the standard colours
		// stay, the other takes the nearest of them
		int[] colours = { 0x000000, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00,
			0xFFFFFF, 0x000080, 0x008000, 0x0000F0 };
		// Eight colours with the standard set. The eleventh colour, blue F0, lands on 0000FF at a
		// distance of 15, rather than on 000080 at a distance of 112.
		enc.setOptimizedPalette(8);
		enc.setUseStandard16Colors(true);
		BufferedImage standard = reduced(enc, BufferedImage.TYPE_INT_RGB, colours);
		for (int x = 0; x < 10; x++)
			assertEquals(0xFF000000 | colours[x], standard.getRGB(x, 0));
		assertEquals(0xFF0000FF, standard.getRGB(10, 0));
	}

	@Test
	public void writesTheImageMap() throws Exception
	{
		ImageEncoder enc = new ImageEncoder() {};
		// Before setCreateImageMap(true), asking for an area fails with error 1.
		try
		{
			enc.getImageMapArea((short) 0, "x");
			fail();
		}
		catch (F1Exception e)
		{
			assertEquals(1, e.getError());
		}
		enc.setCreateImageMap(true);
		enc.setImageMapName("m1");
		enc.setImageMapDefaultUrl("u.html");
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// Nothing has been drawn, so the map carries only the name and default URL, written as
		// attributes of the root element map.
		enc.writeImageMap(xml);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.toByteArray())).getDocumentElement();
		assertEquals("map", root.getTagName());
		assertEquals("m1", root.getAttribute("name"));
		assertEquals("u.html", root.getAttribute("href"));

		// A text-output stylesheet that prints the map's name in brackets; the two-stream
		// writeImageMap applies it to the map XML, and trim drops any surrounding whitespace.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='text'/>"
			+ "<xsl:template match='/map'>[<xsl:value-of select='@name'/>]</xsl:template>"
			+ "</xsl:stylesheet>";
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		enc.writeImageMap(new ByteArrayInputStream(xsl.getBytes("UTF-8")), html);
		assertEquals("[m1]", html.toString("UTF-8").trim());
	}

	// the colours of a part of an image, but white and black
	private static java.util.Set<Integer> colours(BufferedImage img, int x1, int x2)
	{
		// Columns x1 up to but not including x2, over the full height, with alpha masked off.
		java.util.Set<Integer> found = new java.util.HashSet<Integer>();
		for (int x = x1; x < x2; x++)
			for (int y = 0; y < img.getHeight(); y++)
				found.add(img.getRGB(x, y) & 0xFFFFFF);
		found.remove(0xFFFFFF);
		found.remove(0);
		return found;
	}

	@Test
	public void exportsAChartWithAMapAreaPerPoint() throws Exception
	{
		JBook book = new JBook();
		SheetImpl sheet = book.getBook().sheets[0];
		String[][] cells = { { "", "North" }, { "Jan", "1" }, { "Feb", "1" }, { "Mar", "2" } };
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 2; c++)
				sheet.setEntry(r, c, cells[r][c]);
		// The object's position numbers are passed to objectPosToPixels again below to predict the
		// image size.
		GRChart chart = (GRChart) sheet.addGRObject((short) 5, 3, 1, 9, 16);
		chart.setLinkRange("A1:B4", false);
		chart.setChartType((short) 6);
		ImageEncoder enc = new ImageEncoder() {};
		enc.setCreateImageMap(true);
		// Renders the chart off screen into the encoder; getOriginalImage returns that rendering
		// at the object's pixel size.
		enc.drawObject(book, chart);
		BufferedImage img = (BufferedImage) enc.getOriginalImage();
		ImageIO.write(img, "png", new java.io.File("target/chart-export.png"));
		Rectangle size = new Rectangle();
		book.objectPosToPixels(3, 1, 9, 16, size);
		assertEquals(size.width, img.getWidth());
		assertEquals(size.height, img.getHeight());
		// the slices of the pie on the left, and the same colours in the legend on the right
		java.util.Set<Integer> plot = colours(img, 0, img.getWidth() * 2 / 3);
		// Colours found both left and right of the two-thirds line. The values 1, 1 and 2 make
		// three points, so at least three colours must appear in both parts.
		plot.retainAll(colours(img, img.getWidth() * 2 / 3, img.getWidth()));
		assertTrue(plot.toString(), plot.size() >= 3);

		// One area per month of the North series.
		ImageMap series = enc.getImageMap((short) 105, "North");
		assertEquals(3, series.count);
		Polygon mar = enc.getImageMapSubArea((short) 105, "North", (short) 106, "Mar");
		assertTrue(new Rectangle(0, 0, img.getWidth(), img.getHeight()).contains(mar.getBounds()));
		// January is the quarter right of the top; March the half left of the centre
		Rectangle jan = enc.getImageMapSubArea((short) 105, "North", (short) 106, "Jan").getBounds();
		// Of a total of 4, Jan and Feb each take 1/4 and Mar takes 2/4. A point half of Jan's
		// width left of Jan's box, at its bottom edge, must therefore fall inside Mar's polygon.
		assertTrue(mar.contains(jan.x - jan.width / 2, jan.y + jan.height));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Without an image argument, writeImage writes the drawn chart, so the sizes read back
		// match it in both formats.
		enc.writeImage(png, "PNG");
		assertEquals(img.getWidth(), read(png).getWidth());
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		enc.writeImage(gif, "GIF");
		assertEquals(img.getHeight(), read(gif).getHeight());

		// a column chart has an area per column too: March's twice as tall as January's
		chart.setChartType((short) 3);
		// A fresh encoder, so only the column chart's areas are in the map.
		enc = new ImageEncoder() {};
		enc.setCreateImageMap(true);
		enc.drawObject(book, chart);
		Rectangle janBar = enc.getImageMapSubArea((short) 105, "North", (short) 106, "Jan").getBounds();
		Rectangle marBar = enc.getImageMapSubArea((short) 105, "North", (short) 106, "Mar").getBounds();
		assertTrue(marBar.x > janBar.x);
		// The columns share a baseline; Mar's value of 2 against Jan's 1 doubles the height,
		// within a tolerance of 2 pixels for rounding.
		assertEquals(janBar.y + janBar.height, marBar.y + marBar.height);
		assertEquals(2 * janBar.height, marBar.height, 2);
	}
}
