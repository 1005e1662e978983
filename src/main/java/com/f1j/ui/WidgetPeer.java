package com.f1j.ui;

/**
 * A platform widget that shows a form control of a sheet.
 */
public interface WidgetPeer extends ComponentHandle
{
}
