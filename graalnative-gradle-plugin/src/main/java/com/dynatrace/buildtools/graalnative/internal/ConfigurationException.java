/*
 * Gradle build failure for invalid plugin configuration; every message gets a fixed prefix naming
 * the plugin and the error kind.
 */
package com.dynatrace.buildtools.graalnative.internal;

import org.gradle.api.GradleException;

public class ConfigurationException extends GradleException {

  public ConfigurationException(String message) {
    super("Dynatrace Graal native Gradle plugin: configuration error: " + message);
  }
}
