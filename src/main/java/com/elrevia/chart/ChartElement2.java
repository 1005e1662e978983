/*
 * Base class for rectangular chart parts: the element's own x, y, width and height come from
 * BoundsSink, and subclasses supply its style, text attributes and stored layout offset. Painting
 * draws a box with an optional drop shadow, then text inside margins taken from the line height.
 * Layout converts between pixel bounds and offsets stored in 1/4000ths of the chart area, clamping
 * to the chart each time. Methods that borrow a Point through obtainRect hand it back with
 * releaseRect before returning, so the owning painter's point pool stays balanced.
 */
package com.elrevia.chart;

import com.f1j.paint.PaintState;
import com.f1j.paint.DrawContext;
import com.f1j.paint.CellValue;
import com.f1j.paint.CellCursor;
import com.f1j.paint.Point;
import com.f1j.paint.BoundsSink;
import com.f1j.paint.TextAttributes;
import com.seldelor.util.F1Exception;
import com.seldelor.util.Format;
import com.seldelor.util.FormatBuffer;

abstract class ChartElement2 extends BoundsSink implements ChartElement
{
    /**
     * Owning painter; ChartPainter passes null here for itself, and paintBox checks for that
     * before using the insets.
     */
    public ChartPainter chart;
    
    ChartElement2( ChartPainter chart )
    {
        this.chart = chart;
    }

    abstract Axis getStyle();

    abstract PropertyModel getAttributes();

    abstract LayoutOffset getLayoutSpec();

    /**
     * Hook run by layoutElement after the spec has been refreshed from the current bounds; the
     * default does nothing.
     */
    void applyLayout( LayoutOffset spec )
    {
    }

    public abstract Format getFormat();

    public abstract Object getSource();
    
    public abstract String getLabel();
    
    public abstract short getKind();

    /**
     * Hook run by paintBox only when the context is recording; ChartPainter overrides it to add a
     * command.
     */
    void beginPaint( DrawContext dc )
    {
    }

    /**
     * Only drawable elements widen the union, so hidden parts do not enlarge the area being
     * collected.
     */
    void addPreferredSize( BoundsSink e )
    {
        if( isDrawable() )
            e.union( getPreferredSize() );
    }

    /**
     * When true, getPreferredSize pads the element by at least the plot margins, as a shadow does.
     */
    boolean hasFixedSize()
    {
        return false;
    }

    /**
     * Point hit test: on a match this element becomes the hit result and true tells the caller to
     * stop looking.
     */
    boolean setSelected( HitTest h )
    {
        if( contains( h.x, h.y ) )
        {
            h.setResult( this );
            return true;
        }
        return false;
    }

    public HitResult hitTest( HitQuery h )
    {
        return new ChartHitResult( this, h );
    }

    public void paint( PaintState state )
    {
        HitTest.paintFrame( state, this );
        HitTest.paintHandles( state, this );
        HitTest.applyText( state, this );
    }

    public void paint( DrawContext dc )
    {
        paintBounds( dc, this );
    }

    /**
     * The shadow strips are drawn first, with whatever fill the context already holds. Example:
     * box (10,20) 100x50 with rightInset 4 and bottomInset 6 gives a 4x50 strip at (110,26) and a
     * 100x6 strip at (14,70).
     */
    void paintBox( DrawContext dc, int x0, int y0, int w, int h )
    {
        Axis axisStyle = getStyle();
        // drop shadow along the right and bottom edges
        if( ( this.chart != null )
                && ( axisStyle.hasShadow() ) )
        {
            int notch = this.chart.rightInset;
            dc.fillRect( x0 + w, y0 + this.chart.bottomInset, notch, h );
            dc.fillRect( x0 + notch, y0 + h, w, this.chart.bottomInset );
        }
        // Border and fill are set only after the shadow, so they affect the box and not the shadow
        // strips.
        dc.setCursor( axisStyle.getBorder() );
        applyFill( dc, axisStyle.getFill() );
        ChartPainter.drawBox( dc, x0, y0, w, h, false );
        if( dc.isRecording() )
            beginPaint( dc );
    }

