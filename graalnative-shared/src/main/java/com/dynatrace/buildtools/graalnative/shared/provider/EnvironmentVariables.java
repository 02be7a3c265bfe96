/*
 * Abstracts environment variable lookup and wraps a single named lookup as a Provider that
 * describes itself for messages.
 */
package com.dynatrace.buildtools.graalnative.shared.provider;

public interface EnvironmentVariables {

    String get(String name);

    /**
     * The lookup is deferred, so each get() call reads again through this instance and sees later
     * values.
     */
    default Provider providerFor(String name) {
        return new Provider() {
            @Override
            public String get() {
                return EnvironmentVariables.this.get(name);
            }

            @Override
            public String description() {
                return String.format("environment variable '%s'", name);
            }
        };
    }
}
