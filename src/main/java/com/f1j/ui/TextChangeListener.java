package com.f1j.ui;

/**
 * Told of the changes in a text editor: code 1 attributes, 2 an insert, 3 a removal, 4 the
 * caret, at offset over length characters.
 */
public interface TextChangeListener
{
	void textChanged(TextInput source, int code, int offset, int length);
}
