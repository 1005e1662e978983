/*
 * Builds one bar per data point in pixel rectangles, places each inside its category slot by
 * counting stacked peer series, and can add connector segments between consecutive bars. setModel
 * must run before paintOverlay, because it decides whether the overlayBounds connector series
 * exists and how many slots it has. paintOverlay then fills the bar rectangles and connector
 * segments, which paintBackground fills or outlines and which visit, paint and paintItem reuse.
 * The sheet's auto-layout flag sets the orientation: when it is on, x comes from the category and
 * y from the value span, and when it is off the two are exchanged.
 */
package com.elrevia.chart;

import com.f1j.math.MathUtil;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintState;
import com.f1j.paint.PointArray;
import com.seldelor.util.LockableBase;

class ChartBarSeries extends ChartBarSeriesBase {

        /**
         * One bar rectangle per point, read by index through getItemBounds.
         */
        private LockableBase items;
        /**
         * Connector series holding count - 1 segments, or null when there is at most one point or
         * when connectors or auto layout are off.
         */
        private ChartSeries overlayBounds;

        ChartBarSeries(ChartPainter h) {

                super(h);

                items = new LockableBase();
        }

        public void visit(HitTest h) {

                // Bars are tested in index order and only the first one containing the point is
                // dispatched.
                for (int i = 0; i < count; ++i) {

                        BoundsSink itemBounds = getItemBounds(i);

                        if (itemBounds.contains(h.x, h.y)) {

                                dispatchHit(h, getItemAt(i));

                                break;
                        }
                }
        }

        public boolean supportsType(short type) {

                switch (type) {

                case 0: return (true);
                case 4: return (true);
                }

                return (false);
        }

        public void setModel(ChartModel2 models) {

                super.setModel(models);
                ensureBoundsCapacity(items, count);

                ChartLayout layout = getChartData().getConnectors();

                // With at most one point there is no pair to connect, so any old connector series
                // is cleared and dropped.
                if (count <= 1 || !layout.isEnabled() || !getStyleSheet().isAutoLayout()) {

                        if (overlayBounds != null) {

                                overlayBounds.clear();
                                overlayBounds = null;
                        }

                        return;
                }

                if (overlayBounds == null) {

                        // Created once and reused on later calls; only its layout and size are
                        // refreshed.
                        overlayBounds = new ChartSeries(super.context, 13, ((short)(15)), true, false);
                }

                overlayBounds.setLayout(layout);
                // One connector per adjacent pair, so 5 bars need 4 segments.
                overlayBounds.ensureCount(count - 1);
        }

        public void paintOverlay(DrawContext g) {

                ChartSeriesGroup group = getChartModel();
                AxisScaleLayout m = group.getScale(super.model);
                ChartAxisBase h = group.getSeriesInfo(super.model);
                DataPointList points = getFormatting();
                AxisModel seriesGroup = getChartData();
                boolean reversed = super.model.isReversed();
                boolean autoLayout = group.getSheet().isAutoLayout();
                boolean inverted = m.dataSet.isInverted();
                boolean hasConnectors = overlayBounds != null;
                int stackedCount = countStacked();
                int swapIndex = countStackedReverse();
                // Gap and overlap are stored as percentages; 50 becomes 0.5.
                double gap = seriesGroup.getGap() / 100.0;
                double overlap = seriesGroup.getOverlap() / 100.0;
                // Overlap applies between adjacent bars in the slot, so it is counted stackedCount
                // - 1 times.
                double totalOverlap = overlap * (stackedCount - 1);
                int previousValue = 0;

                for (int i = 0; i < count; ++i) {

                        DataPoint2 value = points.getPoint(i);
                        double item = value.getY();
                        // The two ends of the bar along the value axis: X is one end and the
                        // weight the other.
                        int second = h.toPosition(value.getX(), false);
                        int reverse = h.toPosition(value.getWeight(), false);
                        int other = m.toPixel(item);
                        int span = m.spanAt(item);
                        // Example: span 100, two stacked series, overlap 0 and gap 0.5 give
                        // barWidth 100 / 2.5 = 40.
                        double barWidth = span / (stackedCount + totalOverlap + gap);
                        // The group of bars is centred in the slot, then shifted by this series'
                        // rank; with the numbers above, offset is (100 - 80) / 2 = 10 for rank 0
                        // and 10 + 40 = 50 for rank 1.
                        int offset = (int)((span - barWidth * (stackedCount + totalOverlap)) / 2.0 + swapIndex * (barWidth + barWidth * overlap));
                        // Truncates toward zero, so 40.7 becomes 40 and -2.3 becomes -2.
                        int barSize = (int)(barWidth < 0.0 ? MathUtil.ceil(barWidth) : MathUtil.floor(barWidth));
                        BoundsSink item1 = getItemBounds(i);

                        if (autoLayout) {

                                // When inverted, the bar is placed on the other side of the slot
                                // position and grows back toward it.
                                item1.x = (inverted ? (other - offset) - barSize : other + offset);
                                item1.y = Math.min(second, reverse);
                                item1.width = barSize;
                                item1.height = Math.abs(reverse - second);

                                if (reversed) {

                                        // Draw a one pixel line through the middle of the bar.
                                        item1.x += item1.halfWidth();
                                        item1.width = 1;
                                }

                                // The flag is true when the value end has the larger coordinate: the bar
                                // hangs down from its base.
                                getBarPainter(i).layoutLabel(g, item1, reverse < second);

                                if (hasConnectors && i > 0) {

                                        // The connector runs from the previous bar's trailing edge
                                        // at its value end (previousValue) to this bar's leading
                                        // edge at its own value end.
                                        BoundsSink previous = getItemBounds(i - 1);
                                        int previousEdge = (inverted ? previous.x : previous.x + previous.width);
                                        int b = (inverted ? item1.x + item1.width : item1.x);

                                        overlayBounds.setItemBounds(i - 1, previousEdge, previousValue, b, reverse);
                                }

                        } else {

                                item1.x = Math.min(second, reverse);
                                item1.y = (inverted ? other + offset : (other - offset) - barSize);
                                item1.width = Math.abs(reverse - second);
                                item1.height = barSize;

                                if (reversed) {

                                        // Draw a one pixel line through the middle of the bar.
                                        item1.y += item1.halfHeight();
                                        item1.height = 1;
                                }

                                getBarPainter(i).layoutLabel(g, item1, reverse > second);

                                if (hasConnectors && i > 0) {

                                        // The same connector rule as for columns, with x and y
                                        // exchanged.
                                        BoundsSink previous = getItemBounds(i - 1);
                                        int previousEdge = (inverted ? previous.y + previous.height : previous.y);
                                        int intValue = (inverted ? item1.y : item1.y + item1.height);
                                        int y = reverse;

                                        overlayBounds.setItemBounds(i - 1, previousValue, previousEdge, y, intValue);
                                }
                        }

                        // Keeps this bar's value end for the next bar's connector.
                        previousValue = reverse;
                }
        }

