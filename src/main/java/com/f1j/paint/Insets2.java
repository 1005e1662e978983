package com.f1j.paint;

/**
    A rectangle held by its four edges; right and bottom are exclusive.
*/
public class Insets2 {
    public int left, top, right, bottom;
}
