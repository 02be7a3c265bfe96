/*
 * Serves configuration values from the JVM system properties, with priority 400, the highest of
 * the shown sources.
 */
package com.dynatrace.buildtools.graalnative.shared.config;

public final class SystemPropertiesSource implements QuarkusConfigSource {
    @Override
    public String getValue(String name) {
        return System.getProperty(name);
    }

    @Override
    public int priority() {
        // This is the largest value among the shown sources, ahead of environment (300).
        return 400;
    }

    @Override
    public String description() {
        return "system properties";
    }
}
