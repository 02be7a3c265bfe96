/*
 * Looks up the GraalVM and Quarkus Maven plugins declared in a project by their groupId:artifactId
 * keys, returning null when absent.
 */
package com.dynatrace.buildtools.graalnative;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;

public final class PluginUtils {

  public static Plugin getGraalVmPlugin(MavenProject project) {
    return project.getPlugin("org.graalvm.buildtools:native-maven-plugin");
  }

  /**
   * Prefers the io.quarkus.platform coordinates and falls back to io.quarkus; the result is null
   * only if neither is declared.
   */
  public static Plugin getQuarkusPlugin(MavenProject project) {
    Plugin quarkusPlugin = project.getPlugin("io.quarkus.platform:quarkus-maven-plugin");
    if (quarkusPlugin != null) {
      return quarkusPlugin;
    }
    return project.getPlugin("io.quarkus:quarkus-maven-plugin");
  }

  private PluginUtils() {}
}
