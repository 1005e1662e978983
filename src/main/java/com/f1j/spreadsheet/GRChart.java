package com.f1j.spreadsheet;

import com.elrevia.chart.ChartController;
import com.elrevia.chart.ChartDrawSet;
import com.elrevia.chart.ChartEngine;
import com.elrevia.chart.ChartEvent;
import com.elrevia.chart.ChartItem;
import com.elrevia.chart.ChartModel;
import com.elrevia.chart.ChartObject;
import com.elrevia.chart.ChartOwner;
import com.elrevia.chart.ChartPainter;
import com.elrevia.chart.ChartPrinter;
import com.elrevia.chart.ChartViewAdapter;
import com.elrevia.chart.Constants;
import com.elrevia.chart.DefaultChartModel;
import com.elrevia.chart.DragState;
import com.elrevia.chart.SheetModel;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.SheetView;
import com.f1j.mvc.ViewAction;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.CellCursor;
import com.f1j.paint.CellValue;
import com.f1j.paint.DrawContext;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Insets2;
import com.f1j.paint.ItemStyle;
import com.f1j.paint.Palette;
import com.f1j.ss.CalcEngine;
import com.f1j.ui.ChartComponent;
import com.f1j.ui.ComponentHandle;
import com.quavivan.calc.CalcValue;
import com.seldelor.util.BasicLocaleInfo;
import com.seldelor.util.CopyInfo;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.Group;
import com.seldelor.util.LockableBase;
import com.seldelor.util.Locale;
import com.seldelor.util.NumericValue;
import com.seldelor.util.Obj;
import com.seldelor.util.ParseConstants;
import com.seldelor.util.TextBuffer;
import com.seldelor.util.TokenCursor;

import java.io.IOException;

/**
 * A chart object embedded on a worksheet.  Delegates to ChartEngine
 * for rendering and interaction.
 *
 * @see com.elrevia.chart.ChartEngine
 */
