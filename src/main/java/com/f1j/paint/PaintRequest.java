package com.f1j.paint;

/**
    What a painter is asked to paint.
*/
public class PaintRequest {
}
