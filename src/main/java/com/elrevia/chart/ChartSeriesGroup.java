/*
 * Specializes the group for series drawn against axis levels held in sub-groups, one per level
 * except level 1 (one sub-group when there is a single level). refreshItems matches the sub-group
 * list to the level count and gives each its level; paintContent splits the group among sub-groups
 * in proportion to level sizes, lays out the series once every sub-group is ready, then paints the
 * sub-groups. processContent runs paint and hit passes through sub-group layers and series in a
 * fixed back-to-front order, and a series picks its sub-group by its width.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Insets2;
import com.seldelor.util.LockableBase;

class ChartSeriesGroup extends ChartGroup {
	/**
	 * Range across the plot: reset to the group's own extent by layoutSubGroups and narrowed by
	 * extendRange to its overlap with an axis's bounds.
	 */
	private int plotStart, plotEnd;
	private LockableBase subGroups = new LockableBase();
	ChartSeriesGroup(ChartPainter h) {
		super(h);
	}
	public void addPreferredSize(BoundsSink bounds) {
		super.addPreferredSize(bounds);
		int size = getSubGroupCount();
		while(size-- > 0) {
			getSubGroup(size).expandTo(bounds);
		}
	}
	public boolean acceptsType(short type) {
		// Accepts every type except 6 and 7, and only while needsRepaint is false.
		if (type != 6 && type != 7 && !needsRepaint()) {
			return true;
		}
		return false;
	}
	void extendRange(ChartAxisBase group) {
		if (group.horizontal) {
			plotStart = Math.max(plotStart,group.bounds.top);
			plotEnd = Math.min(plotEnd,group.bounds.bottom);
			return;
		}
		plotStart = Math.max(plotStart,group.bounds.left);
		plotEnd = Math.min(plotEnd,group.bounds.right);
	}
	public ChartNode createChild(short type) {
		// Types not listed give null.
		switch(type) {
			case 0:
			case 4:
				return new ChartBarSeries(super.chart);
			case 1:
			case 8:
				return new LineSeries(super.chart);
			case 2:
				return new AreaSeries(super.chart);
			case 3:
				return new ColumnSeries(super.chart);
			case 9:
				return new BubbleSeries(super.chart);
		}
		return null;
	}

	
	public void processContent(DrawContext cl, HitTest t) {
		// Steps run in this order: every sub-group's back layer, series items, events, mid layers,
		// series preparation or hit test, series groups, helper, markers, top layers; later steps
		// draw over earlier ones.
		int count = getSubGroupCount();		
		for (int i = 0; i < count; i++) {			
			getSubGroup(i).processBackLayer(cl, t);
		}
		dispatchSubGroups(cl,t);
		processEvent(cl,t);
		for (int i = 0; i < count; i++) {
			getSubGroup(i).processMidLayer(cl,t);
		}	
		paintSeriesOrHit(cl,t);
		dispatchSeries(cl,t);
		dispatchToHelper(cl,t);
		dispatchToChildren(cl,t);
		for (int i = 0; i < count; i++) {
			getSubGroup(i).processTopLayer(cl,t);
		}	
		// the plot's command, with an area per series and per point, once the items are placed
		if (cl != null && cl.isRecording())
			beginPaint(cl);
	}

	private void paintSeriesOrHit(DrawContext cl, HitTest t) {
		// Paint pass prepares each interactive series; a selection pass hit-tests them; a query
		// does nothing here.
		if (cl != null) {
			int size = getCount();
			for (int i = 0; i < size; i++) {
				ChartBarSeriesBase series = getSeries(i);
				if (series.isInteractive()) {
					series.prepareCanvas(cl); 
				}
			}
		} else if (!t.isQuery()) {
			int size = getCount();
			for (int i = 0; i < size; i++) {
				ChartBarSeriesBase series = getSeries(i);
				if (series.isInteractive()) {
					series.hitTest(t); 
				}
			}
		}
	}
	private void dispatchSubGroups(DrawContext cl, HitTest t) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getSeries(i).paintItems(cl,t);
		}
	}
	private void dispatchSeries(DrawContext cl, HitTest t) {		
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getSeries(i).paintGroups(cl,t); 
		}
	}
	ChartSubGroup getSubGroup(int size) {
		return (ChartSubGroup) (size >= subGroups.count ? null : subGroups.items[size]);
	}
	ChartSubGroup findSubGroup(ChartModel2 child) {
		// Width picks the sub-group index: 1 or less gives the first, width 3 gives index 2; an
		// index past the count gives null.
		int width = child.getWidth();
		if ( width <= 1) {
			return getFirstSubGroup();
		}
		return getSubGroup(width-1);
	}
	int getSubGroupCount() {
		return subGroups.count;
	}
	int indexOfSubGroup(ChartSubGroup group) {
		return subGroups.indexOf(group);
	}
	/**
	 * Category labels across the axis may take a quarter of the plot's width or height.
	 */
	int getMaxLabelWidth() {
		return width / 4;
	}
	int getMaxLabelHeight() {
		return height / 4;
	}
	ChartBarSeriesBase getSeries(int i) {
		return (ChartBarSeriesBase) (i >= items.count ? null : items.items[i]);
	}
	AxisScaleLayout getScale(ChartModel2 series) {
		return (AxisScaleLayout) getMainAxis(series);
	}
	BoundsSink getInnerBounds() {
		// With a single sub-group the inner bounds are that sub-group's, else the whole group.
		if (getSubGroupCount()==1) {
			return getFirstSubGroup().bounds;
		}
		return this;
	}
	BoundsSink getBoundsFor(ChartModel2 child) {
		return (child==null?getFirstSubGroup():findSubGroup(child)).bounds;
	}
	ChartSubGroup getFirstSubGroup() {
		return getSubGroup(0);
	}
	ChartAxisBase getMainAxis(ChartModel2 series) {
		return findSubGroup(series).mainAxis;
	}
	
	// sum of the sizes of all levels except level 1
	private int computeGap() {
		// Example: three levels of sizes 2, 5 and 3 give 2 + 3 = 5.
		AxisModel base = getAxis();
		int n = base.getLevelCount();
		int result = 0;
		while(n-- > 0) {
			if (n==1) {
				continue;
			}
			result+=base.getAxis(n).getSize();
		}
		return result;
	}
	
	ChartAxisBase getSeriesInfo(ChartModel2 series) {
		ChartSubGroup parent = findSubGroup(series);
		int w = series.getWidth();
		// Width 1 uses the trailing axis of its sub-group, any other width the leading one.
		return (w==1?parent.trailing : parent.leading);
	}
	public void refreshItems() {
		super.refreshItems();
		AxisModel model = getAxis();
		int levels = model.getLevelCount();
		// Example: three levels give two sub-groups on levels 0 and 2; one level gives one
		// sub-group on level 0, hidden since levels > 1 is false.
		int count = (levels>1?(levels-1):levels);
		int size = getSubGroupCount();
		if (size!=count) {
			subGroups.resize(count,true);
			for (int i = size; i < count; i++) {
				subGroups.items[i] = new ChartSubGroup(super.chart);
			} 
		}
		getFirstSubGroup().setVisible(levels>1);
		for (int i = 0; i < count; i++) {
			getSubGroup(i).setLayout(model.getAxis((i==0?0:i+1)));
		}
	}
	public boolean isReady() {
		int count = getSubGroupCount();
		for (int i = 0; i < count; i++) {
			if (!getSubGroup(i).isReady()) {
				return false;
			}
		}	
		return true;
	}
	public void paintContent(DrawContext cl) {
		layoutSubGroups(cl);
		if (!isReady()) {
			return;
		}		
		layoutSeries(cl);
		int count = getSubGroupCount();
		for (int i = 0; i < count; i++) {
			getSubGroup(i).paint(cl);
		}
	}
	private void layoutSubGroups(DrawContext cl) {
		int span = computeGap();
		int count = getSubGroupCount();
		// Auto-scaled axes stack sub-groups downward across the height; otherwise they go leftward
		// from the right edge. Example: height 300, gap 5, sizes 2 and 3 give (600 + 2) / 5 = 120
		// and (900 + 2) / 5 = 180.
		final boolean vertical = hasLayout();
		plotStart = (vertical?x:y);
		plotEnd = (vertical?x+width:y+height);
		int start = (vertical?y:x+width);
		ChartSubGroup group;
		int size;
		int incr;
		for (int i = 0; i < count; i++) {
			group = getSubGroup(i);
			size = ((ValueAxis) group.leading).model.getSize();
			if (vertical) {
				incr  = (size*height+span/2)/span;
				group.setBounds(x,start, width , incr);
				start+=incr;
			} else {
				incr  = (size*width+span/2)/span;
				start-=incr;
				group.setBounds(start,y, incr,height);
			}
			group.layoutBounds(cl);
		}
		// Runs only after every sub-group has its bounds, so each is placed within the same final
		// range.
		for (int i = 0; i < count; i++) {
			group = getSubGroup(i);
			group.layoutAt(plotStart,plotEnd);
		}
	}
	private void layoutSeries(DrawContext cl) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getSeries(i).layoutGroups(cl);
		}
	}
	public void layoutChildrenInto(DrawContext cl) {
		refreshState();
		// The insets start at zero and are handed to each sub-group; the group then shrinks by
		// them, moving its left and top edges and reducing its width and height by the right and
		// bottom insets.
		Insets2 border = super.chart.getStroke();
		border.set(0,0,0,0);
		int count = getSubGroupCount();
		for (int i = 0; i < count; i++) {
			getSubGroup(i).paintWith(cl,border);
		}
		moveLeft(border.left);
		moveTop(border.top);
		width -= border.right;
		height -= border.bottom;
	}		
}
