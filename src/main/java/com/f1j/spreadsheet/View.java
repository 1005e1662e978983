package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.SheetView;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Insets2;
import com.seldelor.util.F1Exception;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.Group;
import com.seldelor.util.NumberValue;
import com.seldelor.util.NumericValue;
import com.seldelor.util.TextBuffer;

/**
 * The view of the current sheet of a book: the column and row headers, the gridlines, each
 * cell's value shown through its number format, the drawing objects and the selection, at the
 * sheet's column widths, row heights and zoom. It lays the sheet out in one pane from cell A1 and
 * maps pixels to cells for the tools. passThrough makes the tools take no action.
 */
public class View extends SheetView implements CellListener
{
	public boolean passThrough;
	private BookImpl book;
	private int sheetIndex;
	private ViewContext context;
	private PaneLayout pane;
	private int width;
	private int height;

	public View(Adapter adapter, BookImpl book)
	{
		super(adapter);
		this.book = book;
		context = new ViewContext(this);
		setSheet(0);
	}

	public Book getBook()
	{
		return book;
	}

	public Sheet getSheet()
	{
		return book.sheets[sheetIndex];
	}

	public int getSheetIndex()
	{
		return sheetIndex;
	}

	/**
	* Show another sheet of the book; its new formula values repaint the view.
	*/
	public void setSheet(int index)
	{
		// the components of the objects of the sheet shown before leave the view
		context.endEdit(true);
		java.awt.Container c = ((com.f1j.awt.Adapter) adapter).container;
		for (int i = c != null ? c.getComponentCount() - 1 : -1; i >= 0; i--)
			if (c.getComponent(i) instanceof com.f1j.ui.ComponentHandle)
				c.remove(i);
		sheetIndex = index;
		book.sheets[index].listener = this;
		book.notifyChanges = true;
		invalidate();
	}

	public void valueChanged(Group group, NumericValue value)
	{
		invalidate();
	}

	public Object getViewContext()
	{
		return context;
	}

	public Selection getSelection()
	{
		return book.sheets[sheetIndex].getDisplaySettings().selection;
	}

	public boolean canEditObjects()
	{
		return !context.isRunMode();
	}

	/**
	* Set the mouse cursor: 0 the default, 1003 the one for moving.
	*/
	public void setCursor(int id)
	{
		adapter.setCursor(id);
	}

