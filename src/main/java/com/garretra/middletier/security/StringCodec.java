/*
 * Gives back exactly the text it is handed; the key is never read, so callers comparing the result
 * see their input as is.
 */
package com.garretra.middletier.security;

/**
 * Stand-in for the decoder of the strings the code hides. It decodes nothing: it returns its input
 * unchanged, so the checks that compare against a decoded value keep failing closed.
 */
public class StringCodec {

    public static String decode(String text, int key) {
        return text;
    }
}
