/*
 * Exposes a Maven project's properties as a Quarkus configuration source, so Quarkus settings
 * defined in the POM can be looked up by name.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;

import org.apache.maven.project.MavenProject;

public final class ProjectPropertiesSource implements QuarkusConfigSource {

  private final MavenProject project;

  public ProjectPropertiesSource(MavenProject project) {
    this.project = project;
  }

  @Override
  public String getValue(String name) {
    // Returns null when the project defines no property with this name.
    return project.getProperties().getProperty(name);
  }

  @Override
  public int priority() {
    // Fixed priority of 200, weighed against other sources when several define the same key.
    return 200;
  }

  @Override
  public String description() {
    return "project properties";
  }
}
