/*
 * Builds one LegendBox per entry of the chart's border-style data model, sizes the legend to hold
 * them and arranges them in a row or a grid. layoutItems runs only while the chart's legendDirty
 * is set; when resizing is allowed and chart.highQuality is set it also docks the legend at a
 * chart edge, shrinks the plot renderer's bounds and may set needsAlign so that alignItems later
 * recentres the legend on the plot's inner bounds. handleEvent paints after those steps: the
 * frame, then every box lying wholly inside the legend. With a null context it handles queries and
 * selection instead.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.DrawCommand;
import com.f1j.paint.Point;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

class ChartLegend extends ChartElement2 {
	private LockableBase items = new LockableBase();
	/**
	 * Set while docking for every position but 1, and cleared once alignItems has run.
	 */
	private boolean needsAlign;
	
	ChartLegend(ChartPainter h) {
		super(h);
	}
	void beginPaint(DrawContext cl) {
		DrawCommand m = cl.getCommandFactory().create((short) 102);
		m.setSource(this);
		cl.push(m);
		int size = items.count;
		for (int i = 0; i < size; i++) {
			LegendBox item = (LegendBox) (i >= items.count ? null : items.items[i]);
			// Every box draws its title inside the pushed command, told whether it lies inside the
			// legend.
			item.drawTitle(cl,i,isVisible(item));
		}
		cl.pop();
	}
	private void alignItems() {
		if (!needsAlign) {
			return;
		}
		BoundsSink bounds = super.chart.getPlotRenderer().getInnerBounds();
		int oldX = this.x;
		int oldY = y;
		// Positions 0 and 2 centre the legend across the plot, 1 leaves it in place, any other
		// centres it vertically; boxes then move by the same amount.
		switch(getData().getPosition()) {
			case 0:
			case 2:
				this.x = bounds.x+(bounds.width-width)/2;
				break;
			case 1:
			break;
			default:
				y = bounds.y+(bounds.height-height)/2;
			break;
		}
		layoutElement();
		int dx = this.x - oldX;
		int dy = y - oldY;
		if (dx!=0 || dy!=0) {
			moveItems(dx, dy);
		}
		needsAlign = false;
	}
	void updateLayout(DrawContext cl) {
		if (super.chart.legendDirty) {
			layoutItems(cl);
			super.chart.legendDirty = false;
		}
	}
	void handleEvent(DrawContext cl, HitTest t) {
		if (cl==null) {
			if (t.isQuery()) {
				t.visit(this);
			} else if (isDrawable() && super.chart.intersectsClip(this)) {
				setSelected(t);
			}
			return;
		} 
		if (!isDrawable()) {
			return;
		}
		// Layout, then alignment, then the clip check, so the check sees the final position.
		updateLayout(cl);
		alignItems();	
		if (!super.chart.intersectsClip(this)) {
			return;
		}
		beginPaint(cl);
		super.chart.applyFont(cl, getData());
		// The saved state covers the frame and box drawing; the legend font is applied before it.
		cl.saveState();
		// The frame is the legend's own bounds, which layoutItems sizes to hold the boxes.
		paint(cl);
		int size = items.count;
		for (int i = 0; i < size; i++) {
			LegendBox item = (LegendBox) (i >= items.count ? null : items.items[i]);
			if (isVisible(item)) {
				item.drawContent(cl);
			}
		}
		cl.restoreState();
	}
	Axis getStyle() {
		return getData();
	}
	PropertyModel getAttributes() {
		return getData();
	}
	DataModel getData() {
		return super.chart.getBorderStyle();
	}
	LayoutOffset getLayoutSpec() {
		return getData().getLayout();
	}
	public Format getFormat() {
		return getData().getFormat();
	}
	public Object getSource() {
		return getData();
	}
	public String getLabel() {
		return super.chart.getLabel(10);
	}
	public short getKind() {
		return 4;
	}
	
	private void syncItems() {
		DataModel model = getData();
		// The model is refreshed before counting; existing boxes are kept, new ones are added for
		// extra entries, and every box gets its entry again.
		model.refresh();
		int childCount = model.getCount();
		int oldCount = items.count;
		if (oldCount!=childCount) {
			items.resize(childCount,true);
			for(int i=oldCount;i<childCount;i++) {
				items.items[i] = new LegendBox(super.chart);
			}
		}
		for(int i=0;i<childCount;i++) {
			((LegendBox) (i >= items.count ? null : items.items[i])).setModel(model.getItem(i));
		}
	}
	boolean allowsResize() {
		return getLayoutSpec().isFixed();
	}
	public boolean isPlaceholder() {
		return true;
	}
	boolean isFixedCount() {
		return getData().isReadOnly();
	}
	
	boolean isDrawable() {
		return getData().isEnabled();
	}
	private void layoutItems(DrawContext cl) {
		syncItems();
		DataModel model = getData();
		// the labels are measured in the legend's font, which the chart's title need not have set
		super.chart.applyFont(cl, model);
		cl.setLegendVisible(model.isVisible());
		int size = items.count;
		boolean resizeH = allowsResize();
		boolean multiCol = isFixedCount();
		boolean squeeze = model.isHighQuality();
		needsAlign = false;
		int maxW;
		int maxH;
		Point dims = super.chart.obtainRect();
		super.chart.measureInto(dims);
		int edgeW = dims.x;
		int edgeH = dims.y;
		super.chart.releaseRect();		
		// Limits per box: a fixed size keeps the current width, a multi-column legend 35% of the
		// chart width, otherwise the full width; height is always 40%. Example: 1000 by 600 gives
		// 350 by 240 for multi-column.
		if (!resizeH) {
			maxW=width;
			maxH=edgeH*40/100;
		} else if (multiCol) {
			maxW=edgeW*35/100;
			maxH=edgeH*40/100;
		} else {
			maxW=edgeW*100/100;
			maxH=edgeH*40/100;
		}
		int border = 0;
		int hborder = 0;
		int totalFontW = 0;		
		// border ends as the widest box, hborder the tallest, totalFontW the sum of widths.
		for(int i=0;i<size;i++) {
			LegendBox item = (LegendBox) (i >= items.count ? null : items.items[i]);
			item.drawLabels(cl,maxW,maxH,squeeze);
			border = Math.max(border,item.width);
			hborder = Math.max(hborder,item.height);
			totalFontW+=item.width;
		}
		if (resizeH) {
			// One column: width of the widest box capped at 35% of the chart width, height the
			// tallest box times the count, e.g. 5 boxes of 20 give 100.
			if (multiCol) {
				width = border;
				height = hborder*size;
				width = Math.min(width,edgeW*35/100);
			} else {
				// One row when all widths fit; else a grid. Example: width 500, widest 120, 10
				// boxes give 4 columns, 3 rows and width (10 + 2) / 3 * 120 = 480; height is
				// capped at half the chart height.
				if (totalFontW<=edgeW) {
					width = totalFontW;
					height = hborder;
				} else {
					int cols =  edgeW / border;
					int rows;
					if (cols>0) {
						rows = (size+cols-1)/cols;
					} else {
						rows = size;
					}
					width = (size + rows-1)/rows * border;
					height = rows * hborder;
				}
				height = Math.min(height,edgeH*50/100);
			}
			// Position 0 docks at the bottom, 2 at the top, 4 at the left, others at the right,
			// each taking its size plus the plot offset from the plot bounds; position 1 moves to
			// the top when shorter than half the chart height.
			if (super.chart.highQuality) {
				needsAlign = true;
				BoundsSink clip = super.chart.getPlotRenderer();
				int safeTop = super.chart.legendX;
				int safeVert = super.chart.legendY;
				int caX = super.chart.plotX;
				int caY = super.chart.plotY;
				short pos = model.getPosition();
				switch(pos) {
					case 0:
						this.x = clip.x+(clip.width-width)/2;
						y = super.chart.height - height - safeVert;
						clip.height -= (height+caY);
					break;
					case 2:
						this.x = clip.x+(clip.width-width)/2;
						y = safeVert;
						clip.moveTop(height+caY);
					break;
					case 4:
						this.x = safeTop;
						y = clip.y+(clip.height-height)/2;
						clip.moveLeft(width+caX);
					break;
					default:
						this.x = super.chart.width-width-safeTop;
						y = clip.y+(clip.height-height)/2;
						clip.width-=(width+caX);
						if (pos == 1) { 
							if (height < (edgeH/2)) {
								y = safeVert;
								clip.moveTop(height+caY);
							}
							needsAlign = false; 
						}
					break;
				}	
			}
			layoutElement();
		}
		// Fitting boxes share the spare width. Example: width 300, total 240, 3 boxes give dx 20,
		// so the first box starts 10 in and each later box 20 after the one before.
		boolean fits = totalFontW<=width;
		int rows;
		int cols;
		if (fits) {
			rows = 1;
			cols = size;
		} else {
			int tempItems = width / border;
			if (tempItems>0) {
				rows = (size+tempItems-1)/tempItems;
			} else {
				rows = size;
			}
			cols = (size + rows-1)/rows;
		}
		if (fits) {
			int x = this.x;
			int y = this.y;
			if (height - hborder > 0) {
				y += (height - hborder)/2;
			}
			int dx = size > 0 ? (width-totalFontW)/size : 0;
			int incX = dx/2;
			LegendBox item;
			for(int i = 0; i < size; i ++) {
				item = (LegendBox) (i >= items.count ? null : items.items[i]);
				item.setBounds(x+incX, y, item.width, hborder);
				x = x + item.width+dx;
			}
		} else {
			int colWidth;
			int rowHeight;
			int curX;
			int curY;
			// A resizable legend uses cells of the widest and tallest box from its corner; a fixed
			// one splits its size evenly and centres boxes, taking the cell width when boxes are
			// wider and raising row height when rows are too short.
			if (resizeH)  {
				curX = 0; 
				curY = 0;
				colWidth = border;
				rowHeight = hborder;
			} else {
				colWidth = width/cols;
				rowHeight = height/rows;
				curX = (colWidth-border)/2; 
				curY = (rowHeight-hborder)/2;
				if (curX < 0) {
					curY = 0;
					curX = 0;
					border = colWidth;
				}	
				if (curY <= 0) {
					curY = 0;
					hborder = rowHeight = Math.max(hborder,rowHeight); 
				} 
			}
			curX+=this.x;
			curY+=super.y;
			int col = 0;
			int index = 0;
			for (int rowC = 0; rowC < rows; rowC++) {
				for (col = 0;col < cols; col++) {
					// Stops once every box is placed, so the last row may be partly filled.
					if (index == size) {
						return; 
					}
					LegendBox item = (LegendBox) (index >= items.count ? null : items.items[index]);
					item.setBounds(curX+(col*colWidth),curY+(rowC*rowHeight),border,hborder);
					index++;	
				}
			}
		}
    }
	void setHovered(boolean on) {
		super.setHovered(on);
		// Leaving the hover state also clears the data model's dirty flag.
		if (!on) { 
			getData().setDirty(false);
		}
	}
	public void setFormat(Format f) throws F1Exception {
		getData().setFormat(f);
	}
	/**
	 * True when the entry lies inside the legend, so it is drawn; a legend of a fixed size leaves
	 * out the entries that do not fit.
	 */
	boolean isVisible(LegendBox item) {
		return item.x >= this.x && item.y >= y
			&& item.x + item.width <= this.x + width && item.y + item.height <= y + height;
	}
	private void moveItems(int dx, int dy) {
		int size = items.count;
		// Shifts every box by the same amount, last first.
		while(size-- > 0) {
			((LegendBox) (size >= items.count ? null : items.items[size])).translate(dx,dy);
		}
	}
}
