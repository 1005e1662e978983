package com.f1j.ui;

/**
 * The platform component of an option button.
 */
public interface RadioComponent extends ComponentHandle
{
	void setLabel(String label);

	void setSelected(boolean selected);
}
