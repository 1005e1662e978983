package com.f1j.paint;

/**
    A descriptor for the styling of an arrow head, containing
    a type for a special shape, and sizes. It is also possible
    to cause the arrow to be drawn at the beginning or the end
    of a line.
 */
public class ArrowHead {
    /**
     * headType runs from 0 to 5 and length and width from 0 to 2. The setters silently ignore
     * values out of range, so these stay valid indexes into the sizes table.
     */
    private short headType, length, width;
    private boolean atStart;
    /**
     * A pool of five points is reused by every buildPoints call. The returned array is overwritten
     * by the next build.
     */
    private Point[] points;
    /**
     * Scratch copies used to save and restore the context's cursor and value around drawing.
     */
    private CellCursor cursor;
    private CellValue value;
    private int pointCount;

    /**
        Create an arrow head at the end of lines.
     */
    public ArrowHead() {
        headType = 0;
        length = 0;
        width = 0;
        atStart = false;
        cursor = new CellCursor();
        value = new CellValue();
    }

    /**
        Create an arrow head at the start or the end of lines.
     */
    public ArrowHead(boolean isStart) {
        this();
        atStart = isStart;
    }

    /**
        Copy settings from another instance.  Does not copy
        the position.
     */
    public void copyFrom(ArrowHead src) {
        // atStart is kept, so the copy still draws at its own end of the line.
        headType = src.headType;
        length = src.length;
        width = src.width;
    }

    /**
        Draw the arrowhead on an interface, using the context.
     */
    public void draw(DrawContext context, int x1, int y1, int x2, int y2) {
        if (headType != 0) {
            Point[] p = buildPoints(context, x1, y1, x2, y2);
            switch (headType) {
                case 1: {
                    // The cursor is saved before applyCursor changes the context and restored
                    // afterwards. Type 1 is an open stroke from wing to tip to wing.
                    cursor.copyFrom(context.getCursor());
                    context.applyCursor(cursor.getCol(), cursor.getRow());
                    context.moveTo(p[1]);
                    context.lineTo(p[0]);
                    context.lineTo(p[2]);
                    context.setCursor(cursor);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // Value and cursor must be saved before resetStyle and both restored
                    // afterwards. pointCount is 4 for type 2 and 5 for types 3 and 4.
                    value.copyFrom(context.getValue());
                    cursor.copyFrom(context.getCursor());
                    context.resetStyle();
                    context.applyRow(cursor.getRow());
                    context.drawPolygon(p, pointCount, false);
                    context.setCursor(cursor);
                    context.setValue(value);
                    break;
                }
                case 5: {
                    value.copyFrom(context.getValue());
                    cursor.copyFrom(context.getCursor());
                    context.resetStyle();
                    context.applyRow(cursor.getRow());
                    // Corners 0 and 2 are opposite, giving the rectangle's origin and size.
                    context.drawRect(p[0].x, p[0].y, p[2].x - p[0].x, p[2].y - p[0].y);
                    context.setCursor(cursor);
                    context.setValue(value);
                    break;
                }
            } // switch
        }
    }

    /**
        Compute useful graphical extents.
     */
    public void computeBounds(DrawContext context, int x1, int y1, int x2, int y2, Insets2 b) {
        int a, A, c, C;

        if (headType == 0) {
            b.set(0, 0, 0, 0);
        } else {
            if (x1 <= x2) {
                a = x1;
                A = x2;
            } else {
                a = x2;
                A = x1;
            }

            if (y1 <= y2) {
                c = y1;
                C = y2;
            } else {
                c = y2;
                C = y1;
            }
            // b starts as the line's own box. The result is how far the head reaches beyond that
            // box on each side, plus dx or dy. For example, a line from x 10 to 100 with a head
            // point at x 4 and dx 2 gives left = 10 - 4 + 2 = 8.
            b.set(a, c, A, C);

            Point[] p = buildPoints(context, x1, y1, x2, y2);
            for (int k = 0; k < pointCount; k++) {
                if (p[k].x < a) {
                    a = p[k].x;
                } else if (p[k].x > A) {
                    A = p[k].x;
                }
                if (p[k].y < c) {
                    c = p[k].y;
                } else if (p[k].y > C) {
                    C = p[k].y;
                }
            }

            int zoom = context.getCursor().getCol();
            int dx = context.toPixelsX(zoom);
            int dy = context.toPixelsY(zoom);

            b.left -= a;
            b.left += dx;

            b.top -= c;
            b.top += dy;

            b.right = A - b.right + dx;

            b.bottom = C - b.bottom + dy;
        }
    }

    /**
        Get width of arrowhead.
     */
    public short getWidth() {
        return width;
    }

