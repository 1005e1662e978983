package com.f1j.paint;

import com.seldelor.util.Group;
import com.seldelor.util.TextBuffer;
import com.f1j.ui.ImageSink;

/**
    The drawing state shared by every platform: the line and fill styles, the
    text colour, the zoom and resolution, and a current point. A platform
    subclass implements the primitives.
*/
public abstract class DrawContext {
    /**
        The next free context in the pool of a factory.
    */
    public DrawContext nextPooled;

    /**
        When true, release() disposes the platform's graphics.
    */
    protected boolean ownsGraphics;

    /**
        The palette index of the text colour.
    */
    protected int colorIndex;

    /**
        The line record: mode (255 = no line), row = colour, column = weight.
    */
    protected CellCursor lineStyle = new CellCursor();

    /**
        The fill record: kind (1 = solid), row = colour.
    */
    protected CellValue fillStyle = new CellValue();

    private com.f1j.mvc.Adapter viewAdapter;
    private Group group;
    private boolean printing;
    private boolean logicalFonts;
    private int resolutionX = 96, resolutionY = 96;
    private int zoom = 100;
    private int scale = 100;
    private int mode;
    private ImageMap imageMap;
    private int currentX, currentY;
    private PointArray polygon = new PointArray();
    /**
        The image map nodes of the pushed commands: the node of each command
        with an outline, else the one it sits in.
    */
    private java.util.Vector mapStack = new java.util.Vector();
    private java.util.Vector savedStates = new java.util.Vector();
    private boolean legendVisible;

    /**
        Attaches the context to a component and its graphics. The zoom and
        scale go back to 100 and the styles to their defaults.
        @param owned true when the context owns the graphics and disposes
                     it on release
    */
    public void attach(Object component, Object gfx, com.f1j.mvc.Adapter adapter,
            boolean owned, Group group) {
        viewAdapter = adapter;
        this.group = group;
        ownsGraphics = owned;
        zoom = 100;
        scale = 100;
        resetStyle();
    }

