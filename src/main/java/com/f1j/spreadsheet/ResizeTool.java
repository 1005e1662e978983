/*
 * Resizes rows by dragging the boundary between row headers, and auto-fits them on a double click.
 * hitTest finds a boundary within four pixels of the pointer and stores its pixel position, the
 * row's starting size and its index. begin, drag and end then track the pointer with an inverted
 * line; end converts the final size to twips and applies it through the sheet updater. Index -1
 * stands for the header's own edge, which changes the default size instead of one row.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;
import com.f1j.paint.DrawContext;
import com.seldelor.util.F1Exception;

/**
 *  Responsible for dragging header borders to resize them.
 *  The default action initiates the tool.
 *  A double click auto-fits the hit location.
 */
class ResizeTool extends Tool
{
    /**
     * Current pixel position of the drag line; starts at the hit boundary.
     */
    int position;
    /**
     * Boundary position at the press, so position minus basePosition is the drag distance.
     */
    int basePosition;
    /**
     * Row size in pixels at the press; zero when a hidden row is being revealed.
     */
    int offset;
    /**
     * Row index hit, or -1 for the header edge.
     */
    int hitIndex;

    /**
     *  Construct a new ResizeTool with a given target.
     *
     *  @param target the target for this state.
     */
    ResizeTool(ViewContext target)
    {
        super(target, (short)10, false);
    }

    /**
     *  Auto-fit the selected rows or the hit location.
     */
    public boolean doubleClick()
    {
        View view = (View)getView();

        try
        {
            // When the hit row lies inside a selected whole-row range, every whole-row range in
            // the selection is auto-fitted; otherwise only the hit row.
            if(isHitClear() == false)
            {
                RangeList range = view.getSelection();
                int count = range.getCount();

                for(int i = 0; i < count; ++i)
                {
                    if(range.getRange(i).isWholeRows())
                    {
                        view.autoFit(range.getRange(i).firstRow, 0, range.getRange(i).lastRow, 32767, true, false);
                    }
                }

                return(true);
            }

            if(hitIndex >= 0)
            {
                view.autoFit(hitIndex, 0, hitIndex, 32767, true, false);
            }
        }
        catch(F1Exception ex)
        {
            getView().showError(ex);
        }

        return(true);
    }

    /**
     *  Draw the initial drag line.
     */
    public boolean begin()
    {
        drawDragLine();

        return(true);
    }

    /**
     *  Check to see if the click was on the border of a header.
     *
     *  @return true if the drag was started on a header border
     *          false otherwise
     */
    public boolean hitTest()
    {
        View view = (View)getView();
        PaneLayout dc = view.getPane(63);
        Selection cr = view.getSelection();
        ViewContext ctx = (ViewContext)super.context;
        HeaderMetrics metrics;
        boolean result = false;

        int xOffset = getX();
        int yOffset = getY();

        metrics = dc.cols;

        // Only presses made while not editing, with x inside the column metrics' header span, are
        // tested against row boundaries.
        if(!ctx.isEditing()
           && (xOffset >= metrics.headerStart && xOffset < metrics.headerEnd))
        {
            metrics = dc.rows;

            // Pass -1 tests the header's own bottom edge, then each row's end edge in turn; the
            // first boundary within four pixels wins.
            for(int i = -1; i < metrics.entryCount; ++i)
            {
                if(i == -1)
                {
                    basePosition = position = metrics.headerEnd;
                    hitIndex = -1;
                    offset = metrics.headerEnd - metrics.headerStart;
                }
                else
                {
                    hitIndex = metrics.entries[i].index;
                    basePosition = position = metrics.entries[i].end;
                    offset = metrics.entries[i].getSize();
                }

                int drag = yOffset-position;

                // Example: a row ending at 200 with size 20 and y 203 gives drag 3, a hit. Below a
                // boundary, the following hidden rows are taken instead, each with size zero, so
                // dragging reveals the last of them rather than growing the visible row.
                if(drag >= -4 && drag <= 4)
                {
                    // we got a hit
                    while(drag > 0 && hitIndex < metrics.getLastIndex()
                          && hitIndex >= metrics.minIndex
                          && metrics.isHidden(hitIndex+1))
                    {
                        ++hitIndex;
                        offset = 0;         // size measured from zero
                    }

                    result = true;

                    break;
                }

            }
        }

        return(result);
    }

