/*
 * Reads JVM system properties through one shared instance, so callers can depend on the
 * SystemProperties interface.
 */
package com.dynatrace.buildtools.graalnative.shared.provider;

public class DefaultSystemProperties implements SystemProperties {

    private final static DefaultSystemProperties INSTANCE = new DefaultSystemProperties();

    public static DefaultSystemProperties instance() {
        return INSTANCE;
    }

    @Override
    public String get(String name) {
        // Returns null when the property is not set.
        return System.getProperty(name);
    }

    private DefaultSystemProperties() { }
}
