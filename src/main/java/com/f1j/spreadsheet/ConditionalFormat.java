package com.f1j.spreadsheet;

/**
 * One condition of a conditional format: its one or two formulas.
 */
public class ConditionalFormat
{
	public Formula m_formula1;
	public Formula m_formula2;
} // class ConditionalFormat
