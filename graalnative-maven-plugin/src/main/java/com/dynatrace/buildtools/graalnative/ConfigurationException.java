/*
 * Checked exception for invalid plugin configuration; its message gets a fixed prefix and
 * printf-style formatting.
 */
package com.dynatrace.buildtools.graalnative;

public class ConfigurationException extends Exception {

    public ConfigurationException(String format, Object... args) {
        super("Dynatrace Graal native Maven plugin: configuration error: " + String.format(format, args));
    }
}
