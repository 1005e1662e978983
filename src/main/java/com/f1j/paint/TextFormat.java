package com.f1j.paint;

/**
    The text attributes of a group of labels, such as the labels of an axis,
    which can be turned off as a whole.
*/
public class TextFormat extends TextAttributes {
    public boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
