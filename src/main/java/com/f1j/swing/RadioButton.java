/*
 * A JRadioButton peer that hands painting, mouse handling, bounds, view data and action events to
 * a CtrlBase built around it, and keeps the SheetView it was given. superPaint and
 * superProcessMouseEvent reach the inherited JRadioButton behaviour that the overrides of paint
 * and processMouseEvent would otherwise bypass.
 */
package com.f1j.swing;

import com.f1j.mvc.SheetView;
import com.f1j.paint.BoundsSink;
import com.f1j.ui.ComponentHandle;
import com.f1j.ui.RadioComponent;
import com.f1j.ui.WidgetPeer;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButton;

public class RadioButton extends JRadioButton implements ActionListener,
		ControlPeer, WidgetPeer, RadioComponent {

	public static final long serialVersionUID = 1L;
	private transient SheetView view;
	private transient CtrlBase control;

	public RadioButton(SheetView view) {
		// Clicks never move keyboard focus to the button, which matches isFocus always returning
		// false.
		setRequestFocusEnabled(false);
		this.view = view;
		this.control = new CtrlBase(this);

		// The button listens to itself, so each action event is forwarded to control.
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent event) {
		control.actionPerformed(event);
	}

	public void destroy() {
	}

	public void getBounds(BoundsSink b) {
		control.getBounds(b);
	}

	public ComponentHandle getThis() {
		return this;
	}

	public SheetView getView() {
		return view;
	}

	public Object getViewData() {
		return control.getViewData();
	}

	public boolean isFocus() {
		return false;
	}

	public void paint(Graphics g) {
		control.paint(g);
	}

	/**
	 * Mouse events go to control instead of the default Swing handling.
	 */
	protected void processMouseEvent(MouseEvent me) {
		control.processMouseEvent(me);
	}

	public void remove() {
		control.remove();
	}

	public void setBoundsWithClip(int x, int y, int width, int height,
			int clipX, int clipY, int clipW, int clipH) {
		control.setBoundsWithClip(x, y, width, height, clipX, clipY, clipW,
				clipH);
	}

	public void setViewData(Object object) {
		control.setViewData(object);

	}

	public void superPaint(Graphics g) {
		super.paint(g);
	}

	public void superProcessMouseEvent(MouseEvent me) {
		super.processMouseEvent(me);
	}

}
