package com.f1j.ui;

/**
 * A platform component that stands for an object of a sheet.
 */
public interface ComponentHandle
{
}
