package com.f1j.mvc;

/**
 * Routes the mouse and keys of a view to its tools. A press goes to the first tool that takes
 * it (hitTest, then begin); the moves and the release go to that tool. A double-click goes to
 * the first tool that hit-tests and answers it. Esc cancels the drag, and the arrow keys move
 * what the tool works on. A press that no tool takes goes to pressCell.
 */
public abstract class Controller
{
	protected Tool[] tools = new Tool[0];
	protected Tool active;
	int x;
	int y;
	boolean cancelled;
	boolean runMode;
	private boolean copyDrag;

	public abstract SheetView getActiveView();

	/**
	 * Whether a drag copies instead of moving: the copy key (Ctrl) was down at the press.
	 */
	public boolean isCopyDrag()
	{
		return copyDrag;
	}

	public boolean isRunMode()
	{
		return runMode;
	}

	private void setPointer(int x, int y, boolean shift, boolean control)
	{
		this.x = x;
		this.y = y;
		for (int i = 0; i < tools.length; i++)
		{
			tools[i].shiftDown = shift;
			tools[i].controlDown = control;
		}
	}

	public void mousePressed(int x, int y, int clickCount, boolean shift, boolean control)
	{
		setPointer(x, y, shift, control);
		cancelled = false;
		copyDrag = control;
		if (active != null)
		{
			if (clickCount > 1 && active.doubleClick())
			{
				active = null;
			}
			return;
		}
		for (int i = 0; i < tools.length; i++)
		{
			Tool tool = tools[i];
			if (clickCount > 1 ? tool.hitTest() && tool.doubleClick() : tool.hitTest() && tool.begin())
			{
				active = clickCount > 1 ? null : tool;
				return;
			}
		}
		if (clickCount == 1)
		{
			pressCell(x, y, shift);
		}
	}

	public void mouseDragged(int x, int y, boolean shift, boolean control)
	{
		setPointer(x, y, shift, control);
		if (active != null)
		{
			active.drag();
		}
		else if (!cancelled)
		{
			dragCell(x, y);
		}
	}

	public void mouseMoved(int x, int y)
	{
		this.x = x;
		this.y = y;
		if (active != null && active.tracksMouseMove())
		{
			active.drag();
		}
	}

	public void mouseReleased(int x, int y, boolean shift, boolean control)
	{
		setPointer(x, y, shift, control);
		Tool tool = active;
		if (tool != null && !tool.tracksMouseMove())
		{
			active = null;
			tool.end();
		}
	}

	/**
	 * Esc: the tool's drag ends with nothing done.
	 */
	public void cancel()
	{
		cancelled = true;
		Tool tool = active;
		active = null;
		if (tool != null)
		{
			tool.end();
		}
	}

	/**
	 * An arrow key: move what the active tool works on by a step.
	 */
	public void moveBy(int dx, int dy)
	{
		if (active != null)
		{
			active.moveBy(dx, dy);
		}
	}

	/**
	 * A press on a cell that no tool takes.
	 */
	protected abstract void pressCell(int x, int y, boolean extend);

	protected abstract void dragCell(int x, int y);
}
