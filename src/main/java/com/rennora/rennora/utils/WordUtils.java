package com.rennora.rennora.utils;

/**
 * Word wrapping as in commons-lang WordUtils.wrap(String, int): lines break at spaces, a word
 * longer than the line is kept whole, and leading spaces of a new line are dropped.
 */
public class WordUtils {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private WordUtils() {
    }

    public static String wrap(String str, int wrapLength) {
        if (str == null) {
            return null;
        }
        if (wrapLength < 1) {
            wrapLength = 1;
        }

        final int length = str.length();
        int offset = 0;
        StringBuilder wrapped = new StringBuilder(length + 32);

        while (length - offset > wrapLength) {
            if (str.charAt(offset) == ' ') {
                offset++;
                continue;
            }

            // The last space that still lets the line fit; failing that, the first one after it.
            int breakAt = str.lastIndexOf(' ', wrapLength + offset);
            if (breakAt < offset) {
                breakAt = str.indexOf(' ', wrapLength + offset);
            }

            if (breakAt < 0) {
                break;
            }

            wrapped.append(str, offset, breakAt).append(LINE_SEPARATOR);
            offset = breakAt + 1;
        }

        wrapped.append(str.substring(offset));
        return wrapped.toString();
    }
}