    public void drawDragLine()
    {
        // Draws only when invert-on-drag is set; inverting the same one-pixel line twice restores
        // the screen, which is how drag and end erase it.
        if(getView().getSettings().isInvertOnDrag())
        {
            DrawContext dc = getView().getDrawContext();
            dc.invertRect(0, position, 32000, 1);
            getView().releaseDrawContext(dc);
        }
    }

    /**
     * True unless hitIndex falls within a selected whole-row range.
     */
    boolean isHitClear()
    {
        boolean result = true;
        View view = (View)getView();
        RangeList range = view.getSelection();

        int count = range.getCount();

        for(int i = 0; i < count; ++i)
        {
            if(range.getRange(i).isWholeRows())
            {
                int first = range.getRange(i).firstRow;
                int last = range.getRange(i).lastRow;

                if((first <= hitIndex)
                   && (last >= hitIndex))
                {
                    result = false;
                    break;
                }
            }
        }

        return(result);
    }

    /**
     *  Draw a drag line if the tool has moved from the starting point.
     */
    public boolean drag()
    {
        if(isCancelled() == false
           && getY() != position)
        {
            // The old line is erased, position moves to the pointer, and the new line is drawn.
            drawDragLine();

            position = getY();       //Set the current location

            drawDragLine();

            // Without invert-on-drag no line is shown, and each move applies the size at once
            // through end.
            if (getView().getSettings().isInvertOnDrag() == false)
            {
                end();
            }
        }

        return(true);
    }

    /**
     *  Apply the new size.
     */
    public boolean end()
    {
        drawDragLine();

        PaneLayout dc = ((View)getView()).getPane(63);

        // Example: a start size of 20 pixels dragged 10 down gives 30 pixels; at 96 pixels per
        // inch, (43200 + 48) / 96 = 450 twips, and adding half of unit rounds to the nearest twip.
        int pixels = offset + (position-basePosition);
        int unit = dc.device.pixelsPerInch;
        int twips = (pixels*1440+(unit/2))/unit;        // round

        // The size is held between 0 and 28800 twips.
        if(twips > 28800)
        {
            twips = 28800;
        }

        if(twips < 0)
        {
            twips = 0;
        }

        ViewContext ctx = (ViewContext)super.context;
        RangeList range = ctx.view.getSelection();
        SheetUpdater updater = ctx.getUpdater();

        if(hitIndex != -1)   // Index -1 is for changing default width.
        {
            // Same test as isHitClear: a hit inside a selected whole-row range resizes every
            // selected whole-row range to the same size.
            boolean dragInAutoFit = true;

            int count = range.getCount();

            for(int i = 0; i < count; ++i)
            {
                if(range.getRange(i).isWholeRows())
                {
                    int first = range.getRange(i).firstRow;
                    int last = range.getRange(i).lastRow;

                    if((first <= hitIndex)
                       && (last >= hitIndex))
                    {
                        dragInAutoFit = false;
                        break;
                    }
                }
            }

            try
            {
                if(ctx.isUndoEnabled())
                {
                    // The undo record is added before any size is set.
                    ctx.addUndo(new UndoRecord(ctx, 83886082));
                }

                if(dragInAutoFit)
                {
                    updater.setHeaderSize(hitIndex, hitIndex, twips, false, false);
                }
                else
                {
                    for(int i = 0; i < count; ++i)
                    {
                        if(range.getRange(i).isWholeRows())
                        {
                            updater.setHeaderSize(range.getRange(i).firstRow, range.getRange(i).lastRow, twips, false, false);
                        }
                    }
                }
            }
            catch(F1Exception ex)
            {
                getView().showError(ex);
            }
        }
        else
        {
            // The header-edge case runs outside the try and sets the default size.
            updater.setDefaultHeaderSize(twips);         //Othrwise change the default row/col width.
        }

        return(true);
    }

}
