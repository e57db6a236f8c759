/*
 * Plain JUnit checks, with no Android runtime, of the string and number helpers.
 */
package com.garretra.middletier.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** StringUtils and NumberUtils, as the stamping code uses them. */
public class TextUtilsTest {

    @Test
    public void splitsExtraTextIntoLinesWithoutBlankOnes() {
        // With the last argument true, the blank line between the two newlines and the empty tail
        // are dropped, and the dot stays inside its line because the split is on newlines only.
        assertArrayEquals(new String[] { "a.b", "c" }, StringUtils.split("a.b\n\nc\n", "\n", true));
        assertTrue(StringUtils.isNullOrEmpty(null));
        assertTrue(StringUtils.isNullOrEmpty(""));
    }

    @Test
    public void formatsNumbersForTheStamp() {
        assertEquals("48.85837  -2.00000",
                NumberUtils.formatDecimal(48.858371, 5) + "  " + NumberUtils.formatDecimal(-2, 5));
        // Every digit becomes 8 while slashes, colon, space and letters stay as they are.
        assertEquals("8888/88/88 88:88 PM", NumberUtils.replaceDigits("2024/01/15 09:41 PM", 8));
    }
}
