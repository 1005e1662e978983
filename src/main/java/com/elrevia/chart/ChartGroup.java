/*
 * Keeps a list of child series nodes in step with the axis model's series and runs painting and
 * hit handling over them. refreshItems rebuilds that list, reusing a node whenever it supports the
 * child's kind, and the dirty flag set by markDirty makes refreshState do this once before the
 * helper series is updated on every call. handleEvent works in two modes: with a draw context it
 * lays out (while the chart's plot is marked dirty) and paints, and with a null context it answers
 * hit queries or selection. Subclasses supply the readiness check, the content layout and the
 * processing steps, and bounds are gathered in one shared sink.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.DrawCommand;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.LockableBase;

public abstract class ChartGroup extends ChartElement2 {
	/**
	 * Holds ChartNode entries at positions 0 to count-1; getItem returns null at or past count.
	 */
	public LockableBase items = new LockableBase();

	/**
	 * One proxy is reused for indexed hit queries and for addHit, so a result that points at it
	 * changes on the next such call.
	 */
	private ChartNodeProxy hitTarget;
	private PointProxy hitInfo;
	/**
	 * computeBounds overwrites this sink each time, so every caller of getHitBounds gets the same
	 * object back and must read it before the next call.
	 */
	private BoundsSink bounds = new BoundsSink();
	
	public ChartGroup(ChartPainter painter) {
		super(painter);
		hitTarget = new ChartNodeProxy();
		// The helper must exist before the first refresh, because refreshItems sets its layout;
		// markDirty then makes the first refreshState build the item list.
		helper = new ChartSeries(chart, 17, (short) 13, true, false);
		markDirty();
	}
	void beginPaint(DrawContext cl) {
		// The pushed command encloses the paintSeries output of each interactive item until pop;
		// items that are not interactive add nothing.
		DrawCommand m = cl.getCommandFactory().create((short) 101);
		m.setSource(this);
		cl.push(m);
		int size = getCount();
		for (int i = 0; i < size; i++) {
			ChartNode item = getItem(i);
			if (!item.isInteractive()) {
				continue;
			}
			item.paintSeries(cl);
		}
		cl.pop();
	}
	public void addPreferredSize(BoundsSink bounds) {
		int size = getCount();
		// Walks the items from last to first, handing each the same sink.
		while(size-- > 0) {
			getItem(size).layoutChildren(bounds);
		}
	}
	void refreshState() {
		// The item list is rebuilt only once per markDirty, while the helper is updated on every
		// call.
		if (dirty) {
			refreshItems();
			dirty = false;
		}
		updateHelper();
	}
	void updateLayout(DrawContext cl) {
		refreshState();
		// Layout runs only while chart.plotDirty is set and clears it, so repeated calls between
		// invalidations only refresh state; paintContent runs first, then the labels of up to the
		// axis count of series are clamped into getBoundsFor(null).
		if (chart.plotDirty) {
			paintContent(cl);
			layoutAxis(getBoundsFor(null),getAxis().getCount());
			chart.plotDirty = false;	
		}
	}
	public abstract boolean acceptsType(short typ);
	public ChartSlot createRenderInfo() {
		return new ChartSlot();
	}
	public abstract ChartNode createChild(short typ);
	public boolean needsRepaint() {
		// True only when the chart has not failed and the axis reports ready.
		if (!super.chart.failed && getAxis().isReady()) {
			return true;
		}
		return false;
	}
	void handleEvent(DrawContext cl, HitTest t) {
		// Null context means a hit pass: a query descends into the content, after a refresh, only
		// when visiting this group returns false; a selection applies only when the group's bounds
		// meet the clip, and reaches the content only once ready.
		if (cl==null) {
			if (t.isQuery()) {
				if (!t.visit(this)) {
					refreshState();
					processContent(null,t);
				}
			} else if (super.chart.intersectsClip(computeBounds(null))) {
				setSelected(t);
				if (isReady()) {
					processContent(null,t);
				}
			}
			return;
		} 
		// Paint pass: updateLayout runs before the readiness and clip checks so that both see the
		// current layout.
		updateLayout(cl);
		if (!isReady()) {
			return;
		}
		if (super.chart.intersectsClip(computeBounds(null))) {
			processContent(cl,t);
		}
	}
	void dispatchToHelper(DrawContext cl, HitTest t) {
		helper.dispatch(cl, t);
	}
	void dispatchToChildren(DrawContext cl, HitTest t) {
		// In a selection pass every drawable point of every interactive item tests the hit, and
		// its item routes it, so one item can route several hits in a single pass.
		if (cl==null) {
			if (!t.isQuery()) {
				int size = getCount();
				for (int i = 0; i < size; i++) {
					ChartNode item = getItem(i);
					if (!item.isInteractive()) {
						continue;
					}
					int count = item.count;
					for (int pos = 0; pos < count; pos++) {
						DataPoint point = item.getItemAt(pos);
						if (!point.isDrawable()) {
							continue;
						}
						
						if (point.hitTest(t)) {
							item.routeHit(t);
						}
					}
				}
				
				return;
			}
			// Query kind 10 visits the shared proxy for the indexed item and clears it when visit
			// returns true; kind 12 visits the target of the point picked by getHitInfo; other
			// kinds do nothing.
			switch(t.getKind()) {
				case 10: {
					ChartNode item = getItem(t.getIndex());
					hitTarget.setNode(item);
					if (t.visit(hitTarget)) {
						hitTarget.clear();
					}
					break;
				}
				case 12:
					t.visit(getHitInfo(t).target);
				break;
				default:
			}
			
		} else {
			// Paint pass: markers are drawn for every point of every interactive item, with no
			// drawable check here.
			int itemCount = getCount();
			for (int index = 0; index < itemCount; index ++) {
				ChartNode item = getItem(index);
				if (!item.isInteractive()) {
					continue;
				}
				int count = item.count;
				for (int pos = 0; pos < count; pos++) {
					DataPoint point = item.getItemAt(pos);
					point.paintMarker(cl);
				}
			}
		}
	}
	public abstract void processContent(DrawContext cl, HitTest t);
	public void processEvent(DrawContext cl, HitTest t) {
		// Non-query hit passes visit each interactive item; query kind 9 visits the indexed item
		// and kind 11 the point proxy from getHitInfo.
		if (cl==null) {
			if (!t.isQuery()) {
				int size = getCount();
				for (int i = 0; i < size; i++) {
					ChartNode item = getItem(i);
					if (!item.isInteractive()) {
						continue;
					}
					item.visit(t);
				}				
				return;
			}
			switch(t.getKind()) {
				case 9: {
					t.visit(getItem(t.getIndex()));
					break;
				}
				case 11: {
					t.visit(getHitInfo(t));
				}
			}
			return;
		}
		int size = getCount();
		for (int i = 0; i < size; i++) {
			ChartNode item = getItem(i);
			if (!item.isInteractive()) {
				continue;
			}
			item.paintOverlay(cl);
			item.paintBackground(cl);
			item.paintOverlay(cl);
		}
	}	
	int indexOf(ChartNode target) {
		return items.indexOf(target);
	}
	Axis getStyle() {
		return getAxis().getModel();
	}
	public SheetModel getSheet() {
		return super.chart.getModel();
	}
	public short getLayoutType() {
		return getSheet().getLayoutType();
	}
	int totalHeight() {
		// Sums countVisible over all items; an empty group gives 0.
		int total = 0;
		int size = getCount();
		while(size-- >0) {
			total =  total + getItem(size).countVisible();
		}
		return total;
	}
	
	private PointProxy getHitInfo(HitTest t) {
		// The hit's index picks the node and its sub-index the point; a customized point answers
		// with the node's own proxy, otherwise the single shared proxy is reattached and so
		// changes on the next call.
		int n  = t.getIndex();
		int i  = t.getSubIndex();
		ChartNode group = getItem(n);
		if (group.model.getPoint(i).isCustomized()) {
			return group.getPointProxy(i);
		}
		if (hitInfo==null) {
			hitInfo = new PointProxy();
		}
		hitInfo.attach(group,i);
		return hitInfo;
	}
	
	PropertyModel getAttributes() {
		return null;
	}
	LayoutOffset getLayoutSpec() {
		return getAxis().getLayout();
	}
	BoundsSink getHitBounds() {
		BoundsSink result = null;
		// Only while the plot is dirty and the graphics holder can be acquired are bounds taken
		// with a draw context, which lets layout run; otherwise, or when acquire fails, they come
		// from the null-context path.
		if (super.chart.plotDirty) {
			GraphicsHolder holder = super.chart.getGraphicsHolder();
			if (holder.acquire()) {
				result = computeBounds(holder.drawContext);
				holder.release();
			}
		}
		if (result == null) {
			result = computeBounds(null);
		}
		return result;
	}
	// bounds of this group widened by the preferred sizes of its children
	private BoundsSink computeBounds(DrawContext cl) {
		// Starts from the base class hit bounds before the children add their sizes; with a
		// context and a sheet that needs layout, layout runs and the children add their sizes
		// again to the same sink.
		bounds.copyFrom(super.getHitBounds());
		addPreferredSize(bounds);
		if (cl != null && getSheet().needsLayout()) {
			updateLayout(cl);
			addPreferredSize(bounds);
		}
		return bounds;
	}
	public AxisModel getAxis() {
		return super.chart.getFontFamily();
	}
	private ChartSeries helper;
	BoundsSink getInnerBounds() {
		return this;
	}
	BoundsSink getBoundsFor(ChartModel2 base) {
		return this;
	}
	public Format getFormat() {
		return getAxis().getFormat();
	}
	public Object getSource() {
		return getAxis();
	}
	public String getLabel() {
		return super.chart.getLabel(8);
	}
	public short getKind() {
		return 3;
	}
	ChartNode getItem(int n){ 
		return (ChartNode) (n >= items.count ? null : items.items[n]);
	}
	public int getCount() { 
		return items.count;
	}
	public void refreshItems() {
		// The border is applied to the helper first; then each series slot keeps its node if it
		// supports the child's kind, else gets a new one from createChild. Example: with kinds 0
		// and 1, a node at slot 0 that supports 0 is kept and only slot 1 may be replaced.
		AxisModel model = getAxis();
		this.helper.setLayout(model.getBorder());
		LockableBase series = model.getSeries(false);
		int size = series.count;
		items.resize(size,true);
		ChartModel2 child;
		ChartNode node;
		for (int i = 0; i < size; i++) {
			child = (ChartModel2) (i >= series.count ? null : series.items[i]);
			node = getItem(i);
			short type = child.getKind();
			if (node==null || !node.supportsType(type)) {
				node = createChild(type);
				items.items[i] = node;
			}
			node.setModel(child);
		}
	}
	private boolean dirty; 
	void markDirty() {
		dirty = true;
	}
	boolean allowsResize() {
		return false;
	}
	
	abstract public boolean isReady();
	public boolean isPlaceholder() {
		return true;
	}
	public boolean hasLayout() {
		return getAxis().isAutoScaled();
	}

	public abstract void paintContent(DrawContext cl);
	
	void paintItems(DrawContext cl) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			ChartNode item = getItem(i);
			if (!item.isInteractive()) {
				continue;
			}
			item.paintBackground(cl);
		}
	}
	void updateHelper() {
		// With the helper's layout enabled it loads from this group; otherwise it is cleared.
		if (helper.isLayoutEnabled()) {
			helper.loadFrom(this);
			return;
		}
		helper.clear();
	}
	public void paintSeries(DrawContext cl) {
		// Copies the chart's bounds, then inflates them by the negated sums of the plot and legend
		// offsets on each axis.
		final int dx = chart.plotX + chart.legendX;
		int dy = chart.plotY + chart.legendY;
		copyFrom(chart);
		inflate(-dx,-dy);
	}
	/**
	 * Keep the shown data labels of the first count series inside the bounds.
	 */
	void layoutAxis(BoundsSink area, int count) {
		for (int i = 0; i < count && i < getCount(); i++) {
			ChartNode node = getItem(i);
			for (int j = 0; j < node.count; j++) {
				ChartPoint label = node.getRenderer(j);
				if (!label.isDrawable()) {
					continue;
				}
				// Clamps into the area, left edge winning. Example: area x 0, width 100, label
				// width 20, label x 95 gives min(95, 80) = 80 and max(0, 80) = 80; a label wider
				// than the area lands at area.x.
				label.x = Math.max(area.x, Math.min(label.x, area.x + area.width - label.width));
				label.y = Math.max(area.y, Math.min(label.y, area.y + area.height - label.height));
			}
		}
	}
	public void layoutChildrenInto(DrawContext cl) {
	}
	void addHit(HitTest t, ChartNode target) {
		// Uses the shared proxy as the hit result, so it stays valid only until the next addHit or
		// indexed query.
		hitTarget.setNode(target);
		hitTarget.collectVisible();
		t.setResult(hitTarget);
	}
	public void setFormat(Format f) throws F1Exception {
		getAxis().setFormat(f);
	}
}
