package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;

/**
 *  Responsible for handling clicks on charts and other graphical
 *  objects. Otherwise it lets another tool grab and handle the event.
 */
class ObjectClickTool extends Tool
{
    /**
     * Set by hitTest() to the last interactive object that accepts the hit; null when none does.
     */
    GRObject target;

    ObjectClickTool(ViewContext target)
    {
        super(target, (short)12, false);
    }

    /**
     *  Defer to the GRObject to determine if it has a legitimate command
     *  related to clicking. We call objects "edit" command instead of adding
     *  yet another command.
     *
     *  @return true  Mouse button was double clicked.
     *          false Ignore this click and let another tool handle it.
     */
    public boolean doubleClick()
    {
        boolean result = true;
        View view = (View)getView();

        if(target != null
           && target.isInteractive(view.getSelection().isSelected(target), isRunMode()))
        {
            // With an editable view and a click action, the double-click is consumed without
            // editing. A locked object returns false so another tool may take it.
            if(view.canEditObjects()
               && target.getClickAction(view.getPane(63).findObject(target)) != null)
            {
                result = true;
            }
            else
            {
                if(target.isLocked())
                {
                    result = false;
                }
                else
                {
                    ((ViewContext)getContext()).editObject(target);
                }
            }
        }

        return(result);
    }

    /**
     * Defer to the GRObject to determine if it has an interesting cursor.
     *
     * @return true mouse move event was handled
     *         false mouse move event was not handled
     */
    public boolean begin()
    {
        boolean result = true;
        View view = (View)getView();

        // The cursor is reset before the object may set its own.
        view.setCursor(0);

        if(target != null)
        {
            PropRecord prop = view.getPane(63).findObject(target);
            
            if(prop != null
            && target.isInteractive(((View)getView()).getSelection().isSelected(target), isRunMode()))
            {
                ViewContext ctx = (ViewContext)view.getViewContext();

                result = target.updateCursor(ctx, prop.rect, getX(), getY());
            }
        }

        return(result);
    }

    /**
     *  Find the graphical object under the mouse.
     *
     *  @return true if an object was hit, false otherwise
     */
    public boolean hitTest()
    {
        View view = (View)getView();
        ViewContext ctx = (ViewContext)view.getViewContext();

        boolean result = true;
        target = null;
        // The scan stops as soon as toolId differs from 12; the object's hitTest receives this
        // tool.
        toolId = 12;

        for(PropRecord prop = view.getPane(63).firstObject;
            prop != null && toolId == 12;
            prop = prop.next)
        {
            GRObject object = prop.object;
            int width = prop.getWidth();
            int height = prop.getHeight();

            // Type 1 objects are tested even with zero width or height.
            if(object.getType() == 1
               || (width > 0
               && height > 0))
            {
                if(object.isInteractive(((View)getView()).getSelection().isSelected(object), isRunMode())) {
                    if (prop.getHitRect().contains(getX(), getY())) {
                        // Pointer coordinates are passed relative to the object's top-left.
                        if(object.hitTest(ctx, width, height, getX() - prop.rect.left, getY() - prop.rect.top
                                , false, this))
                        {
                            target = object;
                        }
                    }
                }
            }
        }

        if(target == null)
        {
            result = false;
        }

        return(result);
    }

    // Pass mouse drags on to the object
    public boolean drag()
    {
        boolean result = true;
        View view = (View)getView();

        if(target != null
           && target.isInteractive(view.getSelection().isSelected(target), isRunMode()))
        {
            ViewContext ctx = (ViewContext)getContext();

            result = target.mouseDrag(ctx, getX(), getY());
        }

        return(result);
    }

    // Finish the mouse interaction with the object
    public boolean end()
    {
        boolean result = true;
        View view = (View)getView();

        if(target != null
           && target.isInteractive(view.getSelection().isSelected(target), isRunMode()))
        {
            ViewContext ctx = (ViewContext)getContext();

            result = target.mouseUp(ctx, getX(), getY());
        }

        return(result);
    }

}