    void paintBounds( DrawContext dc, BoundsSink e )
    {
        paintBox( dc, e.x, e.y, e.width, e.height );
    }

    void paintWithSelection( DrawContext dc )
    {
        paint( dc );
        // The element is shrunk by the text insets so the text sits inside the frame, then
        // inflated by the same amounts; both steps must stay paired because they change this
        // element's own bounds.
        PropertyModel attrs = getAttributes();
        TextAttributes tas = attrs.getTextAttributes();
        this.chart.applyFont( dc, attrs );
        Point pt = this.chart.obtainRect();
        computeInsets( dc, tas, pt );
        inflate( -pt.x, -pt.y );
        dc.drawText( attrs.formatText( this.chart.getFormatBuffer() ), this, tas );
        inflate( pt.x, pt.y );
        this.chart.releaseRect();
    }

    public void fillRange( int[] ii )
    {
    }

    private void computeInsets( DrawContext dc, TextAttributes ta, Point pt )
    {
        int lineHeight = dc.getLineHeight();
        // Example with lineHeight 20: orientations 0 and 1 give 4 horizontally and 6 vertically, 2
        // and 3 give 6 and 4, any other gives 6 and 6; integer division truncates, so 13 gives 2
        // and 3.
        switch( ta.getOrientation() )
        {
        case 0:
        case 1:
            pt.x = ( 20 * lineHeight / 100 );
            pt.y = ( 30 * lineHeight / 100 );
            break;
        case 2:
        case 3:
            pt.x = ( 30 * lineHeight / 100 );
            pt.y = ( 20 * lineHeight / 100 );
            break;
        default:
            pt.x = ( pt.y = 30 * lineHeight / 100 );
        }
    }

    BoundsSink getPreferredSize()
    {
        // The result is the painter's shared scratch rect, so the next call from any element
        // overwrites it.
        BoundsSink insets = this.chart.getTempRect();
        insets.copyFrom( this );
        int w = 0;
        int h = 0;
        Axis axis = getStyle();
        CellCursor spec = axis.getBorder();
        if( !spec.isModeNone() )
        {
            // The border's col value is used as a width in twips; for example, 20 twips at 96 dpi
            // gives 20*96/1440 = 1 pixel.
            int twips = spec.getCol();
            w = Math.max( this.chart.toPixelX( twips ), w );
            h = Math.max( this.chart.toPixelY( twips ), h );
        }
        if( ( hasFixedSize() ) || ( axis.hasShadow() ) )
        {
            w = Math.max( w, this.chart.plotX );
            h = Math.max( h, this.chart.plotY );
        }
        insets.inflate( w, h );
        return insets;
    }

    /**
     * Return the box a hit test of the part looks in: its preferred size.
     */
    BoundsSink getHitBounds()
    {
        return getPreferredSize();
    }

    void layoutElement()
    {
        // Bounds are pulled inside the chart first, so the stored offset always describes a
        // position within the chart.
        this.chart.clampToBounds( this );
        LayoutOffset spec = getLayoutSpec();
        toChartUnits( this, spec );
        applyLayout( spec );
    }

    // Layout positions are stored in 1/4000ths of the chart area.
    void toChartUnits( BoundsSink out, BoundsSink relBox )
    {
        Point pt = this.chart.obtainRect();
        this.chart.measureInto( pt );
        int chartWidth = pt.x;
        int chartHeight = pt.y;
        this.chart.releaseRect();
        // Adding half the divisor rounds to the nearest unit. Example: chart width 400, plotX 10,
        // x 110 gives (100*4000+200)/400 = 1000. The measured chart size must be non-zero.
        relBox.x = ( ( ( out.x - this.chart.plotX ) * 4000 + chartWidth / 2 ) / chartWidth );
        relBox.y = ( ( ( out.y - this.chart.plotY ) * 4000 + chartHeight / 2 ) / chartHeight );
        relBox.width = ( ( out.width * 4000 + chartWidth / 2 ) / chartWidth );
        relBox.height = ( ( out.height * 4000 + chartHeight / 2 ) / chartHeight );
    }

