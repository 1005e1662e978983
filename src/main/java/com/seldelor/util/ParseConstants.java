package com.seldelor.util;

/**
 * Tags the classes that scan text into tokens.
 */
public interface ParseConstants
{
}
