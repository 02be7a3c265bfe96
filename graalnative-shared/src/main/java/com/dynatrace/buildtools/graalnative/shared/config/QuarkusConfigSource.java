/*
 * Contract for a named lookup of configuration values; the shown implementations return null for
 * an unknown name.
 */
package com.dynatrace.buildtools.graalnative.shared.config;

public interface QuarkusConfigSource {
    String getValue(String name);

    int priority();

    String description();
}