    boolean allowsResize()
    {
        return true;
    }

    public boolean hasChildren()
    {
        return isDrawable();
    }

    public abstract boolean isPlaceholder();

    boolean isDrawable()
    {
        return true;
    }

    void updateBounds()
    {
        BoundsSink box = getLayoutSpec();
        Point pt = this.chart.obtainRect();
        this.chart.measureInto( pt );
        int chartWidth = pt.x;
        int chartHeight = pt.y;
        this.chart.releaseRect();
        // Inverse of toChartUnits: offset 1000 with width 400 gives 10 + (400000+2000)/4000 = 110.
        // The size is read from the spec only for elements that do not allow resizing; otherwise
        // the current size stays.
        this.x = ( this.chart.plotX + ( box.x * chartWidth + 2000 ) / 4000 );
        this.y = ( this.chart.plotY + ( box.y * chartHeight + 2000 ) / 4000 );
        if( !allowsResize() )
        {
            this.width = ( ( box.width * chartWidth + 2000 ) / 4000 );
            this.height = ( ( box.height * chartHeight + 2000 ) / 4000 );
        }
        this.chart.clampToBounds( this );
    }

    void setHovered( boolean enable )
    {
        getLayoutSpec().setHovered( enable );
    }

    void setResized( boolean enable )
    {
        getLayoutSpec().setResized( enable );
    }

    void applyFill( DrawContext dc, CellValue fill )
    {
        dc.setValue( fill );
    }

    public abstract void setFormat( Format format ) throws F1Exception;

    void paintScaled( DrawContext dc, int widthPct, int heightPct )
    {
        PropertyModel attrs = getAttributes();
        TextAttributes tas = attrs.getTextAttributes();
        // Rotation is cleared so the measured text fits an unrotated box.
        if( tas.hasRotation() )
            tas.setRotation( 0 );
        Point pt = this.chart.obtainRect();
        this.chart.measureInto( pt );
        // Example: a 400-pixel-wide chart area with widthPct 50 allows at most 200 pixels.
        int maxWidth = ( pt.x * widthPct / 100 );
        int maxHeight = ( pt.y * heightPct / 100 );
        this.chart.releaseRect();
        boolean center;
        int opts;
        // Orientation 0 centres and wraps with option 32768, 1 to 3 centre with 8192, and any
        // other value neither centres nor wraps.
        switch( tas.getOrientation() )
        {
        default:
            center = false;
            opts = 8192;
            break;
        case 0:
            center = true;
            opts = 32768;
            break;
        case 1:
        case 2:
        case 3:
            center = true;
            opts = 8192;
        }
        tas.setWordWrap( center );
        tas.setHorizontalCenter( center );
        tas.setVerticalCenter( center );
        FormatBuffer buffer = attrs.formatText( this.chart.getFormatBuffer() );
        // formatText measures into this element starting from the maximum size, so an oversized
        // result shows up as width or height above the limit.
        this.width = maxWidth;
        this.height = maxHeight;
        dc.setFont( attrs.getFont() );
        dc.formatText( buffer, this, tas, opts );
        if( ( this.width > maxWidth )
                || ( this.height > maxHeight ) )
        {
            this.width = Math.min( this.width, maxWidth );
            this.height = Math.min( this.height, maxHeight );
            // Centred text that did not fit is formatted again into the clamped box with a
            // different option.
            if( center )
                dc.formatText( buffer, this, tas,
                        67108864 );
        }
        pt = this.chart.obtainRect();
        computeInsets( dc, tas, pt );
        // Grows by the text insets, the reverse of the shrink in paintWithSelection, so the box
        // leaves a margin around the text.
        inflate( pt.x, pt.y );
        this.chart.releaseRect();
    }
}
