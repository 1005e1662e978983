/*
 * Root element of a chart: it owns the title, legend and a plot renderer chosen for the sheet
 * model's chart type, lays them out in pixels from fixed twip distances, and either paints them or
 * hit-tests them through render. invalidateAll sets initPending, and layout runs on the next
 * paint. Model events set layout and repaint flags; repaintIfNeeded turns the repaint flags into
 * host repaints and then clears them. Child elements also use it as a shared toolbox: a pooled
 * Point stack, one format buffer, scratch rect and polygon, twip-to-pixel conversion, and marker,
 * fill and border helpers.
 */
package com.elrevia.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.PaintState;
import com.f1j.paint.DrawContext;
import com.f1j.paint.CellValue;
import com.f1j.paint.CellCursor;
import com.f1j.paint.Point;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.PointArray;
import com.f1j.paint.DrawCommand;
import com.elrevia.chart.ChartSlot;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.FormatBuffer;
import com.seldelor.util.Group;
import com.seldelor.util.Obj;
import com.seldelor.util.LockableBase;
import com.seldelor.util.TextBuffer;

public class ChartPainter extends ChartElement2 {
    /**
     * Set only by the two-argument constructor; the string, label, hit-test and graphics lookups
     * return null without it.
     */
    private DragState host;
    private SheetModel model;
    private AxisModel style;
    private GroupModel colors;
    private DataModel metrics;
    private ChartGroup plot;
    ChartLabel title;
    ChartLegend legend;
    private BoundsSink clipBounds;
    /**
     * Scratch rect returned by every element's getPreferredSize; its contents last only until the
     * next call.
     */
    private BoundsSink tempRect;
    private Insets2 stroke;
    private FormatBuffer buffer;
    private PointArray polygon;
    /**
     * Stack of lent points; poolIndex counts how many are currently out.
     */
    private LockableBase pool;
    /**
     * Percent zoom put on the draw context for the length of render; starts at 100.
     */
    private int zoom;
    /**
     * Device resolution captured by layout and used by toPixelX and toPixelY; zero until layout
     * has run.
     */
    private int resX;
    private int resY;
    boolean highQuality;
    boolean initPending;
    boolean plotDirty;
    boolean legendDirty;
    boolean failed;
    /**
     * Margins and gaps in pixels, recomputed from twip constants on each layout.
     */
    public int leftInset;
    public int topInset;
    public int rightInset;
    public int bottomInset;
    public int plotX;
    public int plotY;
    public int legendX;
    public int legendY;
    public int titleX;
    public int titleY;
    public int insetX;
    public int insetY;
    public int minGapX;
    public int minGapY;
    private GraphicsHolder graphicsHolder = new GraphicsHolder();
    private int poolIndex;
    /**
     * Pending repaint requests from onChartEvent, cleared by repaintIfNeeded.
     */
    private boolean repaintChart;
    private boolean repaintLegend;
    private boolean repaintPlot;
    private boolean repaintTitle;

    public ChartPainter(SheetModel sheetModel) {
        // The painter is its own chart, so it passes null as its owner.
        super(null);
        this.model = sheetModel;
        this.zoom = 100;
        this.legend = new ChartLegend(this);
        this.title = new ChartLabel(this);
        this.clipBounds = new BoundsSink();
        this.tempRect = new BoundsSink();
        this.stroke = new Insets2();
        this.buffer = new FormatBuffer();
        this.polygon = new PointArray();
        this.pool = new LockableBase();
        // The plot renderer exists once construction ends, and the first paint lays everything
        // out.
        refreshModel();
        invalidateAll();
    }

    ChartPainter(SheetModel sheetModel, DragState dragState) {
        this(sheetModel);
        this.host = dragState;
    }

    public ChartSlot getRenderContext() {
        return plot.createRenderInfo();
    }

    private ChartGroup createRenderer(short mapperId) {
        try {
            // Any failure, including an error, marks the painter failed and returns null, so
            // refreshModel falls back to a built-in renderer.
            return (ChartGroup)Obj.getMapperInstance(mapperId, new Object[] {this});
        } catch (Throwable e) {
            this.failed = true;
        }
        return null;
    }

