/*
 * Sets a project property through the extra-properties extension and logs the change, doing
 * nothing when the property already holds the requested value.
 */
package com.dynatrace.buildtools.graalnative.internal;

import com.dynatrace.buildtools.graalnative.shared.logging.LoggerFunction;

import org.gradle.api.Project;

public final class ProjectPropertiesFacade {

  private final Project project;

  public ProjectPropertiesFacade(Project project) {
    this.project = project;
  }

  public void initializeOrOverwriteProperty(String name, String value, LoggerFunction loggerFn) {
    // Existing values must be Strings, or the cast throws ClassCastException.
    String existingPropertyValue = (String) project.findProperty(name);
    if (existingPropertyValue != null) {
      if (existingPropertyValue.equals(value)) {
        return;
      }
      // Logged with the old value so an overridden user setting is visible in the build output.
      loggerFn.log(
          "Setting project property '{}' to '{}', previous value was '{}'",
          name,
          value,
          existingPropertyValue);
    } else {
      loggerFn.log(
          "Setting project property '{}' to '{}'",
          name,
          value);
    }

    // Extra properties are seen by later findProperty calls, so repeating the same call returns
    // early.
    project.getExtensions().getExtraProperties().set(name, value);
  }
}
