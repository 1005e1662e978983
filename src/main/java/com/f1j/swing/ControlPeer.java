package com.f1j.swing;

import com.f1j.awt.MouseDelegate;

import java.awt.Graphics;

/**
 * A Swing control that CtrlBase paints and handles the mouse for; it hands the default painting
 * of its Swing class back through superPaint.
 */
public interface ControlPeer extends MouseDelegate
{
	void superPaint(Graphics g);
}