public class GRChart extends GRObjectBase
    implements ChartOwner, Constants, ParseConstants {

    //
    // Book holding the user's chart settings.
    //
    BookImpl workBook;

    //
    // Template book for standard chart definition. 
    //
    BookImpl templateBook;

    //
    // Set if the wizard should be launched when the next
    // chart view is created.
    //
    boolean pendingWizard;

    //
    // Set if series change detected since last refresh
    // of series value ranges.
    //
    boolean dirty;

    //
    // Series orientation.
    //
    boolean seriesInRows;

    boolean hasPendingEdit;

    //
    // Chart engine; its settings are copied with the chart.
    //
    ChartEngine chartEngine;

    //
    // Model returned to clients to manipulate chart.
    //
    ChartModel chartModel;

    //
    // Copy information while copying chart object.
    //
    Sheet2 copyContext;

    //
    // Listen for changes to chart
    //
    ChartViewAdapter viewListener;

    //
    // Chart title text.
    //
    ChartValueCell titleCell;

    //
    // Category axis title.
    //
    ChartValueCell categoryCell;

    //
    // Value axis titles.
    //
    LockableBase valueCells;

    //
    // List of series on chart.
    //
    LockableBase seriesList;

    //
    // Scratch buffer to format text on a temporary basis.
    //
    TextBuffer scratchBuffer;

    /**
     * Standard constructor for sheet.
     */
    public GRChart(SheetImpl parent) {
	// Must come first: the ChartValueCell constructors below reach the book through super.sheet.
	super(parent);

	// create shared data

	titleCell = new ChartValueCell();
	categoryCell = new ChartValueCell();
	valueCells = new LockableBase();
	seriesList = new LockableBase();
	scratchBuffer = new TextBuffer();

	// create engine to handle chart display

	chartEngine = new ChartEngine();
	chartEngine.setOwner(this);
	chartEngine.setActive(true);

	// keep the chart object selection in step with the
	// chart's selection mode.

	viewListener = new ChartViewAdapter() {
		public void modified() {
		    GRChart.this.getBook().setModified(true);
		}
		public void selectionChanged(ChartEvent e) {
		    for (ObjectLink item = GRChart.this.links; item != null; 
			 item = item.nextLink) {
			if (!(item.component instanceof ChartComponent))
			    continue;
			ChartController controller =
			    GRChart.this.getController((ChartComponent) 
						item.component);
			// Mode 0 leaves the view alone; mode 1 makes sure the chart object is selected; any
			// other mode clears the view's selection and repaints it.
			short controls = controller.getMode();
			if (controls == 0)
			    continue;
			View view = item.view;
			Selection select = view.getSelection();
			if (controls == 1) {
			    if (select.isSelected(GRChart.this) == false)
				select.selectObject(GRChart.this);
			} else {
			    select.selectObject(null);
			    view.repaintSelection();
			}
		    }
		}
		public void viewChanged(ChartEvent e) {
		    GRChart.this.getBook().setModified(true);
		}
	    };
	chartEngine.addChartListener(viewListener);
    
	// series values must be refreshed before first use

	dirty = true;
	hasPendingEdit = false;
    }

    /**
     * Add series to chart. <code>F1Exception</code> returns if 
     * maximum number of series supported by chart already exist.
     *
     * @see #getDefaultSeriesName
     * @see #setSeriesNameValue
     */
    public void addSeries() throws F1Exception {
	// At most 255 series; the check runs before lock(), so a full chart throws error 1 without
	// touching the lock.
	if (getSeriesCount() >= 255)
	    throw (new F1Exception((short) 1));

	// Public entries bracket their work with lock() and resetCache() in finally. lock() sits
	// outside the try, so resetCache runs only once lock() has returned.
	beginUpdate();
	try {
	    seriesList.add(newSeries());
	    seriesList.shrink();
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    // 
    // Book owning the chart's sheet.
    //

    BookImpl getBook() {
	return (super.sheet.book);
    }

    //
    // Access calculation engine.
    //

    CalcEngine getEngine() {
	return (getBook().getCalcEngine());
    }

    //
    // Get edit cell for the given axis text object and index.
    //

    ChartValueCell getCellFor(short text, int index) 
	throws F1Exception {
	ChartValueCell result;

	switch(text) {
	case 0:
	    // Text 0 with index 0 is the category axis title. Any other index falls through into case
	    // 1, where it is treated as a value axis index and checked against the value axis count.
	    if (index == 0) {
		result = categoryCell;
		break;
	    }
	case 1:
	    if (index < 0 || index >= chartEngine.axes.getValueAxisCount()) 
		throw (new F1Exception((short) 2));
	    result = getValueCell(index);
	    break;
	default:
	    throw (new F1Exception((short) 2));
	}
	return (result);
    }

    //
    // Reset the style of the given axis text object.
    //

    void resetSeriesStyle(short type, int index) {
	ChartObject obj = chartEngine.axes.getObject(type, index);

	if ((obj.hasStyle()) && (!obj.item.isStyleLocked())) {
	    ItemStyle style = ((ChartItem) obj.item).style;

	    style.setCustom(false);
	    style.setKind(2);
	}
    }

    //
    // Bring the controller mode in line with the view's selection.
    //

    void toggleSelection(ComponentHandle handle, View view) {

	// The mode is written only when it differs: 1 while the chart is in the view's selection, 0
	// otherwise. Any failure, such as a handle that is not a ChartComponent, is ignored.
	try {
	    Selection select = view.getSelection();
	    ChartController controller = 
		getController((ChartComponent) handle);
	    short events = controller.getMode();
	    
	    if (select.isSelected(this) == true) {
		if (events != 1)
		    controller.setMode((short)1);
	    } else {
		if (events != 0)
		    controller.setMode((short)0);
	    }
	} catch (Throwable t) {
	}
    }

    //
    // Return series at index after checking the index.
    //

    SeriesSlots getSeries(int index)
	throws F1Exception {
	checkSeriesIndex(index);
	return (getSeriesAt(index));
    }

    //
    // Throw exception if chart cannot be edited.
    //

    void checkPlotEditable()
	throws F1Exception {

	if (isPlotEditable() == false)
	    throw (new F1Exception((short) 1));
    }

    //
    // Throw exception if series sizes cannot be edited.
    //

    void checkValueEditable()
	throws F1Exception {

	if (isTitleEditable() == false)
	    throw (new F1Exception((short) 1));
    }

    //
    // Throw exception if series x values cannot be edited.
    //

    void checkCategoryEditable()
	throws F1Exception {

	if (isCategoryEditable() == false)
	    throw (new F1Exception((short) 1));
    }

    //
    // Throw exception if series index is invalid.
    //

    void checkSeriesIndex(int index) 
	throws F1Exception {

	if (index < 0 || index >= getSeriesCount())
	    throw (new F1Exception((short) 2));
    }

    //
    // Delete a chart. Just remove this instance from worksheet
    // and let normal garbage collection do the rest.
    //

    public void clear() {
	beginUpdate();
	// Any failure while removing is ignored; resetCache still runs.
	try {
	    super.sheet.removeGRObject(this);
	} catch (Throwable t) {
	} finally {
	    endUpdate();
	}
    }

    /**
     * Make a copy of "this" object on the given sheet.
     * @param from The sheet the new object will be placed on.
     * @param info The copy information.
     */
    public GRObject copy(SheetImpl from, CopyInfo info)
	throws F1Exception {
	GRChart copy = new GRChart(from);

	copy.copyFrom(this, info);
	return (copy);
    }

    //
    // Determine if two cell ranges are axis aligned.
    //

    boolean isAdjacent(CalcValue source, CalcValue target, 
		       short align) {

	// ranges must be on the same sheet

	if (source.getSheet() != target.getSheet())
	    return (false);

	// check axis direction on first cell match

	switch(align) {
	// align 0 means same length; align 1 means source starts one row above target in the same
	// column; align 2 means source starts one column left of target in the same row. For 1 and 2
	// only the first cells are compared; any other align is false.
	case 0:
	    if (source.getLength() != target.getLength())
		return (false);
	    break;
	case 1:
	    if (source.getRow1() != (target.getRow1() - 1) ||
		source.getCol1() != target.getCol1())
		return (false);
	    break;
	case 2:
	    if (source.getCol1() != (target.getCol1() - 1) ||
		source.getRow1() != target.getRow1())
		return (false);
	    break;
	default:
	    return (false);
	}
	return (true);
    }

    /**
     * Replace this <code>GRChart</code> with values from a source
     * <code>GRChart</code>.
     * @param src The <code>GRChart</code> object to copy from.
     * @param info The copy information.
     */
    public void copyFrom(GRObject src, CopyInfo info)
	throws F1Exception {
	super.copyFrom(src, info);
	GRChart from = (GRChart) src;

	// set "copyContext" on both charts while copying

	copyContext = from.copyContext = (Sheet2) info;
	// While copyContext is set on both charts, applyFont and applyFormats map through the copy
	// information; the finally clears both so later calls pass values through unchanged.
	try {

	    // copy all series references

	    int count = from.getSeriesCount();
	    // Sized first so each copied series can be stored straight into its slot.
	    seriesList.resize(count, true);
	    for (int i = 0; i < count; i++) {
		SeriesSlots series = new SeriesSlots() {
			{
			    resize(4, true);
			    for (int i = 0; i < count; i++)
				items[i] = new ChartValueCell();
			}
			// copy series cells
			public void copyFrom(SeriesSlots src, Sheet2 sheet)
			    throws F1Exception {

			    for (int i = 0; i < count; i++)
				cellAt(i).copyFrom(src.cellAt(i), sheet);
			}
			// hide actual cell type
			ChartValueCell cellAt(int i) {
			    return (i < count ? (ChartValueCell) items[i] : null);
			}
			Formula formulaAt(int i) {
			    return (cellAt(i).formula);
			}
			CalcValue rangeAt(int i) {
			    return (cellAt(i).range);
			}
			int pointCountAt(int i) {
			    return (rangeAt(i).getLength());
			}
			short typeAt(int p) {
			    // Only field 2 is inspected. If any of its first min(maxPoints, length) cells has
			    // type 2 it reports 3; every other case reports 1.
			    if (p == 2) {
				CalcValue range = rangeAt(p);
				int max = 
				    Math.min(chartEngine.getMaxPoints(), 
					     range.getLength());
				for (int i = 0; i < max; i++) {
				    NumericValue cell = range.getCell(0, i);
					
				    if (cell != null && cell.type == 2)
					return (1 + 2);
				}
			    }
			    return (1);
			}
			String defaultName() {
			    Group group = GRChart.this.getGroup2();
			    int lang = 
				group == null ? 0 : group.getUILocaleId();
			    com.elrevia.chart.Resources res =
				com.elrevia.chart.Resources.getResources(group, lang);

			    // Numbering follows the current list position, so slot 0 formats "1"; moving or
			    // removing series around it changes the number.
			    return (res.format(0, String.valueOf(GRChart.this.seriesList.indexOf(this) + 1)));
			}
			String explicitNameText() {
			    ChartValueCell nameCell = cellAt(0);
			    String result = 
				nameCell.getFormulaText();

			    // no name if not formula and still default. 
			    
			    if (nameCell.hasFormula() == false) {
				// Plain text equal to the current default name counts as no name, so
				// getDefaultSeriesName returns null for it.
				if (isDefaultName())
				    result = null;
			    }
			    return (result);
			}
			String nameText(boolean mode) {
			    // if formula return regardless of current
			    // text.

			    ChartValueCell nameCell = cellAt(0);
			    String result = 
				nameCell.getFormulaString(mode);
			
			    // use plain text if not the default name.

			    if (result == null) {
				if (isDefaultName() == false)
				    result = plainName();
			    }
			    return (result);
			}
			String plainName() {
			    ChartValueCell nameCell = cellAt(0);
			    return (nameCell.getPlainText());
			}
			boolean isDefaultName() {
			    return (plainName().equals(defaultName()));
			}
			void refresh(boolean mode) {
			    for (short i = 0; i < count; i++) {
				ChartValueCell cell = cellAt(i);
				cell.recalculate();

				// if no name is defined, use current
				// series index.

				if (mode == true) {
				    // Only with mode set and only for the name field: an empty name range receives
				    // the default name. recalcAll(false) skips this.
				    if (i == 0) {
					CalcValue range = cell.range;
					     
					if (range.isEmpty())
					    range.setText(defaultName());
				    }
				}
			    }
			}
			void setFormulaAt(int field, Formula f) {
			    cellAt(field).setFormula(f);
			}
			void setNameText(String text) {
			    cellAt(0).setText(text);
			}
			
		    };
		series.copyFrom(from.getSeriesAt(i), copyContext);

		// don't use setSeries, we're 
		// adding series in order even if
		// copying from different slots.

		seriesList.items[i] = series;
	    }

	    // copy title and axis elements.

	    titleCell.copyFrom(from.titleCell, copyContext);
	    categoryCell.copyFrom(from.categoryCell, copyContext);
	    
	    // copy value axis titles

	    int valueCellCount =
		((LockableBase)(from.valueCells)).count;

	    // Only new slots get fresh cells; existing ones are reused and overwritten below.
	    ensureValueCells(valueCellCount);
	    for (int i = 0; i < valueCellCount; i++)
		getValueCell(i).copyFrom(from.getValueCell(i), 
					 copyContext);

	    // copy engine settings.

	    chartEngine.copyFrom(from.chartEngine);

	    // series values must be refreshed before first use

	    dirty = true;
	    hasPendingEdit = from.hasPendingEdit;
        
	} finally {
	    from.copyContext = null;
	    copyContext = null;
	}
    }

    // 
    // Extend base handler to reload the series from the edited
    // selection.
    //

    boolean onEdit(ViewContext vc, int row, int column) {
	boolean result = 
	    super.onEdit(vc, row, column);

	// Only when the base handler did not take the edit is the series list rebuilt from the
	// selection, with orientation recomputed.
	if (result == false) {

	    // reload series from the current selection.

	    Selection select = vc.view.getSelection();
	    ExtRangeRef ranges = new ExtRangeRef();
	    for (int i = 0; i < select.getCount(); i++)
		ranges.add(select.getRange(i));
	    loadSeriesRange(super.sheet, ranges, true);
	
	    // in image mode, show wizard on next view.

	    if (SheetView.imageMode)
		this.pendingWizard = true;

	    // make chart data stale and redraw

	    markModified();
	}
	return (result);
    }

    //
    // Create a series with four empty cells.
    //

    SeriesSlots newSeries() {
	return (new SeriesSlots() {
		{
		    resize(4, true);
		    for (int i = 0; i < count; i++)
			items[i] = new ChartValueCell();
		}
		// copy series cells
		public void copyFrom(SeriesSlots src, Sheet2 sheet)
		    throws F1Exception {

		    for (int i = 0; i < count; i++)
			cellAt(i).copyFrom(src.cellAt(i), sheet);
		}
		// hide actual cell type
		ChartValueCell cellAt(int i) {
		    return (i < count ? (ChartValueCell) items[i] : null);
		}
		Formula formulaAt(int i) {
		    return (cellAt(i).formula);
		}
		CalcValue rangeAt(int i) {
		    return (cellAt(i).range);
		}
		int pointCountAt(int i) {
		    return (rangeAt(i).getLength());
		}
		short typeAt(int p) {
		    // Only field 2 is inspected. If any of its first min(maxPoints, length) cells has type
		    // 2 it reports 3; every other case reports 1.
		    if (p == 2) {
			CalcValue range = rangeAt(p);
			int max = 
			    Math.min(chartEngine.getMaxPoints(), 
				     range.getLength());
			for (int i = 0; i < max; i++) {
			    NumericValue cell = range.getCell(0, i);
					
			    if (cell != null && cell.type == 2)
				return (1 + 2);
			}
		    }
		    return (1);
		}
		String defaultName() {
		    Group group = GRChart.this.getGroup2();
		    int lang = 
			group == null ? 0 : group.getUILocaleId();
		    com.elrevia.chart.Resources res =
			com.elrevia.chart.Resources.getResources(group, lang);

		    // Numbering follows the current list position, so slot 0 formats "1"; moving or
		    // removing series around it changes the number.
		    return (res.format(0, String.valueOf(GRChart.this.seriesList.indexOf(this) + 1)));
		}
		String explicitNameText() {
		    ChartValueCell nameCell = cellAt(0);
		    String result = 
			nameCell.getFormulaText();

		    // no name if not formula and still default. 
			    
		    if (nameCell.hasFormula() == false) {
			// Plain text equal to the current default name counts as no name, so
			// getDefaultSeriesName returns null for it.
			if (isDefaultName())
			    result = null;
		    }
		    return (result);
		}
		String nameText(boolean mode) {
		    // if formula return regardless of current
		    // text.

		    ChartValueCell nameCell = cellAt(0);
		    String result = 
			nameCell.getFormulaString(mode);
			
		    // use plain text if not the default name.

		    if (result == null) {
			if (isDefaultName() == false)
			    result = plainName();
		    }
		    return (result);
		}
		String plainName() {
		    ChartValueCell nameCell = cellAt(0);
		    return (nameCell.getPlainText());
		}
		boolean isDefaultName() {
		    return (plainName().equals(defaultName()));
		}
		void refresh(boolean mode) {
		    for (short i = 0; i < count; i++) {
			ChartValueCell cell = cellAt(i);
			cell.recalculate();

			// if no name is defined, use current
			// series index.

			if (mode == true) {
			    // Only with mode set and only for the name field: an empty name range receives the
			    // default name. recalcAll(false) skips this.
			    if (i == 0) {
				CalcValue range = cell.range;
					     
				if (range.isEmpty())
				    range.setText(defaultName());
			    }
			}
		    }
		}
		void setFormulaAt(int field, Formula f) {
		    cellAt(field).setFormula(f);
		}
		void setNameText(String text) {
		    cellAt(0).setText(text);
		}
			
	    });
    }

    /**
     * Add a chart sheet based on this chart object.  Throws exception
     * if chart "name" is empty or already exists.
     */
    public void addChartSheet(String name, String cell) 
	throws F1Exception {

	// ensure name is unique.
	
	if (name.length() == 0 || findChart(name, false) != null)
	    throw (new F1Exception((short) 2));
	
	// create new sheet object after existing sheets.

	BookImpl book = 
	    selectBook(false);
	// Uses the user book, which loadBook(false) must have loaded. The new sheet goes last, so it
	// is book sheet getSheetCount() - 1.
	book.insertSheets(book.getSheetCount(), 1);
	SheetImpl dst = book.sheets[book.getSheetCount() - 1];

	// add chart object to new sheet. 

	GRChart copy = 
	    (GRChart) dst.addGRObject((short) 5, 1.0, 1.0, 14.0, 14.0);

	copy.copyFrom(this, 
		      getBook().createCopyInfo(dst, super.sheet));
	// The label goes in the top-left cell, which getSheetText reads back.
	copy.setName(name);

	// add edit cell label.

	dst.setText(0, 0, cell);
    }

    //
    // Create new chart view.
    //

    ComponentHandle createControl(Adapter wrap) {

	ChartComponent result = wrap.createChart(chartEngine);
	
	((DragState) result.getView()).setChartListener(viewListener);

	// launch wizard if requested.
	
	if (pendingWizard) {
	    // The request is consumed by the first view created, so only one view opens the wizard.
	    pendingWizard = false;
	    result.launchWizard(this);
	}
	return (result);
    }

    //
    // Delete all series with null values.
    //

    void removeEmptySeries() {
	for (int i = 0; i < getSeriesCount(); i++) {
	    SeriesSlots series = getSeriesAt(i);
	    // After a removal the index steps back so the slot that shifted down is checked; the bound
	    // is reread each pass.
	    if (series == null)
		seriesList.remove(i--, 1);
	}
    }

    //
    // Delete specified chart sheet.
    //

    public void removeSheet(int index)
	throws F1Exception {
	SheetImpl dst = getSheetAt(index, false);
	dst.book.deleteSheets(dst.getSheetNumber(), 1);
    }

    /**
     * Draw a chart to a <code>DrawContext</code>, whose origin is the top left of the chart.
     * @param dc The device context.
     * @param width The width of the chart object in pixels.
     * @param height The height of the chart object in pixels.
     */
    public void draw(DrawContext dc, int width, int height) {
	ChartPainter pt = new ChartPainter(chartEngine);

	pt.setBounds(0, 0, width, height);
	pt.setZoom(dc.getZoom());
	pt.draw(dc);
    }

    //
    // Print the chart at the given size.
    //

    void printTo(com.f1j.spreadsheet.DrawContext dc, ObjectLink item, 
		   int width, int height, Insets2 insets) {
	drawArea(dc, width, height, insets);
    }

    /**
     * Release the template or the user book.
     * @param local whether to release the template book
     */
    public void releaseBook(boolean local)  {
	
	if (local)
	    templateBook = null;
	else
	    workBook = null;
    }

    /**
     * Print the chart.
     * @param adapter The current view of the Workbook.
     * @param onPage Passed on to the printer.
     * @param target The print target.
     */
    public void filePrint(Adapter adapter, boolean onPage, Object target) 
	throws F1Exception {
	ChartPrinter pr = new ChartPrinter(chartEngine, adapter, target);
	pr.print(onPage, true);
    }

    /**
     * Return the axis title for specified text object and index.
     * @see #getAxisTitleLocal
     */
    public String getAxisTitle(short text, int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);
	    return (cell.getTextOrFormula(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Return the formula text defining the specified axis title.
     * @see #getAxisTitle
     */
    public String getAxisFormula(short text, int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);	
	    return (cell.getFormulaText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Return the localized axis title for text object and index. 
     * @see #getAxisTitle
     */
    public String getAxisTitleLocal(short text, int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);
	    return (cell.getTextOrFormula(true));
	} finally {
	    endUpdate();
	}     
    }

    /**
     * Return the first value of the specified axis title.
     */
    public NumericValue getAxisValue(short text, int index) {
	NumericValue result;

	switch(text) {
	// Text 0 always reads the category title whatever the index; any other text reads value title
	// index, growing the list if needed.
	case 0:
	    result = categoryCell.range.getCell(0, 0);
	    break;
	default:
	    result = getValueCell(index).range.getCell(0, 0);
	    break;
	}
	return (result);
    }

    //
    // Return locale info with intent to generate a user readable
    // string or parse a users input string.
    //

    BasicLocaleInfo getLocaleInfo(boolean mode) {
	Group group = getGroup2();

	// mode true gives the group's own locale for text shown to or typed by the user; false gives a
	// fixed locale from the factory, as parseRange uses.
	if (mode)
	    return (group.getBasicLocaleInfo());
	return (Locale.s_localeInfoFactory.
		getBasicLocaleInfo(group, 536870912, 
				   536870912));
    }  

    /**
     * Get the brush for the chart object.
     */
    public CellValue getBrush() {
	return (((ChartDrawSet) chartEngine.drawSet).brush);
    }

    /**
     * Get the category values placed into the chart object as text.
     */
    public String getCategoryText() 
	throws F1Exception {
	beginUpdate();
	try {
	    checkPlotEditable();
	    SeriesSlots series = getCategorySeries();
	    return (series.cellAt(2).getFormulaText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the category formula associated with the category axis. 
     */
    public String getCategoryFormula() 
	throws F1Exception {
	beginUpdate();
	try {
	    checkPlotEditable();
	    SeriesSlots series = getCategorySeries();
	    return (series.cellAt(2).getFormulaString(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the localized category formula associated with the category axis.
     */
    public String getCategoryFormulaLocal() 
	throws F1Exception {
	beginUpdate();
	try {
	    checkPlotEditable();
	    SeriesSlots series = getCategorySeries();
	    return (series.cellAt(2).getFormulaString(true));
	} finally {
	    endUpdate();
	}
    }

    //
    // Get category value at current index. 
    //

    public NumericValue getCategoryValue(int index) {
	// Categories live in field 2 of series 0, so at least one series must exist.
	SeriesSlots series = getCategorySeries();
	CalcValue range = series.rangeAt(2);

	// if not set, convert index to a value cell.
	
	if (range.isEmpty())
	    return (ChartEngine.indexValue(index));
	return (range.getCell(0, index));
    }

    /**
     * @return the ChartEngine.
     */
    public ChartEngine getChartEngine() {
	return (chartEngine);
    }

    // 
    // Return model controlling chart.
    //

    public ChartModel getChartModel() {
	if (chartModel == null)
	    chartModel = new DefaultChartModel(chartEngine);
	return (chartModel);
    }

    // 
    // Get controller of the given chart view.
    //

    ChartController getController(ChartComponent handle) {
	return ((DragState) handle.getView()).getController();
    }

    /**
     * Return the chart type.
     */
    public short getChartType() {
	return (getChartModel().getChartType());
    }

    /**
     * Fill point values for given series number into provided object.
     * @param series Series number within this chart.
     * @param point Point index within the series.
     * @param values Object provided by client to hold value references.
     */
    public void fillValues(int series, int point, LockableBase values) {
	// values.size chooses how many fields are read: items[k] receives field k+1, so sizes 1 to 3
	// cover values, categories and sizes, and the name field is never returned. The series index
	// is not checked here.
	int len = values.count;
    
	// assume values are loaded.

	SeriesSlots cell = getSeriesAt(series);
	for (int i = len; i > 0; i--) {
	    // A field with no formula, or whose typeAt is 3, yields the point index itself instead of
	    // a cell value.
	    NumericValue value = 
		(cell.formulaAt(i) == null) || (cell.typeAt(i) == 2 + 1) ? 
		ChartEngine.indexValue(point) : 
		cell.rangeAt(i).getCell(0, point);
	    values.items[i - 1] = value;
	}
    }

    /**
     * Get the number of values of the given series.
     */
    public int getPointCount(int range) {
	SeriesSlots cell = getSeriesAt(range);
	// The count comes from the values field, field 1.
	return (cell.pointCountAt(1));
    }

    public FontSpec getFont() {
	return (getBook().getDefaultFormat().font);
    }

    /**
     * Return the book's format list.
     */
    public Format getFormats() {
	return (getBook().getFormatList());
    }

    // 
    // Return internal category series.
    //
    
    SeriesSlots getCategorySeries() {
	return (getSeriesAt(0));
    }

    /**
     * Map a font through the copy information while the chart
     * is being copied.
     * @param spec The font definition.
     * @return The mapped font.
     */
    public FontSpec applyFont(FontSpec spec) 
	throws F1Exception {

	// if set, map through copy information.
	
	if (copyContext != null && copyContext.isOtherBook()) {
	    spec = (FontSpec) copyContext.book.fontTable.resolve(spec);
	}
	return (spec);
    }

    // 
    // Get formula at cell index.
    //
    
    public Formula getFormula(int cell) {
	// Cell indexes count only fields that hold a formula, in this order: title, category, value
	// titles from last to first, then series from last to first with each series' fields from 3
	// down to 0. With a title formula, no category formula and formulas on both value titles, cell
	// 0 is the title, cell 1 is value title 1 and cell 2 is value title 0.
	int c = 0;	

	// title is first field, if set.
	
	if (titleCell.hasFormula() && c++ == cell)
	    return (titleCell.formula);
	
	// then category, if set.
	
	if (categoryCell.hasFormula() && c++ == cell)
	    return (categoryCell.formula);
	
	// then value titles, if set.
	
	LockableBase cx = valueCells;
	for (int i = cx.count; i-- > 0;) {
	    Formula formula = 
		((ChartValueCell) cx.items[i]).formula;
	    if (formula != null && c++ == cell)
		return (formula);
	}

	// finally loop through series values.

	cx = seriesList;
	for (int i = cx.count; i-- > 0;) {
	    SeriesSlots series = 
		(SeriesSlots) cx.items[i];

	    for (int x = series.count; x-- > 0;) {
		Formula formula = series.formulaAt(x);
		if (formula != null && c++ == cell)
		    return (formula);
	    }
	}
	return (null);
    }

    // 
    // Return active formula holder at cell index.
    //

    public FormulaHolder getFormulaContainer(int cell) {
	// Must visit fields in exactly the same order as getFormula, so one cell index names the same
	// field in both.
	int c = 0;	

	// title is first field, if set.
	
	if (titleCell.hasFormula() && c++ == cell)
	    return (titleCell);
	
	// then category, if set.
	
	if (categoryCell.hasFormula() && c++ == cell)
	    return (categoryCell);
	
	// then value titles, if set.
	
	LockableBase cx = valueCells;
	for (int i = cx.count; i-- > 0;) {
	    ChartValueCell edit = 
		(ChartValueCell) cx.items[i];
	    if (edit.hasFormula() && c++ == cell)
		return (edit);
	}

	// finally loop through series values.

	cx = seriesList;
	for (int i = cx.count; i-- > 0;) {
	    SeriesSlots series = 
		(SeriesSlots) cx.items[i];

	    for (int x = series.count; x-- > 0;) {
		ChartValueCell edit = series.cellAt(x);
		if (edit.hasFormula() && c++ == cell)
		    return (edit);
	    }
	}
	return (null);
    }

    /**
     * Return number of formulas stored in the chart object.
     */
    public int getFormulaCount() {
	// The total must equal the number of indexes getFormula and getFormulaContainer accept; the
	// visiting order here differs, but the set of fields counted is the same.
	int count = 0;

	// title is first field, if set.
	
	if (titleCell.hasFormula())
	    ++count;
	
	// then category, if set.
	
	if (categoryCell.hasFormula())
	    ++count;
	
	// then value titles, if set.
	
	int i = valueCells.count;
	while (i-- > 0) {
	    if (getValueCell(i).hasFormula())
		++count;
	}

	// finally loop through series values.

	int x = getSeriesCount();
	while (x-- > 0) {
	    SeriesSlots series = getSeriesAt(x);
	    int z = series.count;
	    while (z-- > 0) {
		if (series.formulaAt(z) != null)
		    ++count;
	    }
	}
	return (count);
    }

    //
    // Scratch buffer for formatting; don't keep a reference
    // to it beyond one call.
    //
    
    TextBuffer getScratchBuffer() {
	scratchBuffer.clear();
	return (scratchBuffer);
    }

    //
    // Return the book's group.
    //
    
    public Group getGroup2() {
	return (getBook().getGroup());
    }

    /**
     * Get the link range associated with the chart object
     * in standard format.
     */
    public String getLinkRange() {
      beginUpdate();
      try {
	  return (this.buildLinkRange(false));
      } finally {
	  endUpdate();
      }
    }

    //
    // Return link range as formula text in user locale.
    //
    
    String getLinkRangeText() {
	String result = this.buildLinkRange(true);

	// return as formula text.

	if (result != null && result.length() > 0) {
	    TextBuffer parse = 
		new TextBuffer(result);
	    parse.insertChar('=', 0);
	    result = parse.toString();
	}
	return (result);
    }

    //
    // Build the current link range from series configuration information.
    //

    String buildLinkRange(boolean mode) {

	// Returns null whenever the series cannot be described by one rectangle. Ranges are brought
	// current first, and seriesInRows is only updated when the whole walk succeeds.
	refreshIfDirty();
    
	// Build link range by combining series values and
	// name label ranges on the same rows or columns.

	RefRange top = new RefRange();
	SheetImpl sheet = super.sheet;
	CalcValue previous = null;
	boolean rows = seriesInRows;
	int count = getSeriesCount();

	for (int i = 0; i < count; i++) {
	    SeriesSlots series = getSeriesAt(i);

	    if (isCategoryEditable()) {
		// When each series has its own X values, any X or size formula makes the layout
		// inexpressible as a link range.
		if (series.formulaAt(2) != null || series.formulaAt(1 + 2) != null)
		    return (null);
	    }

	    // series values should be a cell or a range.

	    CalcValue range = series.rangeAt(1);
	    if (range.isCell() == false &&
		range.isRange() == false)
		return (null);

	    // first range, use as guide for rest

	    if (i == 0) {
		// Example: values B2:B5 and C2:C5 with names in B1 and C1. The first series seeds top as
		// B2:B5, and its name one row above moves row1 up to B1:B5. The second series starts one
		// column right of the first, so col2 grows, giving B1:C5 with rows false.
		range.getRange(top);
		sheet = range.getSheet();
		// A single cell counts as a row; a range counts as a row when it has no more rows than
		// columns. Adjacency tests below override this.
		rows = range.isCell() ? true :
		    (range.getRowCount() <= range.getColCount());

		if (isCategoryEditable() == false &&
		    series.formulaAt(2) != null) {
		    CalcValue xrange = series.rangeAt(2);
		    if (xrange.isCell() == false &&
                        xrange.isRange() == false)
			return (null);
		    // Categories must match the values in length and start directly above or directly left
		    // of them. That row or column is then added to the link's top-left edge.
		    if (isAdjacent(xrange, range, (short) 0) == false)
			return (null);
		    else if (isAdjacent(xrange, range, (short) 1) == true) {
			--top.firstRow;
			rows = true;
		    } else if (isAdjacent(xrange, range, (short) 2) == true) {
			--top.firstCol;
			rows = false;
		    } else
			return (null);
		}
	    } else {

		// should follow previous series.

		if (isAdjacent(previous, range, (short) 0) == false)
		    return (null);
		else if (isAdjacent(previous, range, (short) 1) == true) {
		    // Each later series must have the previous one's length and start one row below it
		    // (growing row2) or one column right of it (growing col2). A gap or shift ends the
		    // walk with null.
		    ++top.lastRow;
		    rows = true;
		} else if (isAdjacent(previous, range, (short) 2) == true) {
		    ++top.lastCol;
		    rows = false;
		} else
		    return (null);
	    }
	    
	    // name must be a cell beside the series values,
	    // otherwise the series must have its default name.

	    if (series.formulaAt(0) != null) {
		CalcValue name = series.rangeAt(0);
		if (name.isCell() == false) 
		    return (null);
		// The name must be the cell directly above or directly left of the values. Only the first
		// series moves the top-left edge; later names are taken to lie in the same header row or
		// column.
		if (isAdjacent(name, range, (short) 1) == true) {
		    if (i == 0)
			--top.firstRow;
		    rows = false;
		} else if (isAdjacent(name, range, (short) 2) == true) {
		    if (i == 0)
			--top.firstCol;
		    rows = true;
		} else
		    return (null);
	    } else if (series.isDefaultName() == false)
		return (null);
	    previous = range;
	}

	// cache last good rows / cols.
	
	seriesInRows = rows;

	Formula formula = 
	    parseRange(sheet, top, true);
	return (formatFormula(formula, mode).toString());
    }

    /**
      * Get the link range associated with the chart object
      * as formula text.
      */
    public String getLinkFormula() {
	beginUpdate();
	try {
	    return (this.getLinkRangeText());
	} finally {
	    endUpdate();
	}
    }

    //
    // Return link range as text in user locale.
    //

    public String getLinkRangeLocal() {
	beginUpdate();
	try {
	    return (buildLinkRange(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the palette associated with the chart object.
     */
    public Palette getPalette2() {
	return (getBook().getPalette());
    }

    /**
     * Get the pen for the chart object.
     */
    public CellCursor getPen() {
	return (((ChartDrawSet) chartEngine.drawSet).pen);
    }

    /**
     * Get the number of series defined on the chart object.
     */
    public int getSeriesCount() {
	return (seriesList.count);
    }

    // 
    // Return series object at specified slot.
    //
    
    SeriesSlots getSeriesAt(int index) {
	// An index at or past the end gives null; the index must not be negative.
	return (index < seriesList.count ?
		(SeriesSlots)
		seriesList.items[index] : null);
    }

    /**
     * Get the series name associated with the series index.
     * @see #setSeriesNameLocal
     * @see #setSeriesName
     */
    public String getSeriesName(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    return (series.nameText(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series name as formula text, or <code>null</code> if
     * the series uses its default name.
     * @see #getSeriesName
     * @see #getSeriesNameLocal
     */
    public String getDefaultSeriesName(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    return (series.explicitNameText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the localized series name associated with the series index.
     * @see #setSeriesNameLocal
     * @see #setSeriesName
     */
    public String getSeriesNameLocal(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    return (series.nameText(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the first value of the series name cell.
     * @see #setSeriesNameValue
     * @see #setSeriesNameLocal
     * @see #setSeriesName
     */
    public NumericValue getSeriesCell(int index) {
	return (getSeriesAt(index).rangeAt(0).getCell(0, 0));    
    }

    /**
     * Get the series size formula text associated with the series index.
     * @see #setSeriesSizeFormulaSimple
     * @see #setSeriesSizeValueFormula
     * @see #setSeriesSizeValueFormulaLocal
     */
    public String getSeriesSizeFormulaText(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    return (getSeries(index).cellAt(3).getFormulaText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series size formula associated with the series index.
     */
    public String getSeriesSizeValueFormula(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    return (getSeries(index).cellAt(3).getFormulaString(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the localized series size formula associated with the series index.
     */
    public String getSeriesSizeValueFormulaLocal(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    return (getSeries(index).cellAt(3).getFormulaString(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series X value text associated with the series index.
     * @see #setSeriesXFormulaSimple
     * @see #setSeriesXValueFormula
     * @see #setSeriesXValueFormulaLocal
     */
    public String getSeriesXValueText(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    return (getSeries(index).cellAt(2).getFormulaText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series X value formula associated with the series index.
     */
    public String getSeriesXValueFormula(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    return (getSeries(index).cellAt(2).getFormulaString(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the localized series X value formula associated with the series index.
     */
    public String getSeriesXValueFormulaLocal(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    return (getSeries(index).cellAt(2).getFormulaString(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series Y value text associated with the series index.
     */
    public String getSeriesYValueText(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    return (getSeries(index).cellAt(1).getFormulaText());
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the series Y value formula associated with the series index.
     */
    public String getSeriesYValueFormula(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    return (getSeries(index).cellAt(1).getFormulaString(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the localized series Y value formula associated with the series index.
     */
    public String getSeriesYValueFormulaLocal(int index) 
	throws F1Exception {
	beginUpdate();
	try {
	    return (getSeries(index).cellAt(1).getFormulaString(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the main text for the chart object.
     * @see #getTitleLocal
     * @see #getTitleFormula
     */
    public String getTitle() {
	beginUpdate();
	try {
	    return (titleCell.getTextOrFormula(false));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the title as formula text.
     * @see #getTitle
     * @see #getTitleLocal
     */
    public String getTitleFormula() {
	beginUpdate();
	try {
	    return (titleCell.getFormulaText());
	} finally {
	    endUpdate();
	}
    } 
 
    /**
     * Get the localized main text for the chart object.
     * @see #getTitle
     * @see #getTitleFormula
     */
    public String getTitleLocal() {
	beginUpdate();
	try {
	    return (titleCell.getTextOrFormula(true));
	} finally {
	    endUpdate();
	}
    }

    /**
     * Get the first title value stored in the chart object.
     */
    public NumericValue getTitleCell() {
	return (titleCell.range.getCell(0, 0));    
    }

    /**
     * Get the bounds of the chart object in twips.
     * @return bounds of the object.
     */
    public BoundsSink getTwipsCoordinates() {
	return (chartEngine.getBounds());
    }

    /**
     * Return the type of this object.
     */
    public short getType() {
	return (5);
    }

    //
    // Return the template book or the user book.
    //

    BookImpl selectBook(boolean mode) {
	return (mode ? 
		templateBook : 
		workBook);
    }

    //
    // Return the default file path for the user settings file.
    //

    String getSaveFilePath() 
	throws Throwable {

	// construct as <user home>/.f1j/user.chz

	String dir = System.getProperty("user.home");
	String sp = System.getProperty("file.separator");
	return (dir + sp + ".f1j" + sp + 
		"user.chz");
    }

    //
    // Return number of chart sheets; the first sheet is not counted.
    //

    public int getSheetCount2(boolean mode) {
	return (selectBook(mode).getSheetCount() - 1);
    }

    //
    // Return the label text of a chart sheet.
    //

    public String getSheetText(int index, boolean mode) 
	throws F1Exception {

	// get edit cell on indexed sheet.

	SheetImpl sheet = getSheetAt(index, mode);
	return (sheet.getText(0, 0));
    }

    //
    // Get chart name on a chart sheet.
    //

    public String getChartName(int index, boolean mode)
	throws F1Exception {
	GRChart chart = getChartAt(index, mode);
	return (chart.getName());
    }

    //
    // Return chart instance fetched from sheet instance.
    //

    GRChart getChartAt(int index, boolean mode)
	throws F1Exception {

	// get first chart on indexed sheet.

	SheetImpl sheet = getSheetAt(index, mode);
	GRObject obj = sheet.getFirstGRObject();

	// Each chart sheet must carry its chart as the first graphical object; a sheet with none
	// raises error 2.
	if (obj == null)
	    throw (new F1Exception((short) 2));
	return ((GRChart) obj);
    }

    //
    // Return chart for given name, ignoring case.
    //

    GRChart findChart(String name, boolean mode)
	throws F1Exception {
	GRChart first = null;
	int count = getSheetCount2(mode);

	for (int i = 0; i < count; i++) {
	    GRChart chart = getChartAt(i, mode);

	    if (chart.getName().equalsIgnoreCase(name))
		return (chart);
	}
	// No match returns null; names compare ignoring case.
	return (first);
    }

    // 
    // Return chart sheet at index.
    //

    SheetImpl getSheetAt(int index, boolean mode)
	throws F1Exception {
	BookImpl book = selectBook(mode);

	// validate index and get sheet.

	if (index < 0 || index >= (book.getSheetCount() - 1))
	    throw (new F1Exception((short) 2));
	// Sheet 0 of either book is not a chart sheet, so chart sheet i is book sheet i + 1 and valid
	// indexes run from 0 to getSheetCount() - 2.
	return (book.sheets[index + 1]);
    }

    /**
     * Map a format through the copy information while the chart
     * is being copied.
     * @param fmt The format definition.
     * @return The mapped format.
     */
    public Format applyFormats(Format fmt) 
	throws F1Exception {

	// if set, map through copy information.
	
	if (copyContext != null && copyContext.isOtherBook()) {
	    fmt = (Format) copyContext.book.formatTable.resolve(fmt);
	}
	return (fmt);
    }

    /**
     * Return the value formats of a category.
     * @param cat The category of format.
     * @param info Locale info for generating formats.
     * @return A list of the possible formats.
     */
    public String[] getValueFormatList(int cat, BasicLocaleInfo info) {
	return (getBook().getValueFormats(cat, info));
    }

    //
    // Return value cell, growing the list as needed.
    //

    ChartValueCell getValueCell(int index) {
	// An index at or past the end grows the list first, so reads there create empty value titles.
	if (index >= valueCells.count)
	    ensureValueCells(index + 1);
	return (index < valueCells.count ? 
		(ChartValueCell)
		valueCells.items[index] : null);
    }

    // 
    // Handle standard chart edit controls.
    //

    boolean handleCopy(ViewContext vc, int row1, int column1, 
		       int row2, int column2, boolean range, 
		       ViewAction action) {
	boolean result = 
	    super.handleCopy(vc, row1, column1, 
					   row2, column2, range, action);

	// Falls back to handleRange with the second corner passed first.
	if (result == false)
	    result = 
		super.handleRange(row2, column2, row1, column1, false);
	return (result);
    }

    //
    // Mark chart data stale and notify the engine.
    //

    void markModified() {
	// Setting dirty makes the next refreshIfDirty recalculate every field.
	dirty = true;
	chartEngine.invalidate();
    }

    // 
    // Test if a cell is usable as a label.
    //
    
    boolean isValidRange(SheetCell c) {
	// Null cells are rejected; a cell of type 1 passes only when its number format type is 3 or 4;
	// any other present cell passes.
	boolean result = false;

	// invalid if cell is uninitialized

	if (c != null) {
	    result = true;
	    if (((NumericValue) c).type == 1) {
		short type = c.format.numberFormat.getType();
		if ((type != 3 &&
		     type != 4)) {
		    result = false;
		}
	    }
	}
	return (result);
    }

    // 
    // Test if all cells of the range are usable as labels.
    //
    
    boolean isRangeEditable(RefRange range, Sheet sheet) {
	int cols = range.getColCount();
	int rows = range.getRowCount();

	// ranges beyond the engine limit are not checked.
	
	int max = chartEngine.getMaxPoints();
	// If either dimension exceeds the point limit no cell is checked and the range is accepted.
	if ((cols <= max) && (rows <= max)) {
	    for (int i = 0; i < cols; i++) {
		for (int r = 0; r < rows; r++) {
		    SheetCell c = 
			sheet.getCell(range.firstRow + r, range.firstCol + i);
		    if (isValidRange(c) == false)
			return (false);
		}
	    }
	}
	return (true);
    }

    /**
     * get series orientation.
     */
    public boolean isSeriesInRows() {
	boolean result;

	beginUpdate();
	try {
	    result = seriesInRows;
	} finally {
	    endUpdate();
	}
	return (result);
    }

    /**
     * Test if the <code>GRChart</code> can be edited.
     */
    public boolean canEdit() {
	return (true);
    }

    /**
     * Resolve the <code>FontSpec</code> through the book's font table.
     * @param font The partial font definition.
     * @return The resolved <code>FontSpec</code>.
     */
    public FontSpec resolveFont(FontSpec font) {
	return ((FontSpec) getBook().fontTable.resolve(font));
    }

    /**
     * Resolve the <code>Format</code> through the book's format table.
     * @param fmt The partial format definition.
     * @return The resolved <code>Format</code>.
     */
    public Format resolveFormat(Format fmt) {
	return ((Format) getBook().formatTable.resolve(fmt));
    }

    //
    // Parse formula relative to the chart's sheet.
    //

    Formula parseFormula(String text, boolean mode)
	throws F1Exception {
	return (getEngine().parse(text, getBook(), super.sheet, 0, 0, 
				  0, getLocaleInfo(mode)));
    }

    // 
    // Split a range into series with optional names and categories.
    //

    void fillSeries(SheetImpl source, RefRange range, 
		    boolean first, boolean mode) {
	// Works on a copy so the caller's range is untouched; a header row and column are peeled off
	// before series are cut.
	RefRange engineRange = 
	    new RefRange(range);
	RefRange srcCats = null;
	RefRange srcNames = null;
    
	if (engineRange.isEmpty() == false) {
	    boolean haveNames = false;
	    boolean haveCats = false;
	    boolean major2d = 
		engineRange.getRowCount() > 1;
	    boolean minor2d =
		engineRange.getColCount() > 1;

	    // pattern depends on first cell.
	
	    SheetCell first1 = 
		source.getCell(engineRange.firstRow, 
					      engineRange.firstCol);
	
	    // The top-left cell decides the layout. If it is absent or of type 0, a second column
	    // implies names and a second row implies categories. Example: A1:C4 with A1 blank gives
	    // categories A2:A4, names B1:C1 and value area B2:C4.
	    if (first1 != null && ((NumericValue) first1).type != 0) {
		// With a non-empty corner, a block checks the top-right cell for categories and the
		// bottom-left cell for names. A single row treats its first cell as a name; a single
		// column or cell treats it as a category.
		if (minor2d) {
		    if (major2d) {
			haveCats = isValidRange(source.getCell
						(engineRange.firstRow, 
						 engineRange.lastCol));
			haveNames = isValidRange(source.getCell
						 (engineRange.lastRow, 
						  engineRange.firstCol));    
		    } else
			haveNames = isValidRange(first1);
		} else
		    haveCats = isValidRange(first1);
	    } else {
		haveNames = minor2d;
		haveCats = major2d;
	    }
	    if (haveNames) {
		if (haveCats) {

		    srcCats = 
			new RefRange
			(engineRange.firstRow + 1, 
			 engineRange.firstCol, 
			 engineRange.lastRow, engineRange.firstCol);

		    srcNames = 
			new RefRange
			(engineRange.firstRow, 
			 engineRange.firstCol + 1, 
			 engineRange.firstRow, engineRange.lastCol);

		    ++engineRange.firstRow;
		    ++engineRange.firstCol;
		} else {
		    // Names only: the left column is peeled off and held in srcCats.
		    srcCats = 
			new RefRange
			(engineRange.firstRow, 
			 engineRange.firstCol, 
			 engineRange.lastRow, engineRange.firstCol);

		    ++engineRange.firstCol;
		}
	    } else if (haveCats) {
		// Categories only: the top row is peeled off and held in srcNames.
		srcNames = 
		    new RefRange
		    (engineRange.firstRow,
		     engineRange.firstCol, 
		     engineRange.firstRow, engineRange.lastCol);
		++engineRange.firstRow;
	    }
	}

	// orientation is only recomputed when requested.

	int minor = engineRange.getColCount();
	int major = engineRange.getRowCount();
	// Orientation is recomputed only when mode is set; otherwise seriesInRows is kept. A value
	// area B2:C4 has 3 rows and 2 columns, so 3 <= 2 fails and series run down the columns.
	if (mode)
	    seriesInRows = major <= minor;
	boolean rows = seriesInRows;
	// For series in rows, the peeled top row and left column trade roles, and the series count
	// becomes the row count.
	if (rows == true) {
	    RefRange temp;
	    temp = srcCats;
	    srcCats = srcNames;
	    srcNames = temp;
	    minor = major;
	}
        
	// generate each series range and parse.
    
	RefRange series = new RefRange();
	for (int i = 0; i < minor; i++) {
	    SeriesSlots slots = newSeries();

	    seriesList.add(slots);
	
	    // make value range and parse

	    if (rows == true) 
		series.set(engineRange.firstRow + i, 
			 engineRange.firstCol, 
			 engineRange.firstRow + i, engineRange.lastCol);
	    else
		series.set(engineRange.firstRow, 
			 engineRange.firstCol + i, 
			 engineRange.lastRow, engineRange.firstCol + i);
	
	    // set formula value directly to avoid triggering 
	    // an edit.

	    slots.setFormulaAt(1, 
			       parseRange(source, series, true));
	
	    // make name range and parse

	    if (srcNames != null) {
		int row = srcNames.firstRow;
		int col = srcNames.firstCol;
            
		if (rows == true)
		    row += i;
		else
		    col += i;
		// Name i is the i-th cell of the name strip, moving down for row series and right for
		// column series.
		series.setCell(row, col);
		slots.setFormulaAt(0, 
				   parseRange(source, series, false));
	    }

	    // if categories, create cat range and parse

	    if (srcCats != null) {
		Formula formula;
		// Only the first range parses its categories. Later ranges reuse series 0's category
		// formula, which is null if the first range had none.
		if (first) 
		    formula = parseRange(source, srcCats, true);
		else // use first if present
		    formula = getCategorySeries().formulaAt(2);
		slots.setFormulaAt(2, formula);
	    }   
	}
    }
    
    //
    // Rebuild all series from the given ranges.
    //

    boolean loadSeriesRange(SheetImpl sheet, ExtRangeRef range, 
			    boolean reassign) {
	// Returns false and leaves the series untouched when the range holds no areas; otherwise the
	// series list is replaced, not merged.
	boolean result = false;
	int count = range.size();
    
	if (count > 0) {

	    getBook().checkRecalc();

	    // drop existing series and build new ones.

	    seriesList.resize(0, false);
	    for (int i = 0; i < count; i++)
		fillSeries(sheet, range.get(i), i == 0, reassign);

	    // Mode false, so empty name cells are not given default names yet.
	    recalcAll(false);    

	    // without categories, if all series line up and one of
	    // them holds only labels, use it as the categories.
	
	    if (isCategoryEditable() == false && 
		getCategorySeries().formulaAt(2) == null) {
		int ipt = getSeriesCount();

		if (ipt > 1) {
		    // Promotion needs at least two series whose value ranges all have equal length; align
		    // 0 compares only sheet and length.
		    boolean kill = true;
		    for (int i = 1; i < ipt; i++) {
			SeriesSlots slot = getSeriesAt(i);
			if (isAdjacent(slot.rangeAt(1), 
				       getSeriesAt(i - 1).rangeAt(1), 
				       (short) 0) == false) {
			    kill = false;
			    break;
			}
		    }
		    if (kill) {
			for (int i = 0; i < ipt; i++) {
			    SeriesSlots slot = getSeriesAt(i);
			    CalcValue base = 
				slot.rangeAt(1);
			    RefRange basex = new RefRange();
			    base.getRange(basex);
			    // The first series whose every value cell passes isValidRange becomes the label
			    // series. A range wider or taller than the engine's point limit is not inspected
			    // and always qualifies. Three equal columns, the first all passing, become two
			    // series sharing the first as categories.
			    if (isRangeEditable(basex, sheet)) {

				// set all slots to this formula

				Formula f = slot.formulaAt(1);
			
				// drop the label series
			    
				seriesList.remove(i, 1);
				// The label series is removed before the loop so it does not receive its own
				// formula; all remaining series share one Formula object.
				int ipt2 = getSeriesCount();
				for (int z = 0; z < ipt2; z++)
				    getSeriesAt(z).setFormulaAt(2, f);
				break;
			    }
			}
		    }
		}
	    }

	    // trim garbage.
	
	    seriesList.shrink();
	    result = true;
	}
	return (result);
    }

    //
    // Draw standard object.
    //

    void drawArea(com.f1j.spreadsheet.DrawContext dc, 
		  int width, int height, Insets2 insets2)  {
	draw(dc.graphics, width, height);
    }

    // 
    // Parse range provided.
    //

    Formula parseRange(SheetImpl source, RefRange range, boolean label) {
	BookImpl book = getBook();
	// The scratch buffer is cleared here and holds the range text until parsing ends, so nothing
	// else may take it in between.
	TextBuffer buffer = getScratchBuffer();

	// format range as text.

	SheetNames.formatRange(source, range.firstRow, range.firstCol, range.lastRow, 
					range.lastCol, true, true, true, 
					true, label, buffer);
	Formula result = null;

	Group group = getGroup2();
	TokenCursor cursor = group.allocateFrom(buffer);
	// Parse failures are swallowed and yield null, which callers store as the field's formula.
	try {
	    // parse string into formula

	    result = getEngine().parse(cursor, book, source, 
					   0, 0, 0, getLocaleInfo(false));
	} catch (Throwable t) {
	} finally {
	    group.release(cursor);
	}
	return (result);
    }

    // 
    // Write chart object data.
    //

    int writeChartData(ChartOutput out) 
	throws Exception {
	int count = super.writeChartData(out);

	// When readChart declines or the output holds no data, the object's own tags and data are
	// written before the chart records.
	if(!this.readChart((ChartRecord)out) ||
	   !out.hasData)
	{
	    out.writeTag(2);
	    out.writeTag(16);
	    writeObjectData(out);
	}

	new ChartDataCodec(this, out, false).run();
	
	// return bytes written.

	return (count);
    }

    // 
    // Read chart object data.
    //

    void readChartData(ChartOutput out) 
	throws Exception {
	new ChartDataCodec(this, out, true).run();
    }

    //
    // Recalculation request: mark chart dirty.
    //

    void onRecalcRequest() 
	throws F1Exception {
	markModified();
    }

    //
    // Update all cell values from their formulas.
    //

    void recalcAll(boolean local) {
    
	// refresh all fields.

	titleCell.recalculate();
	categoryCell.recalculate();
	int cells = valueCells.count;
	for (int i = 0; i < cells; i++) 
	    getValueCell(i).recalculate();
	cells = getSeriesCount();
	for (int i = 0; i < cells; i++) 
	    getSeriesAt(i).refresh(local);
    }

    /**
     * Delete series at index.
     * @see #addSeries
     */
    public void removeSeries(int index) 
	throws F1Exception {
	checkSeriesIndex(index);
	if (getSeriesCount() < 1)
	    throw (new F1Exception((short) 1));
    
	beginUpdate();
	try {

	    // clear default names so they are renumbered.

	    int ipt = getSeriesCount();
	    // Default names are cleared before removal so the next refreshIfDirty, which passes mode
	    // true, refills them from the new positions. A series at slot 2 showing the default for 3
	    // shows the default for 2 once slot 0 is gone.
	    for (int i = 0; i < ipt; i++) {
		SeriesSlots series = getSeriesAt(i);
		if (series.isDefaultName())
		    series.rangeAt(0).clear();
	    }
	    seriesList.remove(index, 1);
	    seriesList.shrink();
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Save default user settings for the chart object.
     */
    public void saveUserFile() 
	throws F1Exception {
	try {
	    BookImpl book = selectBook(false);
	    // Any failure, including resolving the path, becomes error 1.
	    book.write(book.sheets[0], getSaveFilePath(), 
		       (short) 13);
	} catch (Throwable t) {
	    throw (new F1Exception((short) 1)); 
	}
    }

    /**
     * Set an axis title with given text object and index.
     * @param text Chart text object corresponding to axis.
     * @param index Index into axis.
     * @param value Title text.
     * @see #setAxisTitleSimple
     * @see #setAxisTitleLocal
     */
    public void setAxisTitle(short text, int index, String value) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);
	    resetSeriesStyle(text, index);
	    cell.setInput(value, false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set an axis title with given text object and index.  Text
     * starting with '=' is taken as a formula.
     * @see #setAxisTitle
     */
    public void setAxisTitleSimple(short text, int index, String value) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);
	    resetSeriesStyle(text, index);
	    cell.setFromInput(value);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set an axis title with given text object and index from
     * localized text.
     * @see #setAxisTitle
     * @see #getAxisTitleLocal
     */
    public void setAxisTitleLocal(short text, int index, String value) 
	throws F1Exception {
	beginUpdate();
	try {
	    ChartValueCell cell = getCellFor(text, index);
	    resetSeriesStyle(text, index);
	    cell.setInput(value, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the category values for the chart object.  Category values
     * apply to all series.
     * @param value category formula.
     */
    public void setCategoryValues(String value) 
	throws F1Exception {
	beginUpdate();
	try {

	    // set on the first series, then copy to the others.

	    checkPlotEditable();
	    // Set on series 0 only; syncCategoryFormulas then gives every other series the same
	    // Formula object.
	    SeriesSlots series = getSeries(0);
	    series.cellAt(2).setFormulaInput(value, true, true, true);

	    // sync with all categories
	
	    syncCategoryFormulas();

	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the category formula for the chart object.  Category 
     * formulas apply to all series.
     * @param formula category formula.
     */
    public void setCategoryFormula(String formula) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkPlotEditable();
	    SeriesSlots series = getSeries(0);
	    series.cellAt(2).validateAndSet(formula, false, true, true, 
						   true);

	    // sync with all categories
	
	    syncCategoryFormulas();

	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the localized category formula for the chart object.  Category 
     * formulas apply to all series.
     * @param formula category formula in local format.
     */
    public void setCategoryFormulaLocal(String formula) 
	throws F1Exception {
	beginUpdate();
	try {
	    checkPlotEditable();
	    SeriesSlots series = getSeries(0);
	    series.cellAt(2).validateAndSet(formula, true, true, 
						    true, true);

	    // sync with all categories
	
	    syncCategoryFormulas();

	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /** 
     * Set the chart type for the chart object.
     */
    public void setChartType(short value)
	throws F1Exception {
	getChartModel().setChartType(value);
    }

    //
    // Set cursor on associated view.
    //

    void applyCursor(ComponentHandle handle, short type) {
	((ChartComponent) handle).getAdapter().setCursor(type);    
    }

    //
    // Set engine cursor mode, ignoring failure.
    //

    void applyCursorHint() {
	try {
	    chartEngine.applyCursorMode(786432);
	} catch (F1Exception f) {
	}
    }

    //
    // Repaint the chart.
    //

    void refreshView() {
	chartEngine.repaint();
    }

    /**
     * Set the range of cells to be used as the link for the chart
     * values.
     * @param ref    Range to define chart link.
     * @param mode   Series orientation.
     */
    public void setLinkRange(String ref, boolean mode) 
	throws F1Exception {
	beginUpdate();
	try {
	    setLinkRangeFormula(ref, mode, false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    // 
    // Strip leading equals and set the link range from the
    // remaining localized text.
    //

    void applyLinkRange(String link, boolean mode) 
	throws F1Exception {            
	Group group = getGroup2();
	TokenCursor cursor = group.allocateFromString(link);
	try {

	    // strip "="
	
	    if (cursor.chars[cursor.pos] == 61)
		++cursor.pos;
	    // 61 is the code of '='; only one leading '=' is dropped and the rest is parsed in the
	    // user locale.
	    setLinkRangeFormula(cursor.toString(), mode, true);
	} finally {
	    group.release(cursor);
	}
    }

    // 
    // Common entry point for all setting of link range.
    //

    void setLinkRangeFormula(String ref, boolean mode, boolean filter) 
	throws F1Exception {

	// check submitted formula text and parse

	Formula formula = parseFormula(ref, filter);
	// filter selects the user locale for parsing; text that parses to null is error 2.
	if (formula != null) {

	    // evaluate to cell ranges and load series

	    CalcValue range = 
		getEngine().evaluate(formula, super.sheet, 
						       0, 0, false);
	    ExtRangeRef sheetRange = 
		new ExtRangeRef();
	    range.getRangeList(sheetRange);
	    // seriesInRows is set to mode because fillSeries, called with mode false, keeps it. On
	    // failure the previous orientation is restored before error 2 is thrown.
	    boolean orient = seriesInRows;
	    seriesInRows = mode;
	    if (loadSeriesRange(sheetRange.sheet, sheetRange, false) == false) {
		seriesInRows = orient;
		throw (new F1Exception((short) 2));
	    }
	} else
	    throw (new F1Exception((short) 2));
    }

    /**
     * Set the range of cells to be used as the link for the chart
     * values from localized text; a leading '=' is ignored.
     * @param ref    Range to define chart link.
     * @param mode   Series orientation.
     */
    public void setLinkRangeText(String ref, boolean mode) 
	throws F1Exception {
	beginUpdate();
	try {
	    applyLinkRange(ref, mode);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the range of cells to be used as the link for the chart
     * values from localized text.
     */
    public void setLinkRangeLocal(String ref, boolean mode) 
	throws F1Exception {
	beginUpdate();
	try {
	    setLinkRangeFormula(ref, mode, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    //
    // Place series at slot, appending it if the slot is taken.
    //
    
    void setSeries(SeriesSlots series, int index) {
	int count = getSeriesCount();

	if (index >= count) {
	    seriesList.resize(index + 1, true);
	    seriesList.items[index] = series;
	} else {
	    SeriesSlots slot = getSeriesAt(index);

	    if (slot == null) {
		seriesList.items[index] = series;
	    } else {
		// The slot is taken, so recursing with the current count always appends at the end.
		setSeries(series, count);
	    }
	}
    }

    /**
     * Set the series name indexed by index to value.
     * @see #getSeriesName
     * @see #setSeriesNameValue
     */
    public void setSeriesName(int index, String name) 
	throws F1Exception {
	beginUpdate();
	try {
	    getSeries(index).cellAt(0).setInput(name, false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series name indexed by index to value.  Text
     * starting with '=' is taken as a formula.
     * @see #getSeriesName
     * @see #setSeriesName
     */
    public void setSeriesNameValue(int index, String name) 
	throws F1Exception {
	beginUpdate();
	try {
	    getSeries(index).cellAt(0).setFromInput(name);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series name associated with the series index from
     * localized text.
     */
    public void setSeriesNameLocal(int index, String name) 
	throws F1Exception {
	beginUpdate();
	try {
	    getSeries(index).cellAt(0).setInput(name, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series size formula indexed by index to value.
     * @see #getSeriesSizeValueFormula
     */
    public void setSeriesSizeFormulaSimple(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(3).setFormulaInput(value, true, false, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series size formula indexed by index to value.
     * @see #getSeriesSizeValueFormula
     */
    public void setSeriesSizeValueFormula(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(3).validateAndSet(value, false, true, false, 
						       true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series size formula indexed by index to localized value.
     * @see #getSeriesSizeValueFormulaLocal
     */
    public void setSeriesSizeValueFormulaLocal(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkValueEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(3).validateAndSet(value, true, true, false, 
						      true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series X formula indexed by index to value.
     * @see #getSeriesXValueFormula
     * @see #setSeriesXValueFormulaLocal
     */
    public void setSeriesXFormulaSimple(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(2).setFormulaInput(value, true, false, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series X formula indexed by index to value.
     * @see #getSeriesXValueFormula
     * @see #setSeriesXValueFormulaLocal
     */
    public void setSeriesXValueFormula(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(2).validateAndSet(value, false, true, false, 
						       true);
	    markModified();
	} finally {
    
	    endUpdate();
	}
    }

    /**
     * Set the series X formula indexed by index to localized value.
     * @see #getSeriesXValueFormulaLocal
     * @see #setSeriesXValueFormula
     */
    public void setSeriesXValueFormulaLocal(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    checkCategoryEditable();
	    SeriesSlots series = getSeries(index);
	    series.cellAt(2).validateAndSet(value, true, true, false, 
						      true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series Y formula indexed by index to value.
     * @see #getSeriesYValueFormula
     * @see #setSeriesYValueFormulaLocal
     */
    public void setSeriesYFormulaSimple(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    series.cellAt(1).setFormulaInput(value, true, false, false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series Y formula indexed by index to value.
     * @see #getSeriesYValueFormula
     * @see #setSeriesYValueFormulaLocal
     */
    public void setSeriesYValueFormula(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    series.cellAt(1).validateAndSet(value, false, true, false, 
						       false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the series Y formula indexed by index to localized value.
     * @see #getSeriesYValueFormulaLocal
     * @see #setSeriesYValueFormula
     */
    public void setSeriesYValueFormulaLocal(int index, String value)
	throws F1Exception {
	beginUpdate();
	try {
	    SeriesSlots series = getSeries(index);
	    series.cellAt(1).validateAndSet(value, true, true, false, 
						      false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the main text for the chart object.
     * @see #setTitleLocal
     */
    public void setTitle(String title) 
	throws F1Exception {
	beginUpdate();
	try {
	    titleCell.setInput(title, false);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the main text for the chart object.  Text starting with
     * '=' is taken as a formula.
     * @see #setTitle
     * @see #setTitleLocal
     */
    public void setTitleFormula(String value) 
	throws F1Exception {
	beginUpdate();
	try {
	    titleCell.setFromInput(value);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Set the main text for the chart object from localized text.
     * @see #setTitle
     */
    public void setTitleLocal(String title) 
	throws F1Exception {
	beginUpdate();
	try {
	    titleCell.setInput(title, true);
	    markModified();
	} finally {
	    endUpdate();
	}
    }

    /**
     * Apply task represented by <code>SheetModel</code> to the engine
     * of the chart on the given chart sheet.
     */
    public void runOnChart(SheetModel task, int index, boolean local) 
	throws F1Exception {
	GRChart chart = 
	    getChartAt(index, local);

	// set copy information between the two sheets while
	// the task runs.

	copyContext = 
	    chart.getBook().
	    createCopyInfo(super.sheet, ((GRObject) chart).sheet);
	// copyContext is set on this chart, not the target, for the length of the task, and cleared
	// even if the task throws.
	try {
	    task.apply(chart.getChartEngine());
	} finally {
	    copyContext = null;
	}
    }

    //
    // Allocate value cells up to the specified count.
    //

    void ensureValueCells(int needed) {
	int count = valueCells.count;

	// Only slots from the old size up are filled; a smaller count allocates nothing new.
	if (count != needed) {

	    // fill in new slots.

	    valueCells.resize(needed, true);
	    for (int i = count; i < needed; i++)
		valueCells.items[i] = new ChartValueCell();
	}
    }

    // 
    // Sync category field of all series with the first series.
    //

    void syncCategoryFormulas() {
	int ipt = getSeriesCount();
	// Series 0 is the source, so the loop starts at 1; a null formula there clears the categories
	// of every series.
	Formula first = getCategorySeries().formulaAt(2);
	for (int i = 1; i < ipt; i++)
	    getSeriesAt(i).setFormulaAt(2, first);
    }

    /**
     * Load the template book or the user book.
     * @param local true to load the template book from resources,
     * false to load the user settings file.
     */
    public void loadBook(boolean local)
	throws F1Exception {

	if (local == true) {
	    templateBook = new BookImpl(getGroup2());
	    try {
		BookImpl book = 
		    this.templateBook;
		Group group = getGroup2();
		int lang = group == null ? 0 : group.getUILocaleId();
		com.elrevia.chart.Resources res =
		    com.elrevia.chart.Resources.getResources(group, lang);

		book.readFromBlob(res.getBlob(33)); 
	    } catch (Throwable t) {
		// A failed template load still leaves a blank, initialised template book before error 1 is
		// raised.
		templateBook.initBook();
		throw (new F1Exception((short) 1));
	    }
	} else {
	    workBook = new BookImpl(getGroup2());
	    try {
		// An unreadable user file silently starts from a blank book; any other failure also blanks
		// it but raises error 1.
		workBook.read(getSaveFilePath());
	    } catch (IOException i) {
		// an unreadable file leaves a blank book.
		workBook.initBook();
	    } catch (Throwable t) {
		workBook.initBook();
		throw (new F1Exception((short) 1));
	    }
	}
    }

    //
    // Unparse formula to text, null if no formula.
    //

    TextBuffer formatFormula(Formula formula, boolean mode) {
	TextBuffer buffer = null;

	if (formula != null) {
	    buffer = getEngine().unparse(formula, getBook(), 
						     null, 0, 0, getLocaleInfo(mode));
	}
	return (buffer);
    }
    
    /**
     * Test if the chart plot can be edited.
     */
    public boolean isPlotEditable() {
	return (chartEngine.isPlotEditable());
    }

    /**
     * Test if the series sizes can be edited.
     */
    public boolean isTitleEditable() {
	return (chartEngine.isTitleEditable());
    }

    /**
     * Test if the series X values can be edited.
     */
    public boolean isCategoryEditable() {
	return (chartEngine.isCategoryEditable());
    }

    //
    // Refresh series values if needed.
    //

    public void refreshIfDirty() {
	if (dirty == true) {
	    // Mode true gives empty series names their default names; dirty is cleared only after
	    // recalcAll returns.
	    recalcAll(true);
	    dirty = false;
	}
    }

    //
    // Read chart streams for records of type 4, 11 or 13.
    // Return success status.
    //

    protected boolean readChart(ChartInput in) 
	throws Exception {
	boolean only = false;
	// Only record types 4, 11 and 13 are read, and only when the base reader succeeds.
	if (((ChartRecord) in).recordType == 4 ||
	    ((ChartRecord) in).recordType == 11 ||
	    ((ChartRecord) in).recordType == 13)
	    only = true;

	if (only && super.readChart(in)) {
	    in.writeTag((short) 8);
	    in.writeFlags(16);
	    readObjectData(in);
	    in.endRecord();

	    new ChartStreamCodec(this, in, false).run();
	    return (true);
	}
	return (false);
    }

    // 
    // Process chart stream.
    //

    void writeChartStream(ChartInput in) 
	throws Exception {
	new ChartStreamCodec(this, in, true).run();
    }

    //
    // Cells of one series: name, values, categories and sizes.
    //

    abstract class SeriesSlots extends LockableBase {
	public abstract void copyFrom(SeriesSlots src, Sheet2 sheet)
	    throws F1Exception;
	abstract ChartValueCell cellAt(int i);
	abstract Formula formulaAt(int i);
	abstract CalcValue rangeAt(int i);
	abstract int pointCountAt(int i);
	abstract short typeAt(int p);
	abstract String defaultName();
	abstract String explicitNameText();
	abstract String nameText(boolean mode);
	abstract String plainName();
	abstract boolean isDefaultName();
	abstract void refresh(boolean mode);
	abstract void setFormulaAt(int field, Formula f);
	abstract void setNameText(String text);
    }

    class ChartValueCell 
	extends Obj 
	implements FormulaHolder {
	CalcValue range;
	Formula formula;
    
	ChartValueCell() {
	    range = GRChart.this.getEngine().getValue();
	}

	public void copyFrom(ChartValueCell that, Sheet2 sheets) 
	    throws F1Exception {
	    formula = that.hasFormula() ? 
		that.formula.copy(sheets) : null;
	    range.assign(that.range);
	}

	public Formula getFormula2() {
	    return (formula);
	}

	public SheetImpl getSheet() {
	    return (((GRObject) GRChart.this).sheet);
	}
        
	String getFormulaText() {
	    String result;
	    // A formula comes back in the user locale with '=' in front; without a formula the plain
	    // text is returned as is.
	    if (hasFormula()) {
		TextBuffer buf = 
		    GRChart.this.formatFormula(formula, true);

		// add formula char

		buf.insertChar('=', 0);
		result = buf.toString();
	    } else
		result = getPlainText();
	    return (result);
	}

	String getFormulaString(boolean mode) {
	    TextBuffer buf = 
		GRChart.this.formatFormula(formula, mode);
	    // No formula gives null, which callers use to fall back to plain text.
	    if (buf == null)
		return (null);
	    return (buf.toString());
	}

	String getTextOrFormula(boolean mode) {
	    String result = getFormulaString(mode);
	    if (result == null)
		result = getPlainText();
	    return (result);
	}
        
	String getPlainText() {
	    TextBuffer text = new TextBuffer();
	    range.appendText(text);
	    return (text.toString());
	}
        
	boolean hasFormula() {
	    return (formula != null);
	}

	void recalculate() {
	    // With a formula the range is replaced by the evaluated result; without one, plain text is
	    // kept and anything else is cleared.
	    if (hasFormula())
		range.assign(GRChart.this.getEngine().
			    evaluate(formula, ((GRObject) GRChart.this).sheet, 0, 0, false));
	    else if (range.isText() == false)
		range.clear();
	}
    
	public void setFormula(Formula f) {
	    formula = f;
	    range.clear();
	}

	//
	// Text starting with '=' is parsed as a formula, anything
	// else is stored as plain text.
	//

	void setFromInput(String value) 
	    throws F1Exception {
	    boolean f = false;

	    Group group = 
		GRChart.this.getGroup2();
	    TokenCursor cursor = 
		group.allocateFromString(value);
	    try {
		// Only a leading '=' (code 61) makes the rest a user-locale formula; otherwise the formula
		// is dropped.
		if (cursor.chars[cursor.pos] == 61) {
		    ++cursor.pos;
		    f = true;
		}
		if (f)
		    validateAndSet(cursor.toString(),
				    true, false, false, true);
		else {
		    setFormula((Formula) null);
		    // An empty value leaves the cell cleared.
		    if (value.length() > 0)
			setText(value);
		}
	    } finally {
		group.release(cursor);
	    }
	}

	void setFormulaInput(String value, boolean relative, 
			     boolean noAutoAdjust, boolean mustBeRef) 
	    throws F1Exception {

	    // strip a leading '=' before parsing.

	    Group group = 
		GRChart.this.getGroup2();
	    TokenCursor cursor = 
		group.allocateFromString(value);
	    try {
		if (cursor.chars[cursor.pos] == 61)
		    ++cursor.pos;
		// The text is always parsed in the user locale here.
		validateAndSet(cursor.toString(),
			       true, relative, 
			       noAutoAdjust,
			       mustBeRef);
	    } finally {
		group.release(cursor);
	    }
	}

	void validateAndSet(String value, boolean force, 
			    boolean relative, 
			    boolean noAutoAdjust, boolean mustBeRef) 
	    throws F1Exception {
	    // A null parse is rejected only when mustBeRef is set; otherwise the field is cleared. A
	    // reference landing on a chart sheet is always rejected. A single cell passes. A rectangle
	    // passes unless it spans more than one row and more than one column while noAutoAdjust is
	    // false, so B2:B5 passes and B2:C5 fails. A union passes only when relative is set, and
	    // then each area must also be one row or one column unless noAutoAdjust is set. Row or
	    // column areas pass unless both dimensions exceed one. Anything else fails, and every
	    // rejection is F1Exception 2.
	    Formula formula2 = 
		GRChart.this.parseFormula(value, force);

	    if (formula2 == null) {
		if (mustBeRef == true)
		    throw (new F1Exception((short) 2));
	    } else {
		CalcValue refresh =
		    GRChart.this.getEngine().evaluate(formula2, ((GRObject) GRChart.this).sheet, 0, 0, false);
		SheetImpl dst = refresh.getSheet();
		boolean ok;

		if (dst != null && dst.isChartSheet() == true)
		    ok = false;
		else if (refresh.isCell())
		    ok = true;
		else if (refresh.isRange()) {
		    ok = true;
		    if (noAutoAdjust == false &&
			refresh.getRowCount() > 1 &&
			refresh.getColCount() > 1)
			ok = false;
		} else if (refresh.isUnion()) {
		    ok = relative;

		    // reject areas spanning several rows and columns.

		    if (ok == true && noAutoAdjust == false) {
			ExtRangeRef range = 
			    new ExtRangeRef();
			refresh.getRangeList(range);
			int ipt = range.size();
			for (int i = 0; i < ipt; i++) {
			    RefRange r = 
				range.get(i);
			    if (r.getRowCount() > 1 && r.getColCount() > 1) {
				ok = false;
				break;
			    }
			}
		    }
		} else if (refresh.isRowArea() || refresh.isColumnArea())
		    ok = refresh.getRowCount() > 1 && refresh.getColCount() > 1 ? false : true;
		else
		    ok = false;
		if (ok == false)
		    throw (new F1Exception((short) 2));
	    }
		    
	    // Reached with an accepted formula or a tolerated null; setFormula also clears the range
	    // until the next recalculate.
	    setFormula(formula2);
	}

	//
	// Use text as formula if it parses, else as plain text.
	//
    
	void setInput(String value, boolean mode) 
	    throws F1Exception {
	    // Error 2 from validation propagates, so text that parses to null or to an unacceptable
	    // reference is refused. Any other F1Exception drops the formula, and the value is kept as
	    // plain text below.
	    try {
		validateAndSet(value, mode, false, false, true);
	    } catch (F1Exception f) {
		if (f.getError() == 2)
		    throw (f);
		setFormula((Formula) null);
	    }
	    // An empty value after a fallback leaves the cell cleared rather than holding empty text.
	    if (formula == null && value.length() > 0)
		setText(value);
	}

	void setText(String text) {
	    // Dropping the formula lets recalculate keep this text.
	    formula = null;
	    range.setText(text);
	}

	public Formula swapFormula(Formula src) {
	    // Exchanges the formula without clearing the range, unlike setFormula.
	    Formula f = formula;
	    formula = src;
	    return (f);
	}
    }

}
