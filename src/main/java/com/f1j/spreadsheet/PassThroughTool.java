package com.f1j.spreadsheet;

import com.f1j.mvc.Tool;

class PassThroughTool extends Tool implements Constants
{
    /**
     *  Construct a new PassThroughTool with a given target.
     *
     *  @param target the target for this state.
     */
    PassThroughTool(ViewContext target)
    {
        super(target, (short)18, true);
    }

    //Handle the button click
    public boolean begin()
    {
        return true;
    }

    // Only active when the view passes mouse events through
    public boolean hitTest()
    {
        ViewContext ctx = (ViewContext)super.context;
        View view = (View)getView();

        // Claims events only while the view passes them through; begin, drag and end do nothing
        // and just report them handled.
        return (view.passThrough ? true : false);
    }

    public boolean drag()
    {
        return true;
    }
    public boolean end()
    {
        return true;
    }
}
