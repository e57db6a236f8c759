/*
 * Small string helpers: a null-or-empty test, and a literal split that can drop empty pieces.
 */
package com.garretra.middletier.utility;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Splits text at each occurrence of separator, taken literally (not as a pattern). With
     * ignoreEmpty the empty pieces, such as those of blank lines, are left out.
     */
    public static String[] split(String text, String separator, boolean ignoreEmpty) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        // Each search starts after the last separator found, so split("a,,b", ",", false) gives
        // "a", "", "b", while ignoreEmpty gives "a", "b".
        while ((index = text.indexOf(separator, start)) >= 0) {
            addPart(parts, text.substring(start, index), ignoreEmpty);
            start = index + separator.length();
        }
        // The rest after the last separator is always considered, so "a," gives "a" and "" without
        // ignoreEmpty; text with no separator gives one piece.
        addPart(parts, text.substring(start), ignoreEmpty);
        return parts.toArray(new String[0]);
    }

    private static void addPart(List<String> parts, String part, boolean ignoreEmpty) {
        if (!ignoreEmpty || part.length() > 0) {
            parts.add(part);
        }
    }
}
