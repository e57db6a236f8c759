/*
 * Stand-in for the Android licensing library: thrown when obfuscated data doesn't unobfuscate.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