	/**
	* Lay the view out again and repaint it.
	*/
	public void invalidate()
	{
		pane = null;
		adapter.requestRepaint();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	/**
	* Return a context that places the objects of the sheet in the pixels of the view, below and
	* right of the headers; panes 63 is the whole view, which has one pane.
	*/
	public com.f1j.spreadsheet.DrawContext getDrawContext(int panes)
	{
		PaneLayout layout = getPane(panes);
		DrawContext g = getDrawContext();
		g.setZoom(zoom());
		com.f1j.spreadsheet.DrawContext dc = new com.f1j.spreadsheet.DrawContext(book.sheets[sheetIndex], g);
		dc.originX = layout.cols.paneStart;
		dc.originY = layout.rows.paneStart;
		return dc;
	}

	/**
	* Show an editor over the view, as the index-th child of the view's component; with focus it
	* takes the keyboard.
	*/
	public void addEditor(java.awt.Component editor, boolean focus, int index)
	{
		java.awt.Container c = ((com.f1j.awt.Adapter) adapter).container;
		c.add(editor, Math.min(index, c.getComponentCount()));
		if (focus)
			editor.requestFocus();
	}

	/**
	* Take an editor off the view; with repaint the view is drawn again.
	*/
	public void removeEditor(java.awt.Component editor, boolean repaint)
	{
		((com.f1j.awt.Adapter) adapter).container.remove(editor);
		if (repaint)
			invalidate();
	}

	/**
	* Give the keyboard to the view's component.
	*/
	public void requestFocus()
	{
		((com.f1j.awt.Adapter) adapter).container.requestFocus();
	}

	public void repaintSelection()
	{
		// the objects shown by components of their own follow the selection
		for (PropRecord p = pane != null ? pane.firstObject : null; p != null; p = p.next)
			p.object.toggleSelection(linkOf(p.object).component, this);
		adapter.requestRepaint();
	}

	public void setSize(int width, int height)
	{
		if (width != this.width || height != this.height)
		{
			this.width = width;
			this.height = height;
			pane = null;
		}
	}

	/**
	* Return the layout of a pane; the view has one pane, which every pane mask gives.
	*/
	public PaneLayout getPane(int mask)
	{
		if (pane == null)
		{
			DrawContext dc = getDrawContext();
			try
			{
				layout(dc);
			}
			finally
			{
				releaseDrawContext(dc);
			}
		}
		return pane;
	}

	private int zoom()
	{
		return book.sheets[sheetIndex].getDisplaySettings().getZoom();
	}

	/**
	* Lay the rows and columns that fit in the view out from A1, and the objects over them.
	*/
	void layout(DrawContext dc)
	{
		SheetImpl sheet = book.sheets[sheetIndex];
		PaneLayout layout = new PaneLayout(sheet);
		int zoom = zoom();
		dc.setZoom(zoom);
		dc.setFont(book.getDefaultFormat().font);
		int digit = dc.charWidth('0');
		layout.device.pixelsPerInch = dc.toPixelsY(14400) / 10;
		layout.cols.headerEnd = layout.cols.paneStart = digit * 4 + 6;
		layout.rows.headerEnd = layout.rows.paneStart = dc.toPixelsY(sheet.getRowHeight(-1));
		layout.cols.paneEnd = width;
		layout.rows.paneEnd = height;
		com.f1j.spreadsheet.DrawContext place = new com.f1j.spreadsheet.DrawContext(sheet, dc);
		int[] sizes = new int[0];
		for (int pos = layout.cols.paneStart; pos < width && sizes.length <= 32767; )
		{
			sizes = java.util.Arrays.copyOf(sizes, sizes.length + 1);
			pos += sizes[sizes.length - 1] = place.colWidth(sizes.length - 1);
		}
		layout.cols.layout(0, sizes);
		sizes = new int[0];
		for (int pos = layout.rows.paneStart; pos < height; )
		{
			sizes = java.util.Arrays.copyOf(sizes, sizes.length + 1);
			pos += sizes[sizes.length - 1] = place.rowHeight(sizes.length - 1);
		}
		layout.rows.layout(0, sizes);
		place.originX = layout.cols.paneStart;
		place.originY = layout.rows.paneStart;
		PropRecord last = null;
		GRObjectIterator objects = sheet.getObjectIterator();
		for (boolean more = objects.first(); more; more = objects.next())
		{
			// a group shows its children through their own views, after it
			GRObject object = objects.current;
			int children = object instanceof RadioGroup ? ((RadioGroup) object).getNumObjects() : 0;
			for (int i = -1; i < children; i++)
			{
				GRObject shown = i < 0 ? object : ((RadioGroup) object).getObject(i);
				PropRecord prop = new PropRecord(shown);
				place.toBounds(shown.m_pos, prop.rect);
				linkOf(shown).setBounds(prop.rect.left, prop.rect.top, prop.rect.right, prop.rect.bottom);
				if (last == null)
					layout.firstObject = prop;
				else
					last.next = prop;
				last = prop;
			}
		}
		pane = layout;
	}

	/**
	* Return how an object is shown in this view, made on first use: its platform component, which
	* joins the view's component, or a link through which the view paints it.
	*/
	public ObjectLink linkOf(GRObject object)
	{
		for (ObjectLink link = object.links; link != null; link = link.nextLink)
		{
			if (link.view == this)
			{
				// a component taken off while another sheet was shown comes back
				if (link.component instanceof java.awt.Component && ((java.awt.Component) link.component).getParent() == null)
					addEditor((java.awt.Component) link.component, false, 0);
				return link;
			}
		}
		if (object instanceof BaseObject)
			((BaseObject) object).createView(adapter);
		else
		{
			ObjectLink link = new ObjectLink();
			link.nextLink = object.links;
			object.links = link;
		}
		object.links.view = this;
		if (object.links.component instanceof java.awt.Component)
			addEditor((java.awt.Component) object.links.component, false, 0);
		return object.links;
	}

	/**
	* Put into pos the anchor of a box in the pixels of the view.
	*/
	void toAnchor(Insets2 box, AnchorPosition pos)
	{
		com.f1j.spreadsheet.DrawContext dc = getDrawContext(63);
		dc.fromBounds(pos, box);
		releaseDrawContext(dc.graphics);
	}

	/**
	* Paint the sheet into a context the size of the view.
	*/
	public void paint(DrawContext dc)
	{
		layout(dc);
		SheetImpl sheet = book.sheets[sheetIndex];
		HeaderMetrics rows = pane.rows;
		HeaderMetrics cols = pane.cols;
		dc.resetStyle();
		dc.applyRow(1);
		dc.fillRect(0, 0, width, height);
		dc.applyCursor(0, 22);
		for (int i = 0; i < cols.entryCount; i++)
			dc.drawLine(cols.entries[i].end - 1, rows.paneStart, cols.entries[i].end - 1, height);
		for (int i = 0; i < rows.entryCount; i++)
			dc.drawLine(cols.paneStart, rows.entries[i].end - 1, width, rows.entries[i].end - 1);
		for (int r = 0; r < rows.entryCount; r++)
		{
			for (int c = 0; c < cols.entryCount; c++)
			{
				SheetCell cell = sheet.getCell(rows.entries[r].index, cols.entries[c].index);
				if (cell != null && cell.type != 0)
					paintCell(dc, cell, cols.entries[c], rows.entries[r]);
			}
		}
		paintHeaders(dc);
		com.f1j.spreadsheet.DrawContext objects = new com.f1j.spreadsheet.DrawContext(sheet, dc);
		for (PropRecord p = pane.firstObject; p != null; p = p.next)
		{
			ObjectLink link = linkOf(p.object);
			if (link.component != null)
				continue;
			dc.pushClip();
			dc.clipRect(p.rect.left, p.rect.top, p.getWidth() + 1, p.getHeight() + 1);
			dc.translate(p.rect.left, p.rect.top);
			p.object.printTo(objects, link, p.getWidth(), p.getHeight(), null);
			dc.translate(-p.rect.left, -p.rect.top);
			dc.popClip();
			dc.resetStyle();
		}
	}

	private void paintHeaders(DrawContext dc)
	{
		HeaderMetrics rows = pane.rows;
		HeaderMetrics cols = pane.cols;
		dc.resetStyle();
		dc.applyRow(22);
		dc.fillRect(0, 0, width, rows.paneStart);
		dc.fillRect(0, 0, cols.paneStart, height);
		dc.setFont(book.getDefaultFormat().font);
		dc.setTextColor(8);
		dc.applyCursor(0, 23);
		for (int i = 0; i < cols.entryCount; i++)
		{
			HeaderMetrics.Entry e = cols.entries[i];
			TextBuffer letters = new TextBuffer();
			SheetNames.appendLetters(e.index, letters);
			String name = letters.toString();
			dc.drawChars(name.toCharArray(), 0, name.length(), e.start + (e.getSize() - dc.stringWidth(name)) / 2, rows.paneStart - dc.getDescent() - 1);
			dc.drawLine(e.end - 1, 0, e.end - 1, rows.paneStart - 1);
		}
		for (int i = 0; i < rows.entryCount; i++)
		{
			HeaderMetrics.Entry e = rows.entries[i];
			String name = String.valueOf(e.index + 1);
			dc.drawChars(name.toCharArray(), 0, name.length(), (cols.paneStart - dc.stringWidth(name)) / 2, e.end - dc.getDescent() - 1);
			dc.drawLine(0, e.end - 1, cols.paneStart - 1, e.end - 1);
		}
		dc.drawLine(0, rows.paneStart - 1, width, rows.paneStart - 1);
		dc.drawLine(cols.paneStart - 1, 0, cols.paneStart - 1, height);
	}

	/**
	* Return a cell's value as its number format shows it, with the colour of the format section
	* in colour[0] (the font's colour when the section has none).
	*/
	String showCell(SheetCell cell, int[] colour)
	{
		NumberValue value = new NumberValue();
		value.assignFrom(cell);
		FormatBuffer text = new FormatBuffer();
		boolean fits = cell.format.numberFormat.formatValue(book.getGroup(), value, text);
		colour[0] = text.m_bIsColorIndex ? text.m_iColor : cell.format.font.getLevel();
		return fits || cell.type != 1 ? text.toString() : "#####";
	}

	private void paintCell(DrawContext dc, SheetCell cell, HeaderMetrics.Entry col, HeaderMetrics.Entry row)
	{
		int[] colour = new int[1];
		char[] text = showCell(cell, colour).toCharArray();
		dc.setFont(cell.format.font);
		dc.setTextColor(colour[0]);
		int w = dc.charsWidth(text, 0, text.length);
		int align = cell.format.hAlign != 0 ? cell.format.hAlign : cell.type == 1 ? 3 : cell.type == 2 ? 1 : 2;
		int x = align == 3 ? col.end - 3 - w : align == 2 ? (col.start + col.end - w) / 2 : col.start + 2;
		dc.pushClip();
		dc.clipRect(col.start, row.start, col.getSize() - 1, row.getSize() - 1);
		dc.drawChars(text, 0, text.length, x, row.end - dc.getDescent() - 2);
		dc.popClip();
	}

	/**
	* Paint the selection over the sheet: a border round each range and each selected object.
	*/
	public void paintSelections(DrawContext dc)
	{
		getPane(63);
		Insets2 r = new Insets2();
		dc.resetStyle();
		dc.applyCursor(0, 8);
		for (int i = 0; i < getSelection().getCount(); i++)
		{
			RefRange range = getSelection().getRange(i);
			if (pane.getRangeRect(range.firstRow, range.firstCol, range.lastRow, range.lastCol, r, true, true))
			{
				dc.drawRect(r.left - 1, r.top - 1, r.right - r.left + 1, r.bottom - r.top + 1);
				dc.drawRect(r.left, r.top, r.right - r.left - 1, r.bottom - r.top - 1);
			}
		}
		for (PropRecord p = pane.firstObject; p != null; p = p.next)
		{
			if (getSelection().isSelected(p.object))
				dc.drawRect(p.rect.left - 1, p.rect.top - 1, p.getWidth() + 1, p.getHeight() + 1);
		}
	}

	/**
	* Return the value of the cell under a point as it is shown, null over an empty cell or a
	* header.
	*/
	public String getToolTipText(int x, int y)
	{
		PaneLayout layout = getPane(63);
		if (x < layout.cols.paneStart || y < layout.rows.paneStart)
			return null;
		CellPosition at = new CellPosition();
		layout.hitCell(x, y, at, false, false);
		SheetCell cell = book.sheets[sheetIndex].getCell(at.row, at.col);
		return cell != null && cell.type != 0 ? showCell(cell, new int[1]) : null;
	}

	/**
	* Fit the height of rows r1 to r2 to the largest font of their cells in columns c1 to c2;
	* an empty row gets the default height.
	*/
	public void autoFit(int r1, int c1, int r2, int c2, boolean rows, boolean visibleOnly) throws F1Exception
	{
		SheetImpl sheet = book.sheets[sheetIndex];
		for (int r = r1; r <= Math.min(r2, Math.max(r1, sheet.count - 1)); r++)
		{
			int size = 0;
			SheetRow row = r < sheet.count ? sheet.rows[r] : null;
			for (int c = c1; row != null && c <= Math.min(c2, row.cellCount - 1); c++)
			{
				if (row.cells[c] != null)
					size = Math.max(size, row.cells[c].format.font.getSize());
			}
			context.getUpdater().setHeaderSize(r, r, size == 0 ? sheet.getRowHeight(-1) : size * 255 / 200, false, false);
		}
		context.finishUpdate();
	}
} // class View
