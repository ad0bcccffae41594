/*
 * Derives a display title from a library path by dropping trailing separators and keeping the text
 * after the last forward or back slash.
 */
package com.dortedex.aam.admin.util;

/**
 * Helpers for library items.
 */
public class LibraryUtil {

    private LibraryUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Title shown for an item that has none: the last element of its library path, for example
     * "jingles\\morning.mp3" gives "morning.mp3". Both slash kinds separate elements and a trailing
     * separator is ignored. A null path gives null.
     */
    public static String getFileTitle(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path;
        // The length > 1 bound leaves a lone separator untouched, so "/" gives "" and "a/b//"
        // gives "b"; a path with no separator is returned whole.
        while (trimmed.length() > 1 && (trimmed.endsWith("/") || trimmed.endsWith("\\"))) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int separator = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        return separator >= 0 ? trimmed.substring(separator + 1) : trimmed;
    }
}