    @Override
    void beginPaint(DrawContext dc) {
        DrawCommand command = dc.getCommandFactory().create((short)100);
        command.setSource(this);
        dc.addCommand(command);
    }

    void readModelFlags() {
        this.highQuality = this.model.isHighQuality();
    }

    void clampToBounds(BoundsSink bounds) {
        // Works on the inner area by shrinking this element by the plot margins and restoring them
        // at the end. A box larger than the area is snapped to it; otherwise it is shifted inside.
        // Example: area x 10, width 400, box x 350, width 100: the right edge 450 exceeds 410, so
        // x becomes 310.
        inflate(-this.plotX, -this.plotY);
        if (bounds.width > this.width) {
            bounds.x = this.x;
            bounds.width = this.width;
        } else {
            if (bounds.x < this.x)
                bounds.x = this.x;
            if (bounds.x + bounds.width > this.x + this.width)
                bounds.x -= bounds.x + bounds.width - (this.x + this.width);
        }
        if (bounds.height > this.height) {
            bounds.y = this.y;
            bounds.height = this.height;
        } else {
            if (bounds.y < this.y)
                bounds.y = this.y;
            if (bounds.y + bounds.height > this.y + this.height)
                bounds.y -= bounds.y + bounds.height - (this.y + this.height);
        }
        inflate(this.plotX, this.plotY);
    }

    void onChartEvent(ChartEvent ev) {
        // The broadest event wins: a chart-wide layout invalidates everything, and only otherwise
        // are plot and legend checked one by one; repaint flags follow the same pattern.
        if (ev.isInitPlotLayout())
            this.plot.markDirty();
        if (ev.isLayoutChart()) {
            invalidateAll();
        } else {
            if (ev.isLayoutPlot() || ev.isLayoutSeries() || ev.isLayoutDataPoint())
                invalidatePlot();
            if (ev.isLayoutLegend())
                invalidateLegend();
        }
        if (ev.isRepaintChart()) {
            this.repaintChart = true;
        } else {
            if (ev.isRepaintLegend())
                this.repaintLegend = true;
            if (ev.isRepaintPlot() || ev.isRepaintSeries() || ev.isRepaintDataPoint())
                this.repaintPlot = true;
            if (ev.isRepaintTitle())
                this.repaintTitle = true;
        }
        this.host.markDirty(4);
    }

    void repaintIfNeeded() {
        try {
            if (this.repaintChart) {
                this.host.repaintAll();
            } else {
                if (this.repaintLegend)
                    this.host.repaint(this.legend.getPreferredSize());
                if (this.repaintPlot)
                    this.host.repaint(this.plot.getPreferredSize());
                if (this.repaintTitle)
                    this.host.repaint(this.title.getPreferredSize());
            }
        } finally {
            this.repaintTitle = false;
            this.repaintPlot = false;
            this.repaintLegend = false;
            this.repaintChart = false;
        }
    }

    // Pulls rect back inside the plot area along a line of the given slope;
    // the applied shift goes to offset. Returns whether rect had to move.
    boolean constrainMove(double slope, BoundsSink rect, BoundsSink offset) {
        int startX = rect.x;
        int startY = rect.y;
        int newX = startX;
        int newY = startY;
        inflate(-this.plotX, -this.plotY);
        if (newX < this.x) {
            // Moving sideways shifts y by slope times the overshoot. Example: area x 10, newX 4,
            // slope 0.5 moves y down by 3 after truncation; a vertical overshoot moves x by the
            // overshoot divided by the slope.
            newY = (int)(newY - slope * (newX - this.x) + 0.5);
            newX = this.x;
        } else if (newX + rect.width > this.x + this.width) {
            newY = (int)(newY - slope * (newX - (this.x + this.width - rect.width)) + 0.5);
            newX = this.x + this.width - rect.width;
        }
        if (newY < this.y) {
            newX = (int)(newX - (newY - this.y) / slope + 0.5);
            newY = this.y;
        } else if (newY + rect.height > this.y + this.height) {
            newX = (int)(newX - (newY - (this.y + this.height - rect.height)) / slope + 0.5);
            newY = this.y + this.height - rect.height;
        }
        boolean moved = newX != startX || newY != startY;
        if (moved)
            offset.translate(newX - rect.x, newY - rect.y);
        inflate(this.plotX, this.plotY);
        return moved;
    }

