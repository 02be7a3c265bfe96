/*
 * Fluent builder for the native-image argument list that brings in the agent feature: the feature
 * jar on the classpath with its feature class enabled, optionally the graalnative module jar on
 * the module path with native access, and HTTP and HTTPS URL protocols. Setters store a value and
 * return this. build and buildWithPlaceholders assemble a fresh list on each call, so the builder
 * can be reused.
 */
package com.dynatrace.buildtools.graalnative.shared;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class NativeImageBuildArgsBuilder {

  /**
   * Must be set before building: it becomes the argument after -cp, and List.of rejects a null
   * element.
   */
  private String oneagentGraalNativeFeatureJarPath;
  private String oneagentjavaGraalNativeJarPath;
  private boolean enableNativeAccess = false;
  private boolean enableUrlProtocols = true;

  public NativeImageBuildArgsBuilder oneagentGraalNativeFeatureJarPath(
      String oneagentGraalNativeFeatureJarPath) {
    this.oneagentGraalNativeFeatureJarPath = oneagentGraalNativeFeatureJarPath;
    return this;
  }

  public NativeImageBuildArgsBuilder oneagentGraalNativeFeatureJar(
      File oneagentGraalNativeFeatureJar) {
    return oneagentGraalNativeFeatureJarPath(oneagentGraalNativeFeatureJar.getAbsolutePath());
  }

  public NativeImageBuildArgsBuilder oneagentjavaGraalNativeJarPath(
      String oneagentjavaGraalNativeJarPath) {
    this.oneagentjavaGraalNativeJarPath = oneagentjavaGraalNativeJarPath;
    return this;
  }

  public NativeImageBuildArgsBuilder oneagentjavaGraalNativeJar(File oneagentjavaGraalNativeJar) {
    return oneagentjavaGraalNativeJarPath(oneagentjavaGraalNativeJar.getAbsolutePath());
  }

  public NativeImageBuildArgsBuilder enableNativeAccess(boolean enableNativeAccess) {
    this.enableNativeAccess = enableNativeAccess;
    return this;
  }

  public NativeImageBuildArgsBuilder enableUrlProtocols(boolean enableUrlProtocols) {
    this.enableUrlProtocols = enableUrlProtocols;
    return this;
  }

  public ArrayList<String> build() {
    ArrayList<String> buildArgs = getDefaultBuildArgs();

    // The module jar is optional; when its path is unset, neither -p nor the native-access flag is
    // emitted, even if enableNativeAccess is true.
    if (oneagentjavaGraalNativeJarPath != null) {
      buildArgs.add("-p");
      buildArgs.add(oneagentjavaGraalNativeJarPath);
      if (enableNativeAccess) {
        buildArgs.add("--enable-native-access=" + Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME);
      }
    }

    if (enableUrlProtocols) {
      // One argument holding a comma-separated list; the Quarkus builder has to escape this same
      // comma.
      buildArgs.add("--enable-url-protocols=http,https");
    }

    return buildArgs;
  }

  /**
   * Emits the default arguments followed by one ${name} token per placeholder: 'a' and 'b' give
   * [-cp, <jar>, --features=..., ${a}, ${b}]. The module and URL settings are ignored here.
   */
  public ArrayList<String> buildWithPlaceholders(String... placeholders) {
    ArrayList<String> buildArgs = getDefaultBuildArgs();

    for (String placeholder : placeholders) {
      buildArgs.add(String.format("${%s}", placeholder));
    }

    return buildArgs;
  }

  private ArrayList<String> getDefaultBuildArgs() {
    return new ArrayList<>(
        List.of(
            "-cp", oneagentGraalNativeFeatureJarPath, "--features=" + Constants.ONEAGENT_FEATURE_FQN));
  }
}
