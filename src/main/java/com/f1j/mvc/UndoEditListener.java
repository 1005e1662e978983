package com.f1j.mvc;

/**
 * A frame that keeps the undoable edits of the views it holds.
 */
public interface UndoEditListener
{
}
