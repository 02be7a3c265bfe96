package com.dynatrace.buildtools.graalnative.shared.provider;

/**
 * Represents a means by which a value can be provided. The value provider may be, for example:
 *
 *  - System property
 *  - Environment variable
 */
public interface Provider {
    /**
     * May return null when nothing is set.
     */
    String get();
    String description();
}
