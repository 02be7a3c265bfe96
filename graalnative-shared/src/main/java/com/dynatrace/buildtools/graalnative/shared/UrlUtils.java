/*
 * Normalizes an environment URL: surrounding whitespace is trimmed, every trailing slash is
 * removed, and the apps host forms are rewritten to their environment host forms.
 */
package com.dynatrace.buildtools.graalnative.shared;

final class UrlUtils {

    public static String normalizeEnvironmentUrl(String environmentUrl) {
        String normalizedEnvironmentUrl = environmentUrl.strip();
        // strip trailing slashes
        normalizedEnvironmentUrl = stripTrailing('/', normalizedEnvironmentUrl);
        // replace apps domain with environment domain
        normalizedEnvironmentUrl = normalizedEnvironmentUrl.replace(".apps.dynatracelabs.", ".dynatracelabs.");
        normalizedEnvironmentUrl = normalizedEnvironmentUrl.replace(".apps.dynatrace.", ".live.dynatrace.");
        return normalizedEnvironmentUrl;
    }

    private static String stripTrailing(char trailingChar, String text) {
        if (text.isEmpty()) {
            return text;
        }

        int numTrailingChars = 0;
        for (int i = text.length() - 1; i >= 0 && text.charAt(i) == trailingChar; i--) {
            numTrailingChars++;
        }

        return text.substring(0, text.length() - numTrailingChars);
    }

    private UrlUtils() {
        // util class
    }
}