    /**
        Build the points, appropriate to the arrow head type,
        for vectors and shapes
     */
    private Point[] buildPoints(DrawContext context, int xEnd1, int yEnd1, int xEnd2, int yEnd2) {
        int xBase, yBase;

        if (points == null) {
            points = new Point[5];
            for (int j = 0; j < 5; j++) {
                points[j] = new Point();
            }
        }
        pointCount = 4;
        if (atStart) {
            xBase = xEnd1;
            yBase = yEnd1;
        } else {
            xBase = xEnd2;
            yBase = yEnd2;
        }

        Point[] p = points;

        // These are head sizes for indexes 0, 1 and 2, before conversion to pixels.
        int[] sizes = new int[] {90, 150, 210};

        int widthPoints = width < sizes.length ? sizes[width] : 0;
        int lengthPoints = length < sizes.length ? sizes[length] : 0;

        int zoom = context.getCursor().getCol();
        widthPoints = context.toPixelsX(widthPoints);
        // Only zooms above 20 scale the size. For example, 12 pixels at zoom 30 becomes 12 * 30 /
        // 20 = 18. At a zoom of 20 or less the size is unchanged.
        if (zoom > 20) {
            widthPoints = (widthPoints * zoom) / 20;
        }
        lengthPoints = context.toPixelsY(lengthPoints);
        if (zoom > 20) {
            lengthPoints = (lengthPoints * zoom) / 20;
        }

        switch (headType) {
            case 0: {
                break;
            }
            case 2:
            case 3:
            case 1: {
                // p[0] and p[3] are the tip. The wings start in a local frame at (w/2, l/2) and
                // (w/2, l/2 - l). For an odd length these are uneven: l = 5 gives y 2 and -3.
                p[3].x = xBase;
                p[0].x = xBase;
                p[3].y = yBase;
                p[0].y = yBase;
                p[2].x = widthPoints / 2;
                p[1].x = p[2].x;
                p[1].y = lengthPoints / 2;
                p[2].y = p[1].y - lengthPoints;

                // The angle points from end 2 toward end 1. A head at the start subtracts the
                // offset and one at the end adds it, so the wings always lie back along the line.
                double a = Math.atan2(yEnd1 - yEnd2, xEnd1 - xEnd2); //rad
                double cosA = Math.cos(a);
                double sinA = Math.sin(a);

                for (int k = 1; k <= 2; k++) {
                    double tempX = p[k].x * cosA - p[k].y * sinA;
                    // This rounds half away from zero before the int cast truncates. For example,
                    // -2.6 becomes -3.1, then -3.
                    tempX += tempX < 0.0 ? -0.5 : 0.5;
                    double tempY = p[k].x * sinA + p[k].y * cosA;
                    tempY += tempY < 0.0 ? -0.5 : 0.5;
                    if (atStart) {
                        p[k].x = (int)(xEnd1 - tempX);
                        p[k].y = (int)(yEnd1 - tempY);
                    } else {
                        p[k].x = (int)(xEnd2 + tempX);
                        p[k].y = (int)(yEnd2 + tempY);
                    }
                }

                if (headType == 3) {
                    // insert a point halfway between the base and the middle of the two wing points
                    pointCount = 5;
                    // Type 3 orders the points tip, wing, notch, wing, tip. The notch sits halfway
                    // between the tip and the midpoint of the wings.
                    p[4].copyFrom(p[3]);
                    p[3].copyFrom(p[2]);
                    double middleX = p[1].x + 0.5 * (p[3].x - p[1].x);
                    double middleY = p[1].y + 0.5 * (p[3].y - p[1].y);
                    p[2].x = (int)(middleX + 0.5 * (p[0].x - middleX) + 0.5);
                    p[2].y = (int)(middleY + 0.5 * (p[0].y - middleY) + 0.5);
                }
                break;
            }
            case 4: {
                // This is a diamond centred on the end point, closed by repeating p[0] as p[4].
                pointCount = 5;
                p[0].x = xBase - widthPoints / 2;
                p[2].y = p[0].y = yBase;
                p[3].x = p[1].x = xBase;
                p[1].y = yBase - lengthPoints / 2;
                p[2].x = p[0].x + widthPoints;
                p[3].y = p[1].y + lengthPoints;
                p[4].copyFrom(p[0]);
                break;
            }
            case 5: {
                // This is a rectangle centred on the end point. pointCount stays 4.
                p[0].x = p[3].x = xBase - widthPoints / 2;
                p[0].y = p[1].y = yBase - lengthPoints / 2;
                p[1].x = p[2].x = p[0].x + widthPoints;
                p[2].y = p[3].y = p[0].y + lengthPoints;
            }
        } // switch

        return p;
    }

    /**
        Returns the type of head for this descriptor.
    */
    public short getHeadType() {
        return headType;
    }

    /**
        Returns the length of the arrow head.
    */
    public short getLength() {
        return length;
    }

    /**
        Change the width of the arrowhead.
    */
    public void setWidth(short i) {
        if (i >= 0 && i <= 2) {
            width = i;
        }
    }

    /**
        Change whether the arrowhead is at the start of the line.
    */
    public void setAtStart(boolean yes) {
        atStart = yes;
    }

    /**
        Change the type of head for this descriptor.
    */
    public void setHeadType(short i) {
        if (i >= 0 && i <= 5) {
            headType = i;
        }
    }

    /**
        Change the length of the arrow head.
    */
    public void setLength(short i) {
        if (i >= 0 && i <= 2) {
            length = i;
        }
    }
}