    boolean intersectsClip(BoundsSink rect) {
        // clipBounds is set by render, to the paint clip or to the hit area.
        return this.clipBounds.intersects(rect);
    }

    public void draw(DrawContext dc) {
        render(dc, null);
    }

    // Paints the chart; without a draw context it runs the hit test instead.
    void render(DrawContext dc, HitTest hit) {
        int savedZoom = -1;
        try {
            boolean valid = this.model.isValid();
            if (dc == null) {
                if (hit.isRegionQuery()) {
                    // Region queries use a very large clip, and when the query accepts the whole
                    // chart, its parts are not visited.
                    this.clipBounds.setBounds(-100000, -100000, 200000, 200000);
                    if (hit.accepts(this))
                        return;
                } else {
                    if (!valid)
                        return;
                    // Point queries use a 1x1 clip at the hit point and test the chart's own
                    // bounds before its parts.
                    this.clipBounds.setBounds(hit.x, hit.y, 1, 1);
                    setSelected(hit);
                }
            } else {
                // The caller's zoom is saved so finally can restore it; -1 marks that nothing was
                // changed.
                savedZoom = dc.getZoom();
                dc.setZoom(this.zoom);
                if (!valid) {
                    drawMessage(dc, getLabel(25));
                    return;
                }
                this.clipBounds.copyFrom(dc.currentClip());
                // Layout runs lazily, once after each invalidateAll.
                if (this.initPending) {
                    layout(dc);
                    this.initPending = false;
                }
                paint(dc);
            }
            // Parts get a null context during hit tests and a null hit during painting.
            this.plot.handleEvent(dc, hit);
            this.title.handleEvent(dc, hit);
            this.legend.handleEvent(dc, hit);
            if (hit != null)
                hit.paintSelection(dc, this.clipBounds);
        } catch (Throwable e) {
            // Any failure while drawing becomes a text message in the chart instead of
            // propagating.
            if (dc != null)
                drawMessage(dc, e.toString());
        } finally {
            if (savedZoom != -1)
                dc.setZoom(savedZoom);
        }
    }

    void drawMarker(DrawContext dc, ItemBrush brush, BoundsSink p, int index) {
        // Automatic brushes take their shape from the series index; shape 0 draws nothing.
        short mark = brush.automatic ? ItemStyles.shapeFor(index) : brush.shape;
        if (mark != 0) {
            applyLineStyle(dc, brush, index);
            switch (mark) {
                case 1:
                    dc.drawRect(p.x, p.y, p.width + 1, p.height + 1);
                    break;

                case 2:
                    PointArray poly = getPolygon();
                    // Four points: top centre, left middle, bottom centre and right middle.
                    poly.count = 4;
                    int x = p.x + p.halfWidth();
                    poly.x[0] = x;
                    poly.x[2] = x;
                    poly.x[1] = p.x;
                    poly.x[3] = p.x + p.width;
                    int y = p.y + p.halfHeight();
                    poly.y[0] = p.y;
                    poly.y[1] = y;
                    poly.y[3] = y;
                    poly.y[2] = p.y + p.height;
                    dc.drawPolygon(poly);
                    break;

                case 3:
                case 10:
                    poly = getPolygon();
                    poly.count = 3;
                    x = p.x + p.halfWidth();
                    poly.x[0] = x;
                    poly.x[1] = p.x;
                    poly.x[2] = p.x + p.width;
                    // Shape 3 has its apex at the top and its base at the bottom; shape 10 is the
                    // same triangle flipped.
                    int ay = (mark == 3) ? p.y
                                         : p.y + p.height;
                    int by = (mark == 3) ? p.y + p.height
                                         : p.y;
                    poly.y[0] = ay;
                    poly.y[1] = by;
                    poly.y[2] = by;
                    dc.drawPolygon(poly);
                    break;

                case 4:
                case 5:
                case 9:
                    dc.clearFill();
                    dc.outlineRect(p);
                    applyLineStyle(dc, brush, index);
                    // Inside the outlined box, shape 4 draws both diagonals, 5 adds a vertical
                    // line to them, and 9 draws only the vertical and horizontal lines.
                    if (mark != 9) {
                        dc.drawLine(p.x + 1, p.y + 1, p.x + p.width - 2, p.y + p.height - 2);
                        dc.drawLine(p.x + 1, p.y + p.height - 2, p.x + p.width - 2, p.y + 1);
                    }
                    if (mark != 4) {
                        dc.drawLine(p.x + p.halfWidth(), p.y + 1, p.x + p.halfWidth(), p.y + p.height - 2);
                        if (mark != 5) {
                            dc.drawLine(p.x + 1, p.y + p.halfHeight(), p.x + p.width - 2, p.y + p.halfHeight());
                        }
                    }
                    break;

                case 6:
                    // Shape 6 fills the right half of the box, 11 the left half, and 7 all of it.
                    dc.drawRect(p.x + p.halfWidth(), p.y, p.halfWidth() + 1, p.height + 1);
                    break;

                case 7:
                    dc.drawRect(p.x, p.y, p.width + 1, p.height + 1);
                    break;

                case 8:
                    dc.drawOval(p.x, p.y, p.width, p.height);
                    break;

                case 11:
                    dc.drawRect(p.x, p.y, p.halfWidth() + 1, p.height + 1);
                    break;
            }
        }
    }

