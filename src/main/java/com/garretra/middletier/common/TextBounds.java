/*
 * Immutable width and height fixed at construction. The getters return them unchanged, and nothing
 * checks that either value is positive.
 */
package com.garretra.middletier.common;

/**
 * Width and height in pixels of a measured text.
 */
public class TextBounds {

    private final int width;
    private final int height;

    public TextBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
