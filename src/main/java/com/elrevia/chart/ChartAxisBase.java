/*
 * Lays out an abstract axis and gives it pixel geometry: label boxes for its items, plus
 * rectangles for grid lines and ticks, in an AxisContext shared with related axes and a PointLabel
 * painter. paintAll runs the passes in a fixed order. Grid-line passes fill the top and leading
 * rectangle lists at getStep positions, and tick passes fill the trailing and bottom lists at
 * toPosition of each data position. The item boxes are placed next, and the label painter runs
 * last. Subclasses supply the position math (toPosition, indexToPosition, getStep, getSize,
 * getCount) and per-item layout. Every branch reads the inherited horizontal and reversed flags,
 * so updateFlags must have run before layout.
 */
package com.elrevia.chart;

import com.f1j.paint.BoundsSink;
import com.f1j.paint.DrawContext;
import com.f1j.paint.TextFormat;
import com.f1j.paint.Point;
import com.f1j.paint.Rect;
import com.seldelor.util.DoubleList;

public abstract class ChartAxisBase extends ChartSeriesBase {

    AxisContext context;
    PointLabel painter;

    /**
     * The context's environment goes to the base constructor, which builds bounds and the four
     * rectangle lists; the painter is created only after those exist.
     */
    ChartAxisBase(AxisContext h) {

        super(h.environment);

        this.context = h;
        this.painter = new PointLabel(this);
    }

    abstract void layoutItem(DrawContext g, TextFormat spec, BoundsSink src, int index);

    /**
     * The base unions the item boxes (only when visible and enabled), then the label painter adds
     * its preferred size, so the sink covers both.
     */
    public void collectItems(BoundsSink g) {

        super.collectItems(g);
        this.painter.addPreferredSize(g);
    }

    /**
     * Feeds the visible flag in updateFlags: a linked axis has a layout only when its parent's
     * model is secondary, and any other axis always has one.
     */
    public boolean hasLayout() {

        if (context.hasLinked(this)) {

            return ((ChartSeriesBase)getParent()).model.isSecondary();

        } else {

            return true;
        }
    }

    // Moves the point by the parent axis' size unless this is the primary axis.
    void clampBounds(Point g) {

        // Example, horizontal and not reversed: parent.bounds.left 10, g.x 50, parent size 30
        // gives g.x = 10 + 50 - 30 = 30; reversed with right 200 and g.x 180 gives 30 - 20 = 10.
        // Results below 0 are clamped to 0.
        if (!context.isPrimaryAxis(this)) {

            ChartAxisBase parent = getParent();

            int e = parent.getSize();

            if (horizontal) {

                if (reversed) {

                    g.x = Math.max(0, e - (parent.bounds.right - g.x));
                
                } else {

                    g.x = Math.max(0, parent.bounds.left + g.x - e);
                }

            } else {

                if (reversed) {

                    g.y = Math.max(0, parent.bounds.top + g.y - e);
                
                } else {

                    g.y = Math.max(0, e - (parent.bounds.bottom - g.y));
                }
            }
        }
    }

    /**
     * Called from the base constructor before context and painter are assigned, so an override
     * must not touch them.
     */
    public Rect createBounds() {

        return new Rect();
    }

    public void paintWithHit(DrawContext g, HitTest h) {

        // The base draws or hit-tests the item text first, then the label painter gets the same
        // call.
        super.paintWithHit(g, h);

        painter.paintWithHit(g, h);
    }

    public ChartAxisBase getParent() {

        return context.getParentOf(this);
    }

    public Rect getBounds() {

        // Returns the parent's own rectangle, so callers that change it change the parent's
        // bounds.
        return getParent().bounds;
    }

    ChartSeriesGroup getChartModel() {

        return context.getSeriesGroup();
    }

    abstract void layoutItems(DrawContext g, Point s);

    /**
     * Modes 0 and 1 give no offset, mode 3 half the spec size and any other mode the full size,
     * all converted with toPixelsX.
     */
    int getLabelOffset(DrawContext g, LabelSpec q) {

        switch (q.getMode()) {

        case 0: return (0);

        case 1: return (0);

        case 3: return (g.toPixelsX(q.getSize() / 2));
        }

        return (g.toPixelsX(q.getSize()));
    }

