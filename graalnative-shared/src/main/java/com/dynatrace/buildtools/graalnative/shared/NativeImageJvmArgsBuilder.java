/*
 * Builds the JVM arguments that load the build-time agent native library into the native-image
 * builder JVM through a single -agentpath option.
 */
package com.dynatrace.buildtools.graalnative.shared;

import java.io.File;
import java.util.ArrayList;

public class NativeImageJvmArgsBuilder {

  private String buildTimeAgentLibPath;
  private String buildTimeAgentOptions;

  public NativeImageJvmArgsBuilder buildTimeAgentLibPath(String buildTimeAgentLibPath) {
    this.buildTimeAgentLibPath = buildTimeAgentLibPath;
    return this;
  }

  public NativeImageJvmArgsBuilder buildTimeAgentLib(File buildTimeAgentLib) {
    return buildTimeAgentLibPath(buildTimeAgentLib.getAbsolutePath());
  }

  public NativeImageJvmArgsBuilder buildTimeAgentOptions(String buildTimeAgentOptions) {
    this.buildTimeAgentOptions = buildTimeAgentOptions;
    return this;
  }

  /**
   * Options are appended after '=' only when non-empty: path /a/lib.so with options x=1 gives
   * -agentpath:/a/lib.so=x=1, while null or empty options give -agentpath:/a/lib.so.
   */
  public ArrayList<String> build() {
    ArrayList<String> jvmArgs = new ArrayList<>();

    if (buildTimeAgentOptions != null && !buildTimeAgentOptions.isEmpty()) {
      jvmArgs.add(String.format("-agentpath:%s=%s", buildTimeAgentLibPath, buildTimeAgentOptions));
    } else {
      jvmArgs.add(String.format("-agentpath:%s", buildTimeAgentLibPath));
    }

    return jvmArgs;
  }
}