        public void paintBackground(DrawContext g) {

                boolean a = super.model.isReversed();

                for (int i = 0; i < count; ++i) {

                        BoundsSink item = getItemBounds(i);
                        ChartValue point = getValueAt(i);

                        // The point's border is set before each box is drawn.
                        super.context.useLabelBorder(g, point);

                        // A reversed model only outlines the box, with the fill cleared; the bars
                        // were shrunk to one pixel in paintOverlay. Otherwise each box is filled
                        // with its point's style colour.
                        if (a) {

                                g.clearFill();
                                ChartPainter.drawBox(g, item.x, item.y, item.width, item.height, false);

                        } else {

                                g.setValue((point.getStyle()).getColor());
                                ChartPainter.drawBox(g, item.x, item.y, item.width, item.height, true);
                        }
                }
        }

        public PointArray createDataRecord(int m) {

                PointArray points = getItemBounds(m).getPoints();

                return (points);
        }

        BoundsSink getItemBounds(int index) {

                // Indexes at or past the item count return null.
                return ((BoundsSink) (index >= items.count ? null : items.items[index]));
        }

        public void paint(PaintState state) {

                HitTest.paintMarkers(state, items);
        }

        public void paintItem(PaintState state, int index) {

                BoundsSink item = getItemBounds(index);

                // Frame, handles and centre mark are drawn in that order for the chosen bar.
                HitTest.paintFrame(state, item);
                HitTest.paintHandles(state, item);
                HitTest.paintCenter(state, item);
        }

        void paintItems(DrawContext g, HitTest h) {

                // Nothing is drawn unless the node is interactive and connectors exist; the
                // dispatch is bracketed by beginPaint and endPaint.
                if (!isInteractive() || overlayBounds == null) {

                        return;
                }

                beginPaint(g);
                overlayBounds.dispatch(g, h);
                endPaint(g);
        }

        private int countStacked() {

                int y = 0;

                AxisModel data = getChartData();

                // Counts every series with the same height as this model that is stacked, this
                // series included if it qualifies, scanning from last to first.
                for (int p = data.getSeriesCount(); p-- > 0;) {

                        ChartModel2 c = data.getSeries(p);

                        if ((c.getHeight() == super.model.getHeight()) && ((c.isStacked()) || (0 != 0))) {

                                ++y;
                        }
                }

                return (y);
        }

        private int countStackedReverse() {

                int y = 0;
                int p = super.model.getType();

                AxisModel data = getChartData();

                // Applies the same test only to series whose index is below super.model.getType(),
                // which gives this bar's rank within its slot; if series 0 and 2 match and the
                // value is 3, the rank is 2.
                for (int m = p; m-- > 0;) {

                        ChartModel2 c = data.getSeries(m);

                        if ((c.getHeight() == super.model.getHeight()) && ((c.isStacked()) || (0 != 0))) {

                                ++y;
                        }
                }

                return (y);
        }

        OutsideLabelLayout getBarPainter(int n) {

                // The cast holds for renderers made by newRenderer, which creates
                // OutsideLabelLayout objects.
                return ((OutsideLabelLayout) getRenderer(n));
        }

        ChartPoint newRenderer(DataPoint w) {

                ChartPoint renderer = new OutsideLabelLayout(super.context, w);

                return (renderer);
        }
}
