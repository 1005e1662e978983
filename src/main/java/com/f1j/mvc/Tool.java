package com.f1j.mvc;

/**
 * One way the mouse works on a view, such as moving a range or resizing a row. The controller
 * asks its tools in turn whether they take a press (hitTest), then hands the taken press to the
 * tool: begin, drag at each move, end at the release. toolId names the kind of tool; an object's
 * hit test may change it, which ends a tool's scan of the objects.
 */
public abstract class Tool implements HitTestContext
{
	protected Controller context;
	public short toolId;
	protected boolean shiftDown;
	protected boolean controlDown;

	protected Tool(Controller context, short toolId, boolean flag)
	{
		this.context = context;
		this.toolId = toolId;
	}

	public Controller getContext()
	{
		return context;
	}

	public SheetView getView()
	{
		return context.getActiveView();
	}

	/**
	 * Return the pointer's place in the view in pixels.
	 */
	public int getX()
	{
		return context.x;
	}

	public int getY()
	{
		return context.y;
	}

	public boolean isRunMode()
	{
		return context.runMode;
	}

	/**
	 * Whether the drag was cancelled (Esc).
	 */
	public boolean isCancelled()
	{
		return context.cancelled;
	}

	/**
	 * Whether this tool takes the press at the pointer.
	 */
	public abstract boolean hitTest();

	/**
	 * Start at the press; false leaves the press to the next tool.
	 */
	public abstract boolean begin();

	public abstract boolean drag();

	/**
	 * Finish at the release.
	 */
	public abstract boolean end();

	/**
	 * Answer a double-click; false leaves it to the next tool.
	 */
	public boolean doubleClick()
	{
		return false;
	}

	/**
	 * Whether the tool wants mouse moves with no button down as drags.
	 */
	public boolean tracksMouseMove()
	{
		return false;
	}

	/**
	 * Move what the tool works on by a step of the keyboard.
	 */
	public void moveBy(int dx, int dy)
	{
	}
}