    public String getString(int index, String arg0) {
        return getString(index, arg0, null, null);
    }

    public String getString(int index, String arg0, String arg1) {
        return getString(index, arg0, arg1, null);
    }

    public String getString(int index, String arg0, String arg1, String arg2) {
        if (this.host != null) {
            Group ga = this.host.getGroup();
            // Strings come from resources for the host group's UI locale, with 0 when there is no
            // group.
            Resources res = Resources.getResources(ga, ga == null ? 0 : ga.getUILocaleId());
            return res.format(index, arg0, arg1, arg2);
        }
        return null;
    }

    Axis getStyle() {
        return getAttributes();
    }

    SheetModel getModel() {
        return this.model;
    }

    DragState getDocument() {
        return this.model.getView();
    }

    public FormatBuffer getFormatBuffer() {
        // The same buffer is cleared on every call, so text from an earlier caller is lost.
        this.buffer.clear();
        return this.buffer;
    }

    // Hands out a pooled point; callers give it back with releaseRect().
    public Point obtainRect() {
        // The pool grows only when every point is already lent, so nested borrowing works as a
        // stack.
        if (this.poolIndex >= this.pool.count)
            this.pool.add(new Point());
        LockableBase points = this.pool;
        int index = this.poolIndex++;
        return (Point)(index >= points.count ? null : points.items[index]);
    }

    public PointArray getPolygon() {
        return this.polygon;
    }

    public Insets2 getStroke() {
        return this.stroke;
    }

    public BoundsSink getTempRect() {
        return this.tempRect;
    }

    void measureInto(Point out) {
        // Reports the chart size without the plot margins on each side, the area that layout
        // offsets refer to.
        inflate(-this.plotX, -this.plotY);
        out.x = this.width;
        out.y = this.height;
        inflate(this.plotX, this.plotY);
    }

    PropertyModel getAttributes() {
        return this.model.getProperties();
    }

    DataModel getBorderStyle() {
        return this.metrics;
    }

    LayoutOffset getLayoutSpec() {
        return this.model.getProperties().getLayout();
    }

    void applyFont(DrawContext dc, PropertyModel attrs) {
        dc.setFont(attrs.getFont());
        dc.setTextColor(attrs.getTextColor());
    }

    public void drawLabel(CellValue target, ChartValue value) {
        drawRotated(target, value.getFormatting().getFill(), value.getAutoColor(), value.isSwapped());
    }

