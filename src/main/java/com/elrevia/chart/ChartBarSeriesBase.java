/*
 * Keeps a base for bar-like series with one LineSeriesView per model row in barGroups, each bound
 * to that row's Marker. setModel grows or creates the list to match getRowCount and rebinds every
 * row, and it drops the list when there are no rows. layoutGroups then turns each marker's points
 * into chained pixel segments, and paintGroups dispatches them between beginPaint and endPaint.
 * Both return at once unless the node is interactive. Axis lookups go through the ChartSeriesGroup
 * that getChart returns.
 */
package com.elrevia.chart;

import com.f1j.paint.DrawContext;
import com.seldelor.util.LockableBase;

abstract class ChartBarSeriesBase extends ChartNode {

        /**
         * Null when the model has no rows; after setModel its count equals the row count.
         */
        private LockableBase barGroups;

        ChartBarSeriesBase(ChartPainter h) {

                super(h);
        }

        public void setModel(ChartModel2 m) {

                super.setModel(m);

                int m1 = super.model.getRowCount();

                if (m1 > 0) {

                        if (barGroups == null) {

                                barGroups = new LockableBase();
                        }

                        int m2 = getGroupCount();

                        // Only slots from the old count up to the new one get fresh views, so
                        // existing views survive; growing from 2 rows to 5 creates 3.
                        if (m2 != m1) {

                                barGroups.resize(m1, true);

                                for (int m3 = m2; m3 < m1; ++m3) {

                                        LineSeriesView e = new LineSeriesView(super.context);

                                        barGroups.items[m3] = e;
                                }
                        }

                        // Every row is rebound to its marker even when the count did not change.
                        for (int i = 0; i < m1; ++i) {

                                LineSeriesView segment = getBarGroup(i);
                                Marker marker = super.model.getMarker(i);

                                segment.setSource(marker);
                        }

                        return;
                }

                // With no rows the list is cleared and set to null, so getGroupCount returns 0.
                if (barGroups != null) {

                        barGroups.clear();
                        barGroups = null;
                }
        }

        void layoutGroups(DrawContext g) {

                if (!isInteractive()) {

                        return;
                }

                int groupCount = getGroupCount();

                if (groupCount <= 0) {

                        return;
                }

                ChartSeriesGroup group = getChartModel();
                ChartAxisBase h = group.getMainAxis(super.model);
                ChartAxisBase secondaryAxis = group.getSeriesInfo(super.model);
                boolean a = group.getSheet().isAutoLayout();
                int t = h.getCount();

                // The main axis count is clamped to 2..20 and used as the sampling scale for
                // stacked markers; 35 becomes 20 and 1 becomes 2.
                if (t < 2) {

                        t = 2;

                } else if (t > 20) {

                        t = 20;
                }

                for (int i = 0; i < groupCount; ++i) {

                        LineSeriesView segment = getBarGroup(i);
                        Marker marker = segment.source;
                        int scale = (marker.isStacked() ? t : 1);
                        DataPointList points = marker.getPoints(scale);

                        if (points != null) {

                                int n = points.count;

                                // n points give n - 1 segments.
                                segment.setStride(n - 1, scale);

                                // These two hold the previous point's coordinates, so each segment
                                // joins the previous point to the current one.
                                int yPixel = 0;
                                int previousXPixel = 0;

                                for (int j = 0; j < n; ++j) {

                                        DataPoint2 value = points.getPoint(j);
                                        double item = value.getY();
                                        int xPixel = h.toPosition(item, false);
                                        double f = value.getWeight();
                                        int yPixel2 = secondaryAxis.toPosition(f, false);

                                        // With auto layout off the axes are exchanged, so the two
                                        // pixel coordinates swap.
                                        if (!a) {

                                                int swap = xPixel;
                                                xPixel = yPixel2;
                                                yPixel2 = swap;
                                        }

                                        if (j > 0) {

                                                segment.setItemBounds(j - 1, yPixel, previousXPixel, xPixel, yPixel2);
                                        }

                                        yPixel = xPixel;
                                        previousXPixel = yPixel2;
                                }

                        } else {

                                // Without points the view gets a zero stride and has nothing to
                                // draw.
                                segment.setStride(0, 0);
                        }
                }
        }

        int getGroupCount() {

                int p;

                if (barGroups != null) {

                        p = barGroups.count;

                } else {

                        p = 0;
                }

                return (p);
        }

        ChartAxisBase getPrimaryAxis() {

                return (getChartModel().getMainAxis(super.model));
        }

        ChartAxisBase getSecondaryAxis() {

                ChartSeriesGroup cs = getChartModel();
                ChartAxisBase axis = cs.getSeriesInfo(super.model);

                return (axis);
        }

        ChartSeriesGroup getChartModel() {

                return ((ChartSeriesGroup) getChart());
        }

        /**
         * Returns the first item whose value index equals m, or null.
         */
        DataPoint findSeries(int m) {

                for (int i = 0; i < count; ++i) {

                        DataPoint point = getItemAt(i);

                        if (point.value.getIndex() == m) {

                                return (point);
                        }
                }

                return (null);
        }

        LineSeriesView getBarGroup(int n) {

                // Reads barGroups without a null check; the callers in this class reach it only
                // when the list exists.
                return ((LineSeriesView) (n >= barGroups.count ? null : barGroups.items[n]));
        }

        void paintGroups(DrawContext g, HitTest h) {

                if (!isInteractive()) {

                        return;
                }

                int groupCount = getGroupCount();

                if (groupCount <= 0) {

                        return;
                }

                beginPaint(g);

                for (int i = 0; i < groupCount; ++i) {

                        getBarGroup(i).dispatch(g, h);
                }

                endPaint(g);
        }

        /**
         * Empty hooks that subclasses may override.
         */
        void prepareCanvas(DrawContext g) { }

        void paintItems(DrawContext g, HitTest h) { }

        void hitTest(HitTest h) {
        
        }
}
