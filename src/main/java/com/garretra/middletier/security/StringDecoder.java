/*
 * Forwards text and key to StringCodec.decode and returns its result unchanged, so both names
 * behave the same.
 */
package com.garretra.middletier.security;

/**
 * Stand-in for the decoder of the strings the code hides, under a second name. Like StringCodec it
 * decodes nothing and returns its input unchanged.
 */
public class StringDecoder {

    public static String decode(String text, int key) {
        return StringCodec.decode(text, key);
    }
}
