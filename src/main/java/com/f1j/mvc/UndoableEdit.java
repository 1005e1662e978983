package com.f1j.mvc;

import com.seldelor.util.F1Exception;

/**
 * An edit that a view can undo and redo.
 */
public interface UndoableEdit
{
	/**
	 * Drop what the edit keeps.
	 */
	void dispose();

	String getName();

	/**
	 * Undo the edit.
	 */
	void apply() throws F1Exception;

	void redo() throws F1Exception;
}
