package com.f1j.spreadsheet;

/**
 * How a sheet prints: headings and gridlines, fitting to fitWidth by fitHeight pages or scaling
 * by scale percent, centring, page order and orientation, the header and footer texts, the
 * margins in inches, the paper, the first page number and the page breaks. With
 * noPrinterSettings the paper, scale, resolution and copies are not set.
 */
public class PrintSettings
{
	public boolean printRowHeadings;
	public boolean printColHeadings;
	public boolean printGridlines;
	public boolean fitToPage;
	public boolean centerHorizontally;
	public boolean centerVertically;
	public boolean printOverThenDown;
	public boolean landscape;
	public boolean noPrinterSettings = true;
	public boolean blackAndWhite;
	public boolean autoPageStart = true;
	public PageBreakList rowBreaks = new PageBreakList();
	public PageBreakList colBreaks = new PageBreakList();
	public String header;
	public String footer;
	public double leftMargin = 0.75;
	public double rightMargin = 0.75;
	public double topMargin = 1;
	public double bottomMargin = 1;
	public double headerMargin = 0.5;
	public double footerMargin = 0.5;
	public short paperSize = 1;
	public short scale = 100;
	public short horizontalResolution = 600;
	public short verticalResolution = 600;
	public int pageStart = 1;
	public int fitWidth = 1;
	public int fitHeight = 1;
	public int copies = 1;
} // class PrintSettings
