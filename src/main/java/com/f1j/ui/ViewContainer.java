package com.f1j.ui;

/**
 * The platform component that shows a sheet view.
 */
public interface ViewContainer extends ComponentHandle
{
}