    /**
        Drops the adapter, group and image map, and resets the styles.
    */
    public void release() {
        viewAdapter = null;
        group = null;
        imageMap = null;
        resetStyle();
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    public boolean isPrinting() {
        return printing;
    }

    /**
        Sets the device resolution in dots per inch.
    */
    public void setResolution(int xDpi, int yDpi) {
        resolutionX = xDpi;
        resolutionY = yDpi;
    }

    public void setLogicalFonts(boolean logicalFonts) {
        this.logicalFonts = logicalFonts;
    }

    public int getZoom() {
        return zoom;
    }

    /**
        Sets the zoom in percent.
    */
    public void setZoom(int pct) {
        zoom = pct;
    }

    /**
        Sets the scale of text in percent.
    */
    public void setScale(int pct) {
        scale = pct;
    }

    /**
        Stores the drawing mode code.
    */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
        Fills with the default background of a sheet, colour index 1 (white).
    */
    public void setDefaultBackground() {
        fillStyle.update(1, 1, 0, true);
    }

    /**
        Installs the image map that collects areas while drawing, or clears
        it with null.
    */
    public void setImageMap(ImageMap map) {
        imageMap = map;
        mapStack.clear();
    }

    /**
        Converts twips to device pixels across, at the resolution and zoom.
    */
    public int toPixelsX(int twips) {
        return (int) (((long) twips * resolutionX * zoom + 72000) / 144000);
    }

    /**
        Converts twips to device pixels down, at the resolution and zoom.
    */
    public int toPixelsY(int twips) {
        return (int) (((long) twips * resolutionY * zoom + 72000) / 144000);
    }

    /**
        Returns the live line record.
    */
    public CellCursor getCursor() {
        return lineStyle;
    }

    /**
        Copies a line record into the current one.
    */
    public void setCursor(CellCursor cursor) {
        lineStyle.copyFrom(cursor);
    }

    /**
        Returns the live fill record.
    */
    public CellValue getValue() {
        return fillStyle;
    }

    /**
        Copies a fill record into the current one.
    */
    public void setValue(CellValue value) {
        fillStyle.copyFrom(value);
    }

    /**
        Sets a solid line of a weight and colour.
    */
    public void applyCursor(int weight, int colour) {
        lineStyle.update(1, colour, weight, false);
    }

    /**
        Sets a solid fill of a colour.
    */
    public void applyRow(int colour) {
        fillStyle.update(1, colour, 0, false);
    }

    /**
        Puts the line and fill back to their defaults: a black hairline and a
        white fill.
    */
    public void resetStyle() {
        lineStyle.update(1, 0, 0, true);
        fillStyle.update(1, 1, 0, true);
    }

    /**
        Sets the current point.
    */
    public void moveTo(Point p) {
        currentX = p.x;
        currentY = p.y;
    }

    /**
        Draws a line from the current point to p, which becomes the current
        point.
    */
    public void lineTo(Point p) {
        drawLine(currentX, currentY, p.x, p.y);
        moveTo(p);
    }

    /**
        Draws a polygon of the first n points: filled with the fill colour
        unless outlineOnly, then outlined with the line.
    */
    public void drawPolygon(Point[] pts, int n, boolean outlineOnly) {
        polygon.count = 0;
        for (int i = 0; i < n; i++) {
            polygon.addPoint(pts[i].x, pts[i].y);
        }
        if (!outlineOnly) {
            fillPolygonShape(polygon);
        }
        drawPolygon(polygon);
    }

    /**
        Sets the font at the current zoom and resolution.
    */
    public void setFont(FontSpec font) {
        setFont(font, zoom, resolutionY);
    }

    /**
        Sets the palette index of the text colour.
    */
    public void setTextColor(int colour) {
        colorIndex = colour;
    }

    /**
        Draws a text inside a box in the text colour and current font: line by
        line from the top, broken at spaces and line breaks to fit the box's
        width, clipped to the box. The layout flags are not read here.
    */
    public void drawText(TextBuffer text, BoundsSink box, int flags) {
        pushClip();
        clipRect(box.x, box.y, box.width, box.height);
        int baseline = box.y + getAscent();
        int pos = 0;
        while (pos < text.length && baseline - getAscent() < box.y + box.height) {
            // the longest run from pos that fits, ending before a space or line break
            int end = pos;
            int fit = -1;
            while (end < text.length && text.chars[end] != '\n') {
                end++;
                if ((end == text.length || text.chars[end] == ' ' || text.chars[end] == '\n')
                        && charsWidth(text.chars, pos, end - pos) <= box.width) {
                    fit = end;
                }
            }
            if (fit < 0) {
                fit = end;
            }
            drawChars(text.chars, pos, fit - pos, box.x, baseline);
            pos = fit;
            while (pos < text.length && text.chars[pos] == ' ') {
                pos++;
            }
            if (pos < text.length && text.chars[pos] == '\n') {
                pos++;
            }
            baseline += getLineHeight();
        }
        popClip();
    }

    /**
        Returns the factory of the commands a recording context collects.
    */
    public DrawContext getCommandFactory() {
        return this;
    }

    /**
        Makes a command of a kind (100 chart, 101 plot, 102 legend, 103
        legend entry, 104 title, 105 series, 106 point).
    */
    public DrawCommand create(short kind) {
        return new DrawCommand(kind);
    }

    /**
        Returns true while an image map collects what is drawn.
    */
    public boolean isRecording() {
        return imageMap != null;
    }

    /**
        Adds a command to the current one (or to the top level) while
        recording: one with an outline becomes an area of the image map.
    */
    public void addCommand(DrawCommand command) {
        if (!isRecording()) {
            return;
        }
        lastNode = currentMap();
        if (command.points != null || command.area != null) {
            PointArray outline = command.points;
            if (outline == null) {
                outline = command.area.getPoints();
            }
            ImageMap node = new ImageMap(command.kind,
                command.name != null ? command.name : String.valueOf(command.index), outline);
            lastNode.addChild(node);
            lastNode = node;
        }
    }

    /**
        The image map node that the last command added went into.
    */
    private ImageMap lastNode;

    /**
        Returns the image map node that the commands added now go into.
    */
    private ImageMap currentMap() {
        return mapStack.isEmpty() ? imageMap : (ImageMap) mapStack.lastElement();
    }

    /**
        Adds a command and makes it the current one, until pop.
    */
    public void push(DrawCommand command) {
        addCommand(command);
        if (isRecording()) {
            mapStack.addElement(lastNode);
        }
    }

    public void pop() {
        if (!mapStack.isEmpty()) {
            mapStack.removeElementAt(mapStack.size() - 1);
        }
    }

    /**
        Saves the clip, the line and fill styles and the text colour, until
        restoreState.
    */
    public void saveState() {
        pushClip();
        CellCursor line = new CellCursor();
        line.copyFrom(lineStyle);
        CellValue fill = new CellValue();
        fill.copyFrom(fillStyle);
        savedStates.addElement(new Object[] {line, fill, Integer.valueOf(colorIndex)});
    }

    public void restoreState() {
        Object[] state = (Object[]) savedStates.lastElement();
        savedStates.removeElementAt(savedStates.size() - 1);
        lineStyle.copyFrom((CellCursor) state[0]);
        fillStyle.copyFrom((CellValue) state[1]);
        colorIndex = ((Integer) state[2]).intValue();
        popClip();
    }

    /**
        Intersects the clip with a box.
    */
    public void clip(BoundsSink box) {
        clipRect(box.x, box.y, box.width, box.height);
    }

    public int getResolutionX() {
        return resolutionX;
    }

    public int getResolutionY() {
        return resolutionY;
    }

    /**
        Converts device pixels across to twips, at the resolution and zoom.
    */
    public int pixelsToTwipsX(int pixels) {
        return (pixels * 144000 + resolutionX * zoom / 2) / (resolutionX * zoom);
    }

    /**
        Converts device pixels down to twips, at the resolution and zoom.
    */
    public int pixelsToTwipsY(int pixels) {
        return (pixels * 144000 + resolutionY * zoom / 2) / (resolutionY * zoom);
    }

    /**
        Sets a fill of a pattern in a colour.
    */
    public void setFillPattern(int pattern, int colour) {
        fillStyle.update(pattern, colour, 0, false);
    }

    /**
        Turns the fill off (pattern 0).
    */
    public void clearFill() {
        fillStyle.update(0, 0, 0, false);
    }

    /**
        Turns the line off (mode 255).
    */
    public void clearLine() {
        lineStyle.update(255, 0, 0, false);
    }

    /**
        Fills a box with the fill unless it is off, then outlines it with the
        line.
    */
    public void outlineRect(BoundsSink box) {
        if (!fillStyle.isEmpty()) {
            fillRect(box.x, box.y, box.width, box.height);
        }
        drawRect(box.x, box.y, box.width, box.height);
    }

    /**
        Draws the outline of a polygon, closed, without filling it.
    */
    public void drawOutline(PointArray polygon) {
        if (polygon.count > 0) {
            drawPolyline(polygon.x, polygon.y, polygon.count);
            drawLine(polygon.x[polygon.count - 1], polygon.y[polygon.count - 1], polygon.x[0], polygon.y[0]);
        }
    }

    /**
        Draws a slot, a line from (left, top) to (right, bottom), with the
        line; a slot of no length draws nothing.
    */
    public void fillSlot(Rect slot) {
        if (slot.left != slot.right || slot.top != slot.bottom) {
            drawLine(slot.left, slot.top, slot.right, slot.bottom);
        }
    }

    /**
        Says whether the legend of the item drawn is shown, for what records
        the drawing.
    */
    public void setLegendVisible(boolean visible) {
        legendVisible = visible;
    }

    /**
        Lays out a text in a box in the current font and sets the box's size
        to the text's: the lines break at line breaks and, with word wrap, at
        spaces to fit the box's width. With flag 67108864 the box keeps its
        size and the text is fitted into it.
    */
    public void formatText(TextBuffer text, BoundsSink box, TextAttributes attrs, int flags) {
        int maxWidth = attrs.wordWrap && box.width > 0 ? box.width : Integer.MAX_VALUE;
        int lines = 0;
        int widest = 0;
        for (int pos = 0; pos < text.length || lines == 0; lines++) {
            int end = lineEnd(text, pos, maxWidth);
            widest = Math.max(widest, charsWidth(text.chars, pos, end - pos));
            pos = nextLine(text, end);
        }
        if ((flags & 67108864) == 0) {
            box.width = widest;
            box.height = lines * getLineHeight();
        }
    }

    /**
        Draws a text in a box as formatText lays it out, aligned in the box as
        the attributes say and clipped to it.
    */
    public void drawText(TextBuffer text, BoundsSink box, TextAttributes attrs) {
        int maxWidth = attrs.wordWrap ? box.width : Integer.MAX_VALUE;
        int lines = 0;
        for (int pos = 0; pos < text.length || lines == 0; lines++) {
            pos = nextLine(text, lineEnd(text, pos, maxWidth));
        }
        int baseline = box.y + getAscent();
        if (attrs.verticalAlignment > 0) {
            baseline += (box.height - lines * getLineHeight()) * attrs.verticalAlignment / 2;
        }
        pushClip();
        clipRect(box.x, box.y, box.width, box.height);
        for (int pos = 0, line = 0; line < lines; line++) {
            int end = lineEnd(text, pos, maxWidth);
            int x = box.x;
            if (attrs.horizontalAlignment > 1) {
                x += (box.width - charsWidth(text.chars, pos, end - pos)) * (attrs.horizontalAlignment - 1) / 2;
            }
            drawChars(text.chars, pos, end - pos, x, baseline);
            pos = nextLine(text, end);
            baseline += getLineHeight();
        }
        popClip();
    }

    // the end of the line that starts at pos: the longest run that fits
    // maxWidth and ends before a space or line break, else the first word
    private int lineEnd(TextBuffer text, int pos, int maxWidth) {
        int end = pos;
        int fit = -1;
        while (end < text.length && text.chars[end] != '\n') {
            end++;
            if ((end == text.length || text.chars[end] == ' ' || text.chars[end] == '\n')
                    && (fit < 0 || charsWidth(text.chars, pos, end - pos) <= maxWidth)) {
                fit = end;
            }
        }
        return fit < 0 ? end : fit;
    }

    // the start of the line after the one that ends at end
    private int nextLine(TextBuffer text, int end) {
        while (end < text.length && text.chars[end] == ' ') {
            end++;
        }
        return end < text.length && text.chars[end] == '\n' ? end + 1 : end;
    }

    /**
        Inverts the pixels of a rectangle: drawn twice, it leaves them as they
        were.
    */
    public void invertRect(int x, int y, int w, int h) {
        setXorMode();
        fillRect(x, y, w, h);
        setPaintMode();
    }

    public abstract void copyArea(int x, int y, int w, int h, int dx, int dy);
    public abstract void drawImage(ImageSink im, int x, int y, int w, int h, Object obs);
    public abstract void drawChars(char text[], int off, int len, int x, int y);
    public abstract void drawRotatedChars(char text[], int off, int len, int x, int y, double thetaRadians);
    public abstract void fillArc(int x, int y, int w, int h, int start, int sweep);
    public abstract void fillOval(int x, int y, int w, int h);
    public abstract void fillPolygonShape(PointArray polygon);
    public abstract void fillPolygon(int[] xs, int[] ys, int nPts);
    public abstract void fillRect(int x, int y, int w, int h);
    public abstract void drawArc(int x, int y, int w, int h, int start, int sweep);
    public abstract void drawOval(int x, int y, int w, int h);
    public abstract void drawPolygon(PointArray polygon);
    public abstract void drawPolyline(int[] xs, int[] ys, int nPts);
    public abstract void drawRect(int x, int y, int w, int h);
    public abstract BoundsSink currentClip();
    public abstract Object getNativeContext();
    public abstract int getAscent();
    public abstract int getDescent();
    public abstract int getLineHeight();
    public abstract int charWidth(char c);
    public abstract int stringWidth(String s);
    public abstract int charsWidth(char[] charArray, int start, int len);
    public abstract void drawLine(int x0, int y0, int x1, int y1);
    public abstract void popClip();
    public abstract void pushClip();
    public abstract void clipRect(int x, int y, int w, int h);
    public abstract void setColorIndex(int colorIndex);
    public abstract void setFont(FontSpec font, int zoom, int resolution);
    public abstract void setPaintMode();
    public abstract void setXorMode();
    public abstract void translate(int x, int y);
    protected abstract void applyFillColor();
    protected abstract void applyLineColor();
}
