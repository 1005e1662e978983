package com.f1j.awt;

/**
 * The AWT text area that the text editors of this package extend.
 */
public class TextArea extends java.awt.TextArea
{
	public static final long serialVersionUID = 1L;
}
