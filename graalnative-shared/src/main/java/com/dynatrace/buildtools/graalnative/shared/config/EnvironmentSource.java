/*
 * Looks up a configuration name in the process environment, trying three forms in turn: the exact
 * name, then the name with every non-alphanumeric code point replaced by '_', then that form
 * uppercased. For example, "quarkus.native.enabled" tries itself, then "quarkus_native_enabled",
 * then "QUARKUS_NATIVE_ENABLED", and returns the first non-null value or null.
 */
package com.dynatrace.buildtools.graalnative.shared.config;

import java.util.Locale;

public final class EnvironmentSource implements QuarkusConfigSource {
    @Override
    public String getValue(String name) {
        String value = System.getenv(name);
        if (value != null) {
            return value;
        }
        String replacedName = replaceNonAlphanumericCharsWithUnderscore(name);
        value = System.getenv(replacedName);
        if (value != null) {
            return value;
        }

        return System.getenv(replacedName.toUpperCase(Locale.ROOT));
    }

    @Override
    public int priority() {
        // This priority sits between system properties (400) and application.properties (250).
        return 300;
    }

    @Override
    public String description() {
        return "environment";
    }

    /**
     * @param input The string this method replaces all chars in that aren't alphabetic or digits
     * @return A string where all non alphanumeric chars are replaced with '_'
     */
    private static String replaceNonAlphanumericCharsWithUnderscore(String input) {
        // Character.isAlphabetic also accepts non-ASCII letters, so "é" is kept, while '.', '-'
        // and '/' each become '_'.
        return input.codePoints()
                .map(codePoint -> {
                    if (!Character.isAlphabetic(codePoint) && !Character.isDigit(codePoint)) {
                        return '_';
                    } else {
                        return codePoint;
                    }
                })
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }
}
