package com.seldelor.util;

/**
 * Tags a record that describes the style of a dialog control.
 */
public interface Styled
{
}
