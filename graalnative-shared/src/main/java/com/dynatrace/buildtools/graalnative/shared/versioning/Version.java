package com.dynatrace.buildtools.graalnative.shared.versioning;

import java.util.Arrays;

/**
 * A dot-separated numeric version, compared part by part from the left; a missing part counts as
 * 0, so "2.2" equals "2.2.0".
 */
public final class Version implements Comparable<Version> {

    private final String text;
    private final int[] parts;

    /**
     * Throws NumberFormatException when a part is not a number.
     */
    public static Version from(String text) {
        String trimmed = text.trim();
        // split drops trailing empty strings, so "2.2." parses as 2.2. An empty text or "1..2"
        // throws, as does a part above Integer.MAX_VALUE.
        int[] parts = Arrays.stream(trimmed.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return new Version(trimmed, parts);
    }

    private Version(String text, int[] parts) {
        this.text = text;
        this.parts = parts;
    }

    /**
     * equals is not overridden, so "2.2" and "2.2.0" compare as 0 yet are not equal.
     */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }
}