    public void drawLabel(CellValue target, ChartModel2 model) {
        drawRotated(target, model.getStyle().getFill(), model.getAutoColor(), false);
    }

    public void drawRotated(CellValue dc, CellValue source, int autoColor, boolean swap) {
        // Text values are copied unchanged; other values are rebuilt from pattern, foreground and
        // background.
        if (source.isText()) {
        dc.copyFrom(source);
        } else {
            int background = source.getCol();
            int pattern;
            int foreground;
            // Flagged sources use pattern 1 with the automatic colour as foreground.
            if (source.isFlagged()) {
            pattern = 1;
            foreground = autoColor;
            } else {
            pattern = source.getKind();
            foreground = source.getRow();
            }
            // swap exchanges the two colours after the automatic choice has been made.
            if (swap) {
            int tmp = foreground;
            foreground = background;
            background = tmp;
            }
        dc.update(pattern, foreground, background, false);
        }
    }

    AxisModel getFontFamily() {
        return this.style;
    }

    /**
     * Lends the graphics of the view, for a layout outside a paint.
     */
    GraphicsHolder getGraphicsHolder() {
        // The context is looked up again on each call, so it follows the host's current graphics
        // or is null without a host.
        this.graphicsHolder.drawContext = this.host == null ? null : this.host.graphics;
        return this.graphicsHolder;
    }

    ChartGroup getPlotRenderer() {
        return this.plot;
    }

    public String getLabel(int index) {
        if (this.host != null) {
            Group group = this.host.getGroup();
            Resources resources = Resources.getResources(group, group == null ? 0 : group.getUILocaleId());
            return resources.getString(index);
        }
        return null;
    }

    public int getZoom() {
        return this.zoom;
    }

    public Format getFormat() {
        return this.model.getFormat();
    }

    @Override
    public Object getSource() {
        return this.model;
    }

    @Override
    public String getLabel() {
        return getLabel(7);
    }

    @Override
    public short getKind() {
        return 1;
    }

    HitTest getHostPainter() {
        return this.host != null ? this.host.getHitTest() : null;
    }

    @Override
    public void paint(PaintState state) {
    }

    void invalidateAll() {
        this.initPending = true;
        invalidatePlot();
        invalidateLegend();
    }

    void invalidateLegend() {
        this.legendDirty = true;
    }

    void invalidatePlot() {
        this.plotDirty = true;
    }

