/*
 * Formats numbers for display with a fixed decimal point, and makes digit-only templates for
 * measuring text.
 */
package com.garretra.middletier.utility;

import java.util.Locale;

public class NumberUtils {

    /**
     * The value with exactly the given number of decimal places, with a decimal point, e.g.
     * 48.85837 for (48.858370123, 5).
     */
    public static String formatDecimal(double value, int places) {
        // Locale.US keeps "." as the separator on every device; places 0 gives a whole number,
        // e.g. "49" for 48.858.
        return String.format(Locale.US, "%." + places + "f", value);
    }

    /**
     * Text of the same form with every digit set to the given one, e.g. "2024/01/15 09:41" with 8
     * gives "8888/88/88 88:88". Measuring the result gives room for any value of that form.
     */
    public static String replaceDigits(String text, int digit) {
        // Only a digit from 0 to 9 keeps the text length the same; 12 would put two characters in
        // place of each digit.
        return text.replaceAll("[0-9]", String.valueOf(digit));
    }
}
