package com.f1j.spreadsheet;

/**
 * A workbook as a view shows it.
 */
public interface Book
{
} // interface Book
