/*
 * Provides the base for chart axis elements: it holds the bound ChartSpec and its data set, item
 * label boxes stored as BoundsSink items, the element bounds, and four ChartSeries rectangle lists
 * for grid lines and ticks. The expected order is construct, then bindModel to attach the spec,
 * then updateFlags to cache the visibility and orientation flags, then updateOffsets to size the
 * rectangle lists. Painting and hit testing read only those cached flags. paintWithHit and
 * paintOrHit both treat a null DrawContext as a hit test instead of drawing.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextFormat;
import com.f1j.paint.PaintState;
import com.f1j.paint.Point;
import com.f1j.paint.Rect;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.LockableBase;
import com.seldelor.util.TextBuffer;

public abstract class ChartSeriesBase extends LockableBase implements ChartElement {

        public ChartSpec model;
        public AxisData dataSet;
        public ChartPainter environment;
        public ChartSeries leadingBounds;
        public ChartSeries trailingBounds;
        public ChartSeries topBounds;
        public ChartSeries bottomBounds;
        public Rect bounds;
        /**
         * Cached by updateFlags and stale until it runs again.
         */
        public boolean visible;
        public boolean horizontal;
        public boolean reversed;
        public boolean labelsVisible;
        public boolean enabled;

        public abstract boolean hasLayout();

        public boolean isPlaceholder() {

                return (false);
        }

        public boolean hasChildren() {

                return (visible);
        }

        public abstract int getItemStride();

        public void setItemCount(int m) {

                // Growing keeps the existing boxes and fills only the new slots, so 3 to 5 creates
                // 2; shrinking only resizes.
                int m1 = count;

                if (m1 != m) {

                        resize(m, true);

                        for (int i = m1; i < m; ++i) {

                                BoundsSink item = new BoundsSink();

                                items[i] = item;
                        }
                }
        }

        public BoundsSink getItem(int index) {

                // Indexes at or past count return null.
                return ((BoundsSink) (index >= count ? null : items[index]));
        }

        public void fillRange(int[] m) {

                // The array needs at least two elements.
                m[0] = model.getOffsetX();
                m[1] = model.getOffsetY();
        }

        public abstract boolean isReversed();

        public Format getFormat() {

                return (model.getFormat());
        }

        abstract public int getLevelCount();

        abstract public Rect createBounds();

        abstract public String getLabel();

        public HitResult hitTest(HitQuery g) {

                return (null);
        }

        public Object getSource() {

                return (model);
        }

        public void setFormat(Format m) throws F1Exception {

                model.setFormat(m);
        }

        public void updateFlags() {

                // Visibility needs both the model flag and the subclass's hasLayout; the model and
                // data set must already be bound.
                visible = (model.isVisible() && hasLayout());
                enabled = (model.hasLabels());
                horizontal = (model.isHorizontal());
                reversed = (isReversed());
                labelsVisible = (dataSet.isInverted());
        }

        public short getKind() {

                return (5);
        }

        public Rect getTopBounds(int m) {

                return topBounds.getItem(m);
        }

        public Rect getLeadingBounds(int n) {

                return leadingBounds.getItem(n);
        }

        // Stores the largest item width and height in the given point.
        public void getMaxItemSize(Point size) {

                int width = 0;
                int height = 0;

                // On an empty list both stay 0.
                for (int i = count; i-- > 0;) {

                        BoundsSink item = getItem(i);

                        width = Math.max(width, item.width);
                        height = Math.max(height, item.height);
                }

                size.set(width, height);
        }

        public Rect getBottomBounds(int n) {

                return bottomBounds.getItem(n);
        }

        public Rect getTrailingBounds(int n) {

                return trailingBounds.getItem(n);
        }

        public void paint(PaintState g) {

                Rect rect = bounds;

                HitTest.addLineHandles(g, rect.left, rect.top, rect.right, rect.bottom, true, true);
        }

        public void applyStyle(DrawContext g) {

                environment.applyFont(g, model.getProperties());
        }

        public void collectItems(BoundsSink g) {

                // Nothing is added unless the element is both visible and enabled.
                if (visible && enabled) {

                        for (int i = count; i-- > 0;) {

                                BoundsSink m = getItem(i);

                                g.union(m);
                        }

                        return;
                }
        }

        public void paintWithHit(DrawContext g, HitTest h) {

                // A null context means hit testing: queries, hidden or disabled elements return at
                // once, and otherwise the first box containing the point, scanning from last to
                // first, becomes the result.
                if (g == null) {

                        if (h.isQuery() || (!visible) || (!enabled)) {

                                return;
                        }

                        for (int i = count; i-- > 0;) {

                                BoundsSink m = getItem(i);

                                if (m.contains(h.x, h.y)) {

                                        h.setResult(this);

                                        return;
                                }
                        }

                } else {

                        if ((!visible) || (!enabled)) {

                                return;
                        }

                        PropertyModel properties = model.getProperties();

                        environment.applyFont(g, properties);

                        FormatBuffer k = environment.getFormatBuffer();
                        TextFormat spec = properties.getTextAttributes();

                        for (int i = 0; i < count; ++i) {

                                // The stride maps item to data index; with stride 2, item 3 shows
                                // the value at index 6.
                                int index = i * getItemStride();
                                BoundsSink boundsSink = getItem(i);
                                // The environment's shared format buffer is passed in to format
                                // each value.
                                String text = dataSet.getValue(index, k);

                                g.drawText(new TextBuffer(text), boundsSink, spec);
                        }
                }
        }

        public void paintOrHit(DrawContext g, HitTest h) {

                if (g == null) {

                        // In query mode the hit test visits this element instead of testing the
                        // point.
                        if (h.isQuery()) {

                                h.visit(this);

                                return;
                        }

                        if (visible) {

                                // The element's own bounds win before any of its rectangles are
                                // tried.
                                if (bounds.contains(h.x, h.y)) {

                                        h.setResult(this);

                                        return;
                                }

                                trailingBounds.dispatch(g, h);
                                leadingBounds.dispatch(g, h);
                        }

                } else if (visible) {

                        g.setCursor(model.getBorder());
                        // clipRect takes a width and height, derived here from the edges.
                        g.clipRect(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);

                        trailingBounds.dispatch(g, h);
                        leadingBounds.dispatch(g, h);
                }
        }

        public void paintAnnotations(DrawContext g, HitTest h) {

                bottomBounds.dispatch(g, h);
                topBounds.dispatch(g, h);
        }

        public void updateOffsets(int n, int levelItems) {

                // A count of zero turns a list off. Top and bottom lists get one entry per level
                // for each position, so n = 5 with one level gives 5 top rectangles.
                int e = getLevelCount();
                boolean topEnabled = model.getLeftSpec().isEnabled();
                boolean bottomEnabled = model.getRightSpec().isEnabled();
                boolean leadingActive = (visible && model.getLeadingSpec().isActive());
                boolean trailingActive = (visible && model.getTrailingSpec().isActive());

                topBounds.ensureCount(topEnabled ? n * e : 0);
                leadingBounds.ensureCount(leadingActive ? n : 0);
                bottomBounds.ensureCount(bottomEnabled ? levelItems * e : 0);
                trailingBounds.ensureCount(trailingActive ? levelItems : 0);
        }

        public void bindModel(ChartSpec p) {

                model = p;
                dataSet = p.getDataSet();

                // Top and bottom lists follow the left and right specs, while leading and trailing
                // lists take the model itself.
                topBounds.setLayout(model.getLeftSpec());
                leadingBounds.setLayout(model);
                bottomBounds.setLayout(model.getRightSpec());
                trailingBounds.setLayout(model);
        }

        public ChartSeriesBase(ChartPainter topView) {

                environment = topView;
                // The subclass's createBounds runs here, before the subclass has assigned its own
                // fields.
                bounds = createBounds();
                leadingBounds = new ChartSeries(environment);
                leadingBounds.setDelegate(this, false);
                trailingBounds = new ChartSeries(environment);
                trailingBounds.setDelegate(this, false);
                // Top and bottom lists use a different constructor and delegate flag from the
                // leading and trailing lists.
                topBounds = new ChartSeries(environment, 15, ((short)(7)), false, true);
                topBounds.setDelegate(this, true);
                bottomBounds = new ChartSeries(environment, 16, ((short)(8)), false, true);
                bottomBounds.setDelegate(this, true);
        }
}
