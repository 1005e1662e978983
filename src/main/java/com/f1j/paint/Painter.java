package com.f1j.paint;

/**
    Paints a request on a device of a platform.
*/
public abstract class Painter {
}
