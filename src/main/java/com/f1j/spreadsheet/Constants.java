package com.f1j.spreadsheet;

/**
 * Constants shared by the tools of a sheet view.
 */
interface Constants
{
} // interface Constants
