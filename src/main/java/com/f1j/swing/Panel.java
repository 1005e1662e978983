package com.f1j.swing;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.Controller;
import com.f1j.mvc.SheetView;
import com.f1j.mvc.UndoEditListener;
import com.f1j.paint.BoundsSink;
import com.f1j.ui.ViewContainer;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class Panel extends JPanel implements ViewContainer {

	public static final long serialVersionUID = 1L;

	protected transient SheetAdapter adapter;
	protected transient SheetView view;
	private transient boolean focused;
	/**
	 * This single instance is returned to every caller of getInsets, so it must not be modified.
	 */
	private static Insets emptyInsets = new Insets(0, 0, 0, 0);
	private transient Object viewData;

	/**
	 * Create a Panel with the default sheet adapter.
	 */
	public Panel() {
		initAdapter();
		setPreferredSize(new Dimension(288, 216));
	}

	/**
	 * Uses an existing adapter instead of creating a default one.
	 */
	Panel(SheetAdapter adapter) {
		attachAdapter(adapter);
		setPreferredSize(new Dimension(288, 216));
	}

	/**
	 * Called when closing the control. Performs cleanup.
	 */
	public void destroy() {
		if (adapter != null) {
			adapter.destroy();
		}
	}

	/**
	 * The adapter does its own layout.
	 */
	public void doLayout() {
		// The adapter lays out first. With a null layout, super.doLayout does not move the
		// children.
		if (adapter != null) {
			adapter.doLayout();
		}
		super.doLayout();
	}

	public UndoEditListener findUndoableEditListener() {
		return findUndoableEditListener(this);
	}

	public static UndoEditListener findUndoableEditListener(java.awt.Component c) {
		// getParentFrame returns a new plain JFrame when there is no frame. That frame is not an
		// UndoEditListener, so this method returns null.
		JFrame pf = getParentFrame(c);
		if (pf != null && pf instanceof UndoEditListener) {
			return (UndoEditListener) pf;
		} else {
			return null;
		}
	}

	/**
	 * Returns the sheet adapter associated with this Panel.
	 * 
	 * @return the SheetAdapter
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	public void getBounds(BoundsSink b) {
		Rectangle r = getBounds();
		b.setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * Gets the controller (if any), associated with this Panel.
	 * 
	 * @return the Controller.
	 */
	public Controller getController() {
		// No null check here, unlike destroy and doLayout; an adapter must be attached.
		return adapter.getController();
	}

	/**
	 * Return the bounding insets for our containers. We don't need any, so
	 * return a static instance that shares 0's
	 * 
	 * @return the common, empty Insets object
	 */
	public Insets getInsets() {
		return emptyInsets;
	}

	/**
	 * Gets the lock for this thread of execution. Prevents other threads from
	 * operating on this ViewContainer.
	 */
	public void getLock() {
		adapter.getLock();
	}

	/**
	 * Returns the parent frame of the component or a new JFrame if there is
	 * none.
	 * 
	 * @return the parent JFrame.
	 */
	public static JFrame getParentFrame(java.awt.Component c) {
		// Walks up the parent chain. When no JFrame is found, a new unattached JFrame is returned,
		// so the result is never null.
		while (c != null && !(c instanceof JFrame)) {
			c = c.getParent();
		}
		if (c != null) {
			return (JFrame) c;
		} // Return Dummy
		else {
			return new JFrame();
		}
	}

	/**
	 * Provides tooltip text that identifies a widget, rather than a cell
	 * 
	 * @param evt
	 *            the mouse event that was fired.
	 * @return the text to appear in the tooltip.
	 */
	public String getToolTipText(MouseEvent evt) {
		// A tooltip set on the component itself wins. Otherwise the view supplies one for the
		// mouse position.
		String text = super.getToolTipText(evt);
		if (text != null) {
			return text;
		} else {
			return getView().getToolTipText(evt.getX(), evt.getY());
		}
	}

	/**
	 * Get the View object associated with this ViewContainer
	 * 
	 * @return the associated sheetview
	 */
	public SheetView getView() {
		return adapter.getView();
	}

	/**
	 * Gets the data associated with this Panel.
	 * 
	 * @return the data
	 */
	public Object getViewData() {
		return viewData;
	}

	/**
	 * Creates and attaches a default sheet adapter.
	 */
	protected void initAdapter() {
		attachAdapter(new SheetAdapter());
	}

	/**
	 * Attaches the adapter to this panel.
	 * 
	 * @param sheetAdapter
	 *            the adapter for this panel
	 */
	protected void attachAdapter(SheetAdapter sheetAdapter) {
		// A null layout lets the adapter place children through setBoundsWithClip.
		setLayout(null);
		// processEvent tracks the focus only when focus events are enabled.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK);
		this.adapter = sheetAdapter;
		adapter.setContainer(this);
	}

	/**
	 * Is the adapter in a destroyed state?
	 * 
	 * @return true if adapter destroyed, else false
	 */
	public boolean isDestroyed() {
		if (adapter != null)
			return adapter.isDestroyed();
		return false;
	}

	/**
	 * Returns whether this Panel has the focus.
	 * 
	 * @return true if this Panel has the focus.
	 */
	public boolean isFocus() {
		return focused;
	}

	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * Paints the sheet picture on to the PDC.
	 * 
	 * @param g
	 *            the paint context
	 */
	public void paint(Graphics g) {
		// Nothing is painted while the adapter disables repaint. Selections are painted after the
		// children so they appear on top.
		if (adapter.isRepaint()) {
			validate();
			adapter.paint(g);
			super.paintChildren(g);
			adapter.paintSelections(g);
		}
	}

	protected void processEvent(AWTEvent e) {
		switch (e.getID()) {
		case FocusEvent.FOCUS_GAINED:
			focused = true;
			break;
		case FocusEvent.FOCUS_LOST:
			focused = false;
			break;
		}
		super.processEvent(e);
	}

	/**
	 * Releases the lock for this thread of execution.
	 */
	public void releaseLock() {
		adapter.releaseLock();
	}

	/**
	 * Override of repaint to prevent useless repaints
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		// Repaint requests are dropped while no adapter is attached or repainting is off.
		if (adapter != null && adapter.isRepaint()) {
			super.repaint(tm, x, y, width, height);
		}
	}

	public void rewindLock(int lockcount) {
		getView().rewindLock(lockcount);
	}

	/**
	 * Position the panel as instructed by the view and its bounds.
	 * 
	 * @param x
	 *            the x position of the Panel.
	 * @param y
	 *            the y position of the Panel.
	 * @param width
	 *            the width of the Panel.
	 * @param height
	 *            the height of the Panel.
	 * @param clipX
	 *            the x position of the clip rect (unused).
	 * @param clipY
	 *            the y position of the clip rect (unused).
	 * @param clipWidth
	 *            the width of the clip rect (unused).
	 * @param clipHeight
	 *            the height of the clip rect (unused).
	 */
	public void setBoundsWithClip(int x, int y, int width, int height,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		// The clip arguments are ignored; only the bounds are applied.
		setBounds(x, y, width, height);
	}

	/**
	 * Associates an object with the Panel.
	 * 
	 * @param o
	 *            the data object to associate with the Panel.
	 */
	public void setViewData(Object o) {
		viewData = o;
	}

	public void showTips(boolean showTips) {
		if (showTips) {
			ToolTipManager.sharedInstance().registerComponent(this);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(this);
		}
	}

	/**
	 * The returned count is what rewindLock expects to restore the lock.
	 */
	public int unwindLock() {
		return getView().unwindLock();
	}

	/**
	 * Paints without clearing the background first.
	 * 
	 * @param g
	 *            The Graphics used to paint.
	 */
	public void update(final Graphics g) {
		// Calls paint directly, so the background is not cleared first.
		paint(g);
	}
}