    GroupModel getColors() {
        return this.colors;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    DragState getHost() {
        return this.host;
    }

    private void drawMessage(DrawContext dc, String message) {
        // Outlines the chart bounds and writes the message in the chart's font and text
        // attributes.
        dc.applyRow(1);
        dc.outlineRect(this);
        
        TextBuffer text = getFormatBuffer();
        text.appendString(message);
        PropertyModel attrs = getAttributes();
        applyFont(dc, attrs);
        dc.drawText(text, this, attrs.getTextAttributes());
    }

    void refreshModel() {
        this.style = this.model.getAxisModel();
        this.colors = this.model.getGroupModel();
        this.metrics = this.model.getDataModel();
        // The plot is rebuilt only when it is missing or cannot show the model's current chart
        // type; the host painter brackets the swap with begin and end update.
        if ((this.plot == null) || (!this.plot.acceptsType(this.model.getChartType()))) {
            HitTest hp = getHostPainter();
            if (hp != null) {
                hp.beginUpdate();
            }
            this.plot = null;
            // A custom style first tries the mapped renderer, 59 for series layout and 60
            // otherwise, and falls back to a built-in one when that returns null.
            boolean custom = this.style.isCustom();
            if (this.model.isSeriesLayout()) {
                if (custom)
                    this.plot = createRenderer((short)59);
                if (this.plot == null)
                    this.plot = new ChartSeriesGroup(this);
            } else {
                if (custom)
                    this.plot = createRenderer((short)60);
                if (this.plot == null)
                    this.plot = new GridLayout(this);
            }
            if (hp != null)
                hp.endUpdate();
        }
    }

    void layout(DrawContext dc) {
        refreshModel();
        // Fixed distances in twips are converted through the context, so margins follow its
        // resolution and zoom.
        this.leftInset = dc.toPixelsX(18);
        this.topInset = dc.toPixelsY(18);

        this.rightInset = dc.toPixelsX(36);
        this.bottomInset = dc.toPixelsY(36);

        this.plotX = dc.toPixelsX(72);
        this.plotY = dc.toPixelsY(72);

        this.legendX = dc.toPixelsX(144);
        this.legendY = dc.toPixelsY(144);

        this.titleX = dc.toPixelsX(360);
        this.titleY = dc.toPixelsY(360);

        this.insetX = dc.toPixelsX(144);
        this.insetY = dc.toPixelsY(144);

        this.minGapX = dc.toPixelsX(72);
        this.minGapY = dc.toPixelsY(72);

        this.resX = dc.getResolutionX();
        this.resY = dc.getResolutionY();

        readModelFlags();
        // The high-quality path sizes the title and legend from the context and moves the plot
        // below the title; the other path places each part from its stored layout offset.
        if (this.highQuality) {
            this.plot.paintSeries(dc);
            if (this.title.isDrawable()) {
                this.title.updateLayout(dc);
                // The plot top moves by the title height plus twice its top offset, less the
                // legend gap.
                this.plot.moveTop(this.title.height + this.title.y * 2 - this.legendY);
                this.title.layoutElement();
            }
            if (this.legend.isDrawable())
                this.legend.updateLayout(dc);
            this.plot.layoutChildrenInto(dc);
            this.plot.layoutElement();
        } else {
            this.plot.updateBounds();
            if (this.title.isDrawable()) {
                this.title.updateLayout(dc);
                this.title.updateBounds();
            }
            if (this.legend.isDrawable()) {
                this.legend.updateBounds();
                this.legend.updateLayout(dc);
            }
        }
        // The model keeps the chart size in twips, converted back from the pixel size.
        this.model.getBounds().setBounds(0, 0, dc.pixelsToTwipsX(this.width), dc.pixelsToTwipsY(this.height));
    }

    public void releaseRect() {
        // Only the counter moves; the point stays in the pool for the next obtainRect.
        this.poolIndex -= 1;
    }

    void useLabelFill(DrawContext dc, ChartValue value) {
        drawLabel(dc.getValue(), value);
    }

    void useLabelFill(DrawContext dc, ChartModel2 model) {
        drawLabel(dc.getValue(), model);
    }

    void useRotatedFill(DrawContext dc, CellValue cell, int autoColor, boolean swap) {
        drawRotated(dc.getValue(), cell, autoColor, swap);
    }

    void applyLineStyle(DrawContext dc, ItemBrush brush, int index) {
        // Automatic brushes take fill and line colours from the series index; -1 turns that part
        // off.
        int fill = brush.automatic ? ItemStyles.fillFor(index) : brush.fillColor;
        int edge = brush.automatic ? ItemStyles.lineFor(index) : brush.lineColor;
        if (edge == -1)
            dc.clearLine();
        else {
            dc.applyRow(edge);
        }
        if (fill == -1)
            dc.clearFill();
        else {
            dc.setFillPattern(20, fill);
        }
    }

    void useLabelBorder(DrawContext dc, ChartValue value) {
        useBorder(dc, value.getFormatting().getBorder(), value.getAutoColor(), value.getAutoWeight());
    }

    void useMarkerBorder(DrawContext dc, Marker marker) {
        useBorder(dc, marker.getBorder(), marker.getAutoColor(), marker.getAutoWeight());
    }

    void useBorder(DrawContext dc, CellCursor border, int autoColor, int autoWeight) {
        // A flagged border uses the automatic weight and colour instead of its own settings.
        if (border.isFlagged()) {
            dc.applyCursor(autoWeight, autoColor);
        } else {
            dc.setCursor(border);
        }
    }

    @Override
    void applyFill(DrawContext dc, CellValue cell) {
        // An empty fill value applies style 1 instead of the value.
        if (cell.isEmpty()) {
            dc.applyRow(1);
        } else {
            super.applyFill(dc, cell);
        }
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setFormat(Format format) throws F1Exception {
        this.model.setFormat(format);
    }

    static void markerBounds(DrawContext dc, int centerX, int centerY, int maxSize, ItemBrush brush, BoundsSink bounds, int index) {
        short mark = brush.automatic ? ItemStyles.shapeFor(index) : brush.shape;
        if (mark == 0) {
            bounds.setBounds(centerX, centerY, 0, 0);
            return;
        }
        // maxSize -1 means no upper limit.
        int size = dc.toPixelsX(brush.getSize());
        if (maxSize != -1)
            size = Math.min(maxSize, size);
        switch (mark) {
            // Parity rules: shape 1 becomes odd then loses 2 (8 gives 7); shapes 2, 3, 8 and 10
            // round down to even (9 gives 8); the rest round up to odd (8 gives 9).
            case 1:
                size |= 1;
                size -= 2;
                break;

            case 2:
            case 3:
            case 8:
            case 10:
                size &= -2;
                break;

            default:
                size |= 1;
                break;
        }

        bounds.setBounds(centerX - size / 2, centerY - size / 2, size, size);
        // Shapes 6, 7 and 11 are thin bars 10 percent of the size tall: size 21 gives height 2,
        // centred on centerY.
        switch (mark) {
            case 6:
            case 7:
            case 11:
                int fence = size * 10 / 100;
                bounds.setBounds(centerX - size / 2, centerY - fence / 2, size, fence);
                break;
        }
    }

    /**
     * The polygon is filled with the fill, unless it is off, and outlined with the line. The
     * points are shifted back after drawing, so the caller's array ends unchanged, and the
     * context translation is undone as well.
     */
    static void drawShiftedPolygon(DrawContext dc, PointArray pts) {
        BoundsSink bounds = pts.getBounds();
        int x = bounds.x;
        int y = bounds.y;
        dc.translate(x, y);
        pts.translate(-x, -y);
        if (!dc.getValue().isEmpty())
            dc.fillPolygonShape(pts);
        dc.drawPolygon(pts);
        pts.translate(x, y);
        dc.translate(-x, -y);
    }

    /**
     * The box is filled with the fill, unless it is off, and outlined with the line. With
     * inclusive set, the box is drawn one pixel wider and taller.
     */
    static void drawBox(DrawContext dc, int left, int top, int w, int h, boolean inclusive) {
        dc.translate(left, top);
        if (!dc.getValue().isEmpty())
            dc.fillRect(0, 0, w, h);
        if (inclusive) {
            dc.drawRect(0, 0, w + 1, h + 1);
        } else {
            dc.drawRect(0, 0, w, h);
        }
        dc.translate(-left, -top);
    }

    int toPixelX(int twips) {
        // 1440 twips per inch: 720 twips at 96 dpi gives 48 pixels.
        return twips * this.resX / 1440;
    }

    int toPixelY(int twips) {
        return twips * this.resY / 1440;
    }

    static void buildArc(PointArray poly, BoundsSink bounds, double startAngle,
        double sweep, boolean filled) {
        // Half the width is used for both radii, so the points lie on a circle.
        int rx = bounds.halfWidth();
        int ry = rx;
        int cx = bounds.x + bounds.halfWidth();
        int cy = bounds.y + bounds.halfHeight();
        poly.count = 0;
        if (filled)
            poly.addPoint(cx, cy);
        // The step in degrees shrinks as the radius grows, kept between 3 and 12: radius 50 gives
        // 7, and radius 100 gives 3.
        int step = Math.max(3, Math.min(12, 12 - rx / 10));
        int i = 0;
        while (true) {
            // Capping at sweep makes the last point land exactly on the end angle; a sweep of zero
            // or less yields only the start point.
            double angle = startAngle + Math.min(i, sweep);
            int x = (int)(cx + rx * Math.cos(angle * Math.PI / 180.0D) + 0.5D);
            int y = (int)(cy + ry * Math.sin(angle * Math.PI / 180.0D) + 0.5D);
            poly.addPoint(x, y);
            if (i >= sweep)
                break;
            i += step;
        }
    }
}
