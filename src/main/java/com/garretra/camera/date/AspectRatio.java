/*
 * Recursive Euclid's algorithm for the greatest common divisor of two ints.
 */
package com.garretra.camera.date;

public class AspectRatio {
    /**
     * Greatest common divisor, e.g. 1080 and 1920 give 120 (a 9:16 ratio).
     */
    public static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