    /**
     * Thickness across the axis: the height of a horizontal axis, the width of a vertical one.
     */
    int getExtent() {

        if (horizontal) {

            return (bounds.bottom - bounds.top);

        } else {

            return (bounds.right - bounds.left);
        }
    }

    int getMinGap() {

        int extent = Integer.MAX_VALUE;

        // i starts at count - 1 and the test decrements it, so the body sees i = count - 2 down to
        // 0 and compares each adjacent pair; count 3 checks pairs (1,2) then (0,1), and fewer than
        // two items return Integer.MAX_VALUE.
        for (int i = count - 1; i-- > 0;) {

            BoundsSink item = getItem(i);
            BoundsSink next = getItem(i + 1);

            // On a horizontal axis, items follow each other vertically, so the vertical gap is
            // measured.
            int gap = (horizontal ? item.gapVertical(next) : item.gapHorizontal(next));

            extent = Math.min(extent, gap);
        }

        return (extent);
    }

    void paintGroup(DrawContext g) {

        // The style is applied first so the subclass content is drawn with the axis font.
        applyStyle(g);
        paintContent(g);
    }

    void paintAll(DrawContext g) {

        // Grid lines and ticks fill their rectangle lists first; items are then placed with a =
        // false, so layoutItem is skipped and the boxes keep their current size.
        paintGridLines(g);
        paintTicks(g);
        paintSeries(g, false);
        painter.layoutCenter(g);
    }

    public int getLevelCount() {

        // updateOffsets multiplies the top and bottom rectangle counts by this level count.
        return (1);
    }

    abstract void paintContent(DrawContext g);

    abstract boolean isSupported(short type);

    public boolean isReversed() {

        // Read once by updateFlags into the reversed field.
        return (context.isReversedFor(this));
    }

    abstract int toPosition(double value, boolean t);

    abstract int getCount();

    abstract int getSize();

    abstract int indexToPosition(int m);

    abstract int getStep(int m);

    // Spans the source rectangle across the axis at the given position.
    private void setBoundsFromSource(Rect w, Rect m, int p) {

        // Example, horizontal: m.left 10, m.right 200, p 50 gives the zero-height rectangle (10,
        // 50, 200, 50).
        int left;
        int top;
        int right;
        int bottom;

        if (horizontal) {

            left = m.left;
            right = m.right;
            bottom = p;
            top = p;

        } else {

            right = p;
            left = p;
            top = m.top;
            bottom = m.bottom;
        }

        w.set(left, top, right, bottom);
    }

    // Places a tick of the given size at the position; the mode picks the side(s) it extends to.
    private void alignBounds(Rect w, int size, int mode, int position) {

        // The rectangle starts with zero length at the axis edge (bounds.left or bounds.top) on
        // the line given by position. Mode 1 extends it one way and mode 2 the other, each flipped
        // when reversed; mode 3 splits the size around the edge, and other modes leave zero
        // length. Example, horizontal with mode 3, bounds.left 40, size 7: half is 3 by integer
        // division, giving left 37 and right 43.
        int left;
        int top;
        int right;
        int bottom;

        if (horizontal) {

            left = right = bounds.left;
            bottom = position;
            top = position;

            switch (mode) {

            case 1:

                if (reversed) {

                    left -= size;
                    break;
                }

                right += size;
                break;

            case 2:

                if (reversed) {

                    right += size;
                    break;
                }

                left -= size;
                break;

            case 3: {

                int half = size / 2;

                left -= half;
                right += half;
                break;
            }

            default:
                break;
            }

        } else {

            right = position;
            left = position;
            top = bottom = bounds.top;

            switch (mode) {

            case 1:

                if (reversed) {

                    bottom += size;
                    break;
                }

                top -= size;
                break;

            case 2:

                if (reversed) {

                    top -= size;
                    break;
                }

                bottom += size;
                break;

            case 3: {

                int half = size / 2;

                top -= half;
                bottom += half;
                break;
            }

            default:
                break;
            }
        }

        w.set(left, top, right, bottom);
    }

