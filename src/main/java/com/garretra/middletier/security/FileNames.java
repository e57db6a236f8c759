/*
 * Turns a filesystem path into a string usable as a single folder name by replacing every
 * character outside ASCII letters and digits.
 */
package com.garretra.middletier.security;

public class FileNames {

    /**
     * A path made into one safe folder name: each character other than a letter or digit becomes
     * '_', so "/storage/DCIM/Camera" gives "_storage_DCIM_Camera". Never empty.
     */
    public static String toFileName(String path) {
        String name = path.replaceAll("[^A-Za-z0-9]", "_");
        return name.isEmpty() ? "_" : name;
    }
}
