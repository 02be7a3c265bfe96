/*
 * Exposes Gradle project properties as a Quarkus configuration source: a lookup returns the
 * property's string form, or null when it is absent.
 */
package com.dynatrace.buildtools.graalnative.internal;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;

import org.gradle.api.Project;

public final class ProjectPropertiesSource implements QuarkusConfigSource {

  private final Project project;

  public ProjectPropertiesSource(Project project) {
    this.project = project;
  }

  @Override
  public String getValue(String name) {
    // findProperty also covers extra properties, so values set through ProjectPropertiesFacade are
    // visible here.
    Object propertyValue = project.findProperty(name);
    if (propertyValue == null) {
      return null;
    }
    return propertyValue.toString();
  }

  @Override
  public int priority() {
    // Returned unchanged; how it ranks against other sources is decided by the code consuming
    // QuarkusConfigSource.
    return 410;
  }

  @Override
  public String description() {
    return "project properties";
  }
}
