/*
 * Reads variables from the process environment through one shared instance; the private
 * constructor forces callers to use instance().
 */
package com.dynatrace.buildtools.graalnative.shared.provider;

public class DefaultEnvironmentVariables implements EnvironmentVariables {

    private final static DefaultEnvironmentVariables INSTANCE = new DefaultEnvironmentVariables();

    public static DefaultEnvironmentVariables instance() {
        return INSTANCE;
    }

    @Override
    public String get(String name) {
        // Returns null when the variable is unset.
        return System.getenv(name);
    }

    private DefaultEnvironmentVariables() { }
}
