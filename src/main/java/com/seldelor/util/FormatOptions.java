package com.seldelor.util;

/**
 * Options for formatting a value; none are defined yet.
 */
class FormatOptions
{
} // class FormatOptions
