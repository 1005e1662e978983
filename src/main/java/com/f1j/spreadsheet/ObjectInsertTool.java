/*
 * Creates a graphical object of the context's current insert type and shapes it with mouse
 * gestures until it is finished. hitTest admits a press only inside the pane bounds. begin creates
 * the object, or reuses one still held, and starts insertion at the press point. drag and end pass
 * offsets measured from that anchor, and doubleClick commits. The object field holds the object in
 * progress; finishEdit and discardObject each clear it before tidying up, and finishEdit also
 * resets the context's insert type to zero.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point;
import com.seldelor.util.F1Exception;

import java.awt.Toolkit;

/**
 *  Ideal for adding a pre-built graphical object to a sheet.
 */
class ObjectInsertTool extends Tool
{
    /**
     * Press point; drag and end measure their offsets from it, and moveBy leaves it unchanged.
     */
    Point anchor = new Point();
    /**
     * Last mouse point handed to the object, used by drag to skip calls when the pointer has not
     * moved.
     */
    Point current = new Point();
    /**
     * Object being inserted, or null when no insertion is in progress.
     */
    GRObject object;

    ObjectInsertTool(ViewContext target)
    {
        super(target, (short)9, true);
    }

    /**
     * Free up resources held by the kept stored obect
     */
    void discardObject()
    {
        // The field is cleared before the object is ended and disposed, so hasObject reports false
        // from here on; an object that already reached the sheet's object table is also taken out
        // of it.
        GRObject oldObj = object;

        if (oldObj != null)
        {
            this.object = null;
            ViewContext ctx = (ViewContext)getContext();
            oldObj.endInsert(ctx);
            oldObj.dispose(ctx);
            SheetImpl sheet = (SheetImpl)ctx.getActiveSheet();
            if (sheet.objectTable.contains(oldObj)!= null)
            {
                oldObj.inserting = false;
                sheet.objectTable.remove(oldObj);
            }
        }

    }
    
    /**
     *  Draw the object image.
     */
    
    void draw(ViewContext ctx, DrawContext dc)
    {
        if (object != null)
            object.draw(ctx, dc);
    }

    /**
     *  Complete insertion of the object at the finish
     *  point.
     */
    public boolean doubleClick()
    {
        commit();
                
        return(true);
    }

    /**
     *  Initialize a new object insert.
     */
    public boolean begin()
    {
        View view = (View)getView();
        ViewContext ctx = (ViewContext)view.getViewContext();

        anchor.set(getX(),getY());
        current.set(getX(),getY());

        Book book = (Book)getView().getBook();

        PaneLayout dc = view.getPane(63);

        if(dc.canInsertObjects())
        {   
            if (object == null)
            {
                try
                {
                    // If creation throws, the error is shown and object stays null, so the block
                    // below is skipped and no insertion starts.
                    object = (((SheetImpl)view.getSheet()).createObject(ctx.getInsertType()));
                }
                catch (F1Exception ex)
                {
                    view.showError(ex);
                }
            }
            if(object != null)
            {
                object.inserting = true;
                // When beginInsert returns true the object is finished after this single press;
                // finishEdit(false) skips endInsert but still records undo when the object is in
                // the object table.
                if (object.beginInsert(ctx, getX(), getY()))
                {
                    finishEdit(false);
                }
            }
        }
        else
        {
            // Beeps when the pane does not allow object insertion; true is still returned.
            Toolkit.getDefaultToolkit().beep();
        }
                       
        return(true);
    }

    
    // Complete the insertion of this object
    void commit()
    {
        finishEdit(true);
    }
    
    void finishEdit(boolean addUndoRedo)
    {
    	GRObject oldObj = object;
    	if (oldObj != null)
    	{
        	this.object = null;
        	ViewContext ctx = (ViewContext)getContext();
        	Sheet sheet = ctx.getActiveSheet();
        	if (addUndoRedo)
        		oldObj.endInsert(ctx);
        	// Only an object held by the sheet's object table is updated and recorded for undo;
        	// otherwise just the insert type is reset.
        	if (((SheetImpl)sheet).objectTable.contains(oldObj) != null)
        	{
                oldObj.inserting = false;
                oldObj.update(true);
                if (ctx.isUndoEnabled())
                {
                    try
                    {
                        ctx.addUndo(new UndoRecord(ctx,
                                          33554456, oldObj));
                    }
                    catch (Exception ex)
                    {
                        getView().showError(ex);
                    }
                }
        	}
    		ctx.setInsertType((short)0);
    	}
    	
    }
        
    /**
     *  Check whether an object can be inserted at the mouse location.
     *
     *  @return true if the insertion can start,
     *          false otherwise
     */
    public boolean hitTest()
    {
        View view = (View)getView();
        ViewContext ctx = (ViewContext)super.context;
        boolean canStart = false;
        PaneLayout dc = view.getPane(63);

        short objType = ctx.getInsertType();

        /*
         *  only insert objects inside the pane bounds
         */
        if (ctx.canInsert(objType)
            && (getX() > dc.cols.paneStart)
            && (getX() <= dc.cols.paneEnd)
            && (getY() > dc.rows.paneStart)
            && (getY() <= dc.rows.paneEnd))
        {
            canStart = true;
        }
            
        return(canStart);
    }

    /*
     * @return true iff the config tool has a currently configured object
     */
    boolean hasObject()
    {
        if (object == null)
            return false;
        else
            return true;
    }
    
    /**
     *  Draw the object.
     */
    public boolean drag()
    {
        // Offsets are from anchor, not from the previous point, so the object gets the total
        // displacement: anchor (50,40) and mouse (80,70) pass (30,30).
        if(object != null 
           && (current.x != getX() || current.y != getY())) // avoid drawing if no motion
        {
            object.dragInsert((ViewContext)getContext(), getX()-anchor.x, getY()-anchor.y);
            current.set(getX(),getY());
        }

        return(true);
    }

    /** Move the object being configured by a specified x and y delta */
    public void moveBy(int deltaX, int deltaY)
    {
        // Shifts current and the object but not anchor, so a later drag still measures from the
        // original press point.
        if (object != null)
        {
            current.x += deltaX;
            current.y += deltaY;
            object.translate(deltaX, deltaY);
        }
    }
    
    /**
     *  Complete this insertion.
     */
    public boolean end()
    {
        if(object != null)
        {
            int dx = getX() - anchor.x;
            int dy = getY() - anchor.y;

            // A cancelled gesture releases with a zero offset, that is, at the anchor.
            if(isCancelled())
            {
                dx = 0;
                dy = 0;
            }

            // When releaseInsert returns true the insertion finishes here; otherwise the object
            // stays held for further presses or a doubleClick.
            if(object.releaseInsert((ViewContext)getContext(), dx, dy))
            {
                finishEdit(false);
            }
        }

        return(true);
    }
    
    public boolean tracksMouseMove()
    {
        // Only an object whose type is 9 asks for plain mouse moves while it is being inserted.
        return object != null && object.getType() == 9;
    }
    
}
