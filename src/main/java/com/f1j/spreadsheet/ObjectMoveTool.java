package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;
import com.f1j.paint.Point;
import com.seldelor.util.F1Exception;

/**
 *  Responsible for dragging graphical objects to move them.
 */
class ObjectMoveTool extends Tool
{
    Point origin = new Point();
    GRObject object;
    UndoRecord undo;

    /**
     *  Construct a new ObjectMoveTool with a given target.
     *
     *  @param target the target for this tool.
     */
    ObjectMoveTool(ViewContext target)
    {
        super(target, (short)13, true);
    }

    /**
     *  Check whether the object has a click action for a double click.
     *
     *  @return true if the object handles the click,
     *          false otherwise
     */
    public boolean doubleClick()
    {
        // Returns true only when, outside run mode, the held object has a click action; it never
        // starts an edit.
        boolean result = false;

        if((object != null)
            && !isRunMode())
        {
            PaneLayout dc = ((View)getView()).getPane(63);
            if(object.getClickAction(dc.findObject(object)) != null)
            {
                result = true;
            }
            else
            {
                if(object.isLocked())
                {
                    result = false;
                }
            }
        }

        return(result);
    }
    
    
  /**
   *  Start moving the object found by the hit test.
   *
   *  @return true
   */
    public boolean begin()
    {
        View view = (View)getView();
        ViewContext ctx = (ViewContext)view.getViewContext();
 
        boolean result = true;

        view.getSettings();

        // The field is cleared first, so if no move starts, drag() and end() do nothing.
        GRObject newObj = object;
        object = null;
            
        if (newObj != null && view.canEditObjects())
        {
            origin.set(getX(),getY());

            PropRecord newStyle = view.getPane(63).findObject(newObj);
            if (newStyle != null)
            {
                result = true;
                try {
                    object = newObj;
                    object.beginMove(ctx, newStyle.rect, getX(), getY());
                    view.setCursor(1003);
                    if (ctx.isUndoEnabled())
                    {
                        // Created when the move begins but added only by end() when the move is
                        // not cancelled.
                        undo = new UndoRecord(ctx, null, null, 35651602);
                    }
                } catch (F1Exception ex)
                {
                    getView().showError(ex);
                }
            }
        }

        return(result);
    }

    /**
     *  Find the graphical object under the mouse.
     *
     *  @return true if an object was hit,
     *          false otherwise
     */
    public boolean hitTest()
    {

        boolean valid = false;

        object = null;
        // The scan keeps the last object that accepts the hit and stops once toolId differs from
        // 13.
        toolId = 13;

        View view = (View)getView();
        
        for( PropRecord prop = view.getPane(63).firstObject
            ; prop != null && toolId == 13
            ; prop = prop.next )
        {    
            int width = prop.getWidth();
            int height = prop.getHeight();
            if ((prop.object.getType() == 1)
               || (width > 0 && height > 0))
            {
                if (prop.getHitRect().contains(getX(), getY()))
                {
                    GRObject o = prop.object;
                    if (o.hitTest((ViewContext)getContext(), width, height,
                                getX() - prop.rect.left, getY() - prop.rect.top, view.getSelection().isSelected(o), this))
                    {
                        object = o;
                    }
                }
            }
        }
        
        if ( object != null )
            valid = true;

        return(valid);
    }

    // Adjust the origin...adjustments to the other corner are done elsewhere
    public boolean drag()
    {
        if(object != null)
        {
            object.dragMove((ViewContext)getContext(),getX()-origin.x, getY()-origin.y);
        }

        return(true);
    }
   
    /** Move the object being configured by a specified x and y delta */
    public void moveBy(int deltaX, int deltaY)
    {
        if (object != null)
            object.translate(deltaX, deltaY);
    }
    

    // Complete the move operation
    public boolean end()
    {
        // Taken and cleared first so a record is never reused by a later move.
        UndoRecord undoRecord = this.undo;
        this.undo = null;
        if(object != null)
        {
            ViewContext ctx = (ViewContext)getContext();
            int dx = getX() - origin.x;
            int dy = getY() - origin.y;

            if(isCancelled())
            {
                // A cancelled move ends with zero displacement and adds no undo record.
                dx = 0;
                dy = 0;
            }
            else if (undoRecord != null)
            {
                ctx.addUndo(undoRecord);
            }

            object.endMove(ctx, dx, dy);

            object = null;    // end the move tool.

        }

        return(true);
    }

}
