package com.f1j.mvc;

/**
 * What an object's hit test is told about the tool that asks: the tool itself.
 */
public interface HitTestContext
{
}
