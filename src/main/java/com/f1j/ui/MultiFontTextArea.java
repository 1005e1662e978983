package com.f1j.ui;

/**
 * The platform editor of the text of a text box, shown over the box while it is edited.
 */
public interface MultiFontTextArea extends TextInput, ComponentHandle
{
	void setWantsMouseEvents(boolean wants);

	void setBounds(int x, int y, int width, int height);

	void requestFocus();

	void select(int start, int end);
}
