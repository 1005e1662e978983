/*
 * Moves the single selected cell range when the user drags it by its border, or copies it when the
 * context reports a copy drag. hitTest accepts a press on the outline of that one range and
 * records the range, its corners, the active cell and the cell under the pointer. begin snapshots
 * the selection for undo and marks it as dragging. drag turns the pointer's cell into a row and
 * column offset and shows the shifted selection. end applies that offset to the sheet. The cell
 * positions live in fields shared by these steps, so they must run in that order.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;
import com.f1j.paint.Insets2;
import com.seldelor.util.F1Exception;

/**
 *  The RangeMoveTool handles moving a range of cells within
 *  the worksheet.
 */
class RangeMoveTool extends Tool implements Constants
{
    /**
     * True when the context reports a copy drag at begin; end then copies instead of moving.
     */
    boolean keepAv;

    /**
     * Rows and columns between the press cell and the current cell, after clamping; zero means end
     * changes nothing.
     */
    CellPosition offset = new CellPosition();
    /**
     * Working cell under the pointer during drag.
     */
    CellPosition scratch = new CellPosition();
    /**
     * Cell under the pointer at the press, the base for offset.
     */
    CellPosition start = new CellPosition();
    /**
     * Active cell at the press; it is shifted by offset for the preview and restored on failure.
     */
    CellPosition origin = new CellPosition();
    CellPosition topLeft = new CellPosition();
    CellPosition bottomRight = new CellPosition();
    /**
     * Copy of the source range; the selection's own range is moved during the drag, so this copy
     * keeps the original bounds.
     */
    RefRange range = new RefRange();

    /**
     * Selection state from before the drag, handed to the undo record in end.
     */
    Selection drawState;

    /**
     *  Construct a new RangeMoveTool with a given target.
     *
     *  @param ctx the target for this Tool.
     */
    RangeMoveTool(ViewContext ctx)
    {
        super(ctx, (short)13, true);
    }

    /**
     *  Prepare to begin moving the range of cells by capturing the
     *  current selection.
     */
    public boolean begin()
    {
        keepAv = super.context.isCopyDrag();

        View view = (View)super.context.getActiveView();

        Selection cr = view.getSelection();

        // The snapshot is taken before the drag changes the selection, so undo gets the original
        // range.
        drawState = cr.snapshot(view.getSettings());

        cr.dragging = true;

        return(true);
    }

    /**
     *  Determine if this is a valid starting point for a range move.
     *
     *  @return true if the %range move can (should) start,
     *          false otherwise
     */
    public boolean hitTest()
    {
        boolean valid = false;
        View view = (View)super.context.getActiveView();
        Selection cellRanges = view.getSelection();
        ViewContext ctx = (ViewContext)super.context;
        Insets2 insets = new Insets2();
        
        // Only a single-range selection, with drag-drop on and no cell edit in progress, can be
        // moved.
        if (view.getSettings().dragDropEnabled
                && (ctx.isEditing() == false)
                && (cellRanges.getCount() == 1)
           )
        {
            RefRange range1 = cellRanges.getRange(0);

            origin.copyFrom(cellRanges.activeCell);
            topLeft.set(range1.firstRow, range1.firstCol);
            bottomRight.set(range1.lastRow, range1.lastCol);   
        
            range.copyFrom(range1);    
        
            offset.set(0,0);
            
            PaneLayout dc = view.getPane(63);
            // insets receives the range's pixel rectangle; if getRangeRect returns false the press
            // is not a move.
            if (dc.getRangeRect(range.firstRow, range.firstCol
                    , range.lastRow, range.lastCol, insets, true, true))
            {
                // Do fuzzy logic on panes and headers
                // 1 results in no extra checking.
                int fuzz = 4;

                // Fuzz widens an edge outward to catch a pointer up to three pixels outside it:
                // with insets.left 100, x 97 differs by 3 and left becomes 97, while x 96 differs
                // by 4 and is refused. Right and bottom are exclusive, so their last pixel is
                // right-1 and bottom-1.
                if ((insets.left > getX())
                     && (insets.left - getX() < fuzz)
                   )
                {
                    insets.left = getX();
                }
                else if (getX() > (insets.right - 1)
                         && (getX() - (insets.right - 1) < fuzz)
                        )
                {
                    insets.right = getX()+1;
                }

                if ((insets.top > getY())
                     && (insets.top - getY() < fuzz)
                   )
                {
                    insets.top = getY();
                }
                else if(getY() > (insets.bottom - 1)
                        && getY() - (insets.bottom - 1) < fuzz
                       )
                {
                    insets.bottom = getY() + 1;
                }

                // check if we are on the boundary of the range
                if ((insets.contains(getX(), getY()))
                    && (getX() == insets.left || getX() == insets.right-1
                        || getY() == insets.top || getY() == insets.bottom-1))
                {
                    // Reached only when the pointer lies on an edge line of the widened rectangle,
                    // so presses inside the range are left to other tools. The cell under the
                    // pointer, seeded from the active cell, becomes the start cell.
                    start.copyFrom(origin);
                    view.getPane(0).hitCell(getX(), getY(), start, false, false);

                    // The selection's own range is moved to the start cell here; the copy in range
                    // keeps the original bounds for end.
                    range1.moveTo(start);

                    scratch.copyFrom(start);
                    offset.set(0,0);

                    valid = true;
                }
            }
        }

        return(valid);
    }

