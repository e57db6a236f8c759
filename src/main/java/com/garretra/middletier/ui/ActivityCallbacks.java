package com.garretra.middletier.ui;

/**
 * Marks a screen of this library. It has no member: nothing calls one.
 */
public interface ActivityCallbacks {
}