    void layoutSeries(DrawContext g, TextFormat spec, boolean a) {

        // Labels are anchored past the first leading tick rectangle when there is one, otherwise
        // past the axis bounds, and pushed out further by the environment's plot margin.
        Rect p = (leadingBounds.count > 0 ? getLeadingBounds(0) : bounds);

        int offset;

        // Example, horizontal and not reversed: p.left 100, plotX 4 gives offset 96, so a
        // 30-pixel-wide label is right-aligned with x = 66 and centred vertically on its step.
        if (horizontal) {

            offset = (reversed ? (p.right + environment.plotX) : p.left - environment.plotX);
        
        } else {

            offset = (reversed ? p.top - environment.plotY : p.bottom + environment.plotY);
        }

        for (int i = 0; i < count; ++i) {

            // The stride maps the item index to the data index that is passed on to layoutItem and
            // indexToPosition.
            int m = i * getItemStride();
            BoundsSink s = getItem(i);

            if (a) {

                layoutItem(g, spec, s, m);
            }

            int step = indexToPosition(m);

            int x;
            
            int y;

            if (horizontal) {

                x = (reversed ? offset : offset - s.width);
                y = step - s.halfHeight();

            } else {

                x = step - s.halfWidth();
                y = (reversed ? offset - s.height : offset);
            }

            s.setLocation(x, y);
        }
    }

    abstract void layoutLabels(DrawContext g, TextFormat spec, boolean a);

    void paintSeries(DrawContext g, boolean a) {

        if (visible && enabled) {

            applyStyle(g);

            TextFormat spec = model.getProperties().getTextAttributes();

            // When the text attributes are enabled, the subclass's layoutLabels replaces the
            // default placement entirely.
            if (spec.isEnabled()) {

                layoutLabels(g, spec, a);

                return;
            }

            layoutSeries(g, spec, a);
        }
    }

    void paintGridLines(DrawContext g) {

        int n = topBounds.count;
        int w = leadingBounds.count;

        boolean n1 = w > 0;
        boolean n2 = n > 0;

        if (n2 || n1) {

            Rect m = getBounds();
            LabelSpec spec = model.getLeadingSpec();

            int o = g.toPixelsX(spec.getSize());
            short mode = spec.getMode();

            int stride = dataSet.getStride();
            // The loop runs to the larger of the two list sizes, and each index reads its position
            // from getStep at the data index i * stride.
            int f = Math.max(n, w);

            for (int i = 0; i < f; ++i) {

                int y = getStep(i * stride);

                if (n2) {

                    // Grid lines span the parent axis bounds, while leading rectangles are
                    // tick-sized from the leading spec's size and mode.
                    setBoundsFromSource(getTopBounds(i), m, y);
                }

                if (n1) {

                    alignBounds(getLeadingBounds(i), o, mode, y);
                }
            }
        }
    }

    void paintTicks(DrawContext g) {

        int n = trailingBounds.count;
        int w = bottomBounds.count;

        boolean n1 = (w > 0);
        boolean n2 = (n > 0);

        if (n2 || n1) {

            DoubleList items = super.dataSet.getPositions();
            Rect m = getBounds();
            LabelSpec spec = this.model.getTrailingSpec();

            int o = g.toPixelsX(spec.getSize());
            short mode = spec.getMode();
            int itemCount = items.size();

            for (int i = 0; i < itemCount; ++i) {

                // Tick positions come from the data set's position list rather than from item
                // indexes.
                int y = toPosition(items.get(i), true);

                if (n2) {

                    // Trailing rectangles use the trailing spec's size and mode; bottom rectangles
                    // span the parent bounds.
                    alignBounds(getTrailingBounds(i), o, mode, y);
                }

                if (n1) {

                    setBoundsFromSource(getBottomBounds(i), m, y);
                }
            }
        }
    }
}
