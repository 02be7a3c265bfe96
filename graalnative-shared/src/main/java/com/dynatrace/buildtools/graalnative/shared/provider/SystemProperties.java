/*
 * Abstracts system property lookup and wraps a single named lookup as a Provider that describes
 * itself for messages.
 */
package com.dynatrace.buildtools.graalnative.shared.provider;

public interface SystemProperties {

    String get(String name);

    /**
     * The lookup is deferred, so each get() call reads again through this instance and sees later
     * values.
     */
    default Provider providerFor(String name) {
        return new Provider() {
            @Override
            public String get() {
                return SystemProperties.this.get(name);
            }

            @Override
            public String description() {
                return String.format("system property '%s'", name);
            }
        };
    }
}
