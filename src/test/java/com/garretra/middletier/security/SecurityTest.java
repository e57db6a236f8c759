/*
 * Checks that FileNames.toFileName turns a whole path into one name with no slash or "..", and
 * that different paths give different names.
 */
package com.garretra.middletier.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void makesAPathOneFolderName() {
        String name = FileNames.toFileName("/storage/emulated/0/DCIM/../Camera" + "Gallery");
        assertFalse(name.contains("/"));
        assertFalse(name.contains(".."));
        assertNotEquals(FileNames.toFileName("/DCIM/A"), FileNames.toFileName("/DCIM/B"));
    }
}