    /**
     *  Draw a marque rectangle as the %range is moved.
     */
    public boolean drag()
    {
        View view = (View)super.context.getActiveView();

        if (isCancelled() == false)
        {
            scratch.copyFrom(start);
            view.getPane(63).hitCell(getX(), getY(), scratch, super.shiftDown, super.controlDown);
            // offset becomes the cell distance between the start cell and the hovered cell.
            offset.setDifference(scratch, start);

            CellPosition moveRangeStart = new CellPosition();
            moveRangeStart.setTranslated(range.firstRow, range.firstCol, offset);
            int panestartRow = view.getPane(0).rows.getFirstVisible();
            int panestartCol = view.getPane(0).cols.getFirstVisible();
            // Clamps the moved range so its first column is not left of pane 0's first visible
            // column. Example: firstCol 5 with offset.col -8 lands on column -3; with first
            // visible 0, offset.col becomes -5 and the range starts at column 0. The cap at zero
            // keeps this step from pushing the range rightward.
            if (moveRangeStart.getCol() < panestartCol)
            {
                offset.col += (panestartCol - moveRangeStart.getCol());
                if (offset.col > 0)
                    offset.col = 0;
            }
            if (moveRangeStart.getRow() < panestartRow)
            {
                offset.row += (panestartRow - moveRangeStart.getRow());
                if (offset.row > 0)
                    offset.row = 0;
            }

            CellPosition moveRangeEnd = new CellPosition();
            moveRangeEnd.setTranslated(range.lastRow, range.lastCol, offset);
            // The moved last column and row are held at 32767 and 1073741823 by shrinking offset
            // by the overshoot.
            if (moveRangeEnd.getCol() > 32767)
                offset.col -= moveRangeEnd.getCol() - 32767;
            if (moveRangeEnd.getRow() > 1073741823)
                offset.row -= moveRangeEnd.getRow() - 1073741823;

            int startRow = origin.getRow()+offset.getRow();
            int startCol = origin.getCol()+offset.getCol();

            // The selection is redrawn at the shifted place as the preview; the sheet itself does
            // not change until end.
            view.getSelection().setSelection(topLeft.getRow()+offset.getRow(),
                          topLeft.getCol()+offset.getCol(),
                          bottomRight.getRow()+offset.getRow(),
                          bottomRight.getCol()+offset.getCol(),
                         startRow, startCol,
                         startRow, startCol);

            view.repaintSelection();
        }

        return(true);
    }

    /**
     *  Move the range.
     */
    public boolean end()
    {
        ViewContext ctx = (ViewContext)super.context;
        View view = ctx.view;
        Selection cellRanges = view.getSelection();
        // Dragging is cleared first, so it is reset even when offset is zero and nothing else
        // happens.
        cellRanges.dragging = false;
        UndoRecord undoRange = null;
        SheetUpdater updater;

        if(offset.getRow() != 0
           || offset.getCol() != 0)
        {
            RefRange intersect;
            RefRange tmp = cellRanges.getRange(0);
            // The pieces splitBy returns for the destination against the source are cleared below
            // before the cells arrive.
            RefRange [] intersectArr = tmp.splitBy(range);

            updater = ctx.getUpdater();

            try
            {
                // Both source and destination are invalidated before any change is made.
                updater.invalidate(range, (short)7);
                updater.invalidate(cellRanges.getRange(0), (short)7);

                //Let's create the undo record outside of any loops.
                if (ctx.isUndoEnabled())
                {
                    // The undo record is built and added before the sheet changes, so it covers
                    // the clear, copy or move; the move also receives it.
                    if(keepAv)
                    {
                        undoRange = new UndoRecord(ctx, null, drawState, 67108868);
                    }
                    else
                    {
                        undoRange = new UndoRecord(ctx, range, drawState, 335544325);
                    }
                    ctx.addUndo(undoRange);
                }

                //Now let's remove our destination range:
                for(int idx = 0; idx < intersectArr.length; ++idx)
                {
                    intersect = intersectArr[idx];
                    updater.clearRange(intersect, intersect.isWholeRows(), (short)0, (short)3, false);
                }

                if(keepAv)
                {
                    // A copy leaves the source cells in place, while the move branch shifts the
                    // source by offset.
                    updater.copyRange(cellRanges.getRange(0), range, (short)0, false, (short)7);
                }
                else
                {
                    updater.moveRange(range.firstRow, range.firstCol,
                              range.lastRow, range.lastCol, offset.getRow(), offset.getCol(), false, false, 0, undoRange);
                }

                cellRanges.refresh();
            }
            catch (F1Exception ex)
            {
                // On failure the selection goes back to its original corners and active cell
                // before the error is shown.
                cellRanges.setSelection(topLeft.getRow(),
                              topLeft.getCol(),
                              bottomRight.getRow(),
                              bottomRight.getCol(),
                              origin.getRow(), origin.getCol(), origin.getRow(), origin.getCol());
                view.showError(ex);
            }

            ((ViewContext)super.context).finishUpdate();
        }

        return(true);
    }

}
