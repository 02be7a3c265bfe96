/*
 * Builds one comma-separated string for the Quarkus additional native build args property. It
 * combines any value already configured with the agent feature, the optional module jar, URL
 * protocols, the build-time agent path and extra user arguments. Commas separate entries, so a
 * comma inside an entry is written as backslash-comma, and backslashes in paths are doubled. build
 * reads the config sources and setter values when it is called, and the logger reports a
 * pre-existing value.
 */
package com.dynatrace.buildtools.graalnative.shared;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigValue;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import java.io.File;
import java.util.List;

public final class QuarkusBuildArgsBuilder {

  private final DynatraceLogger logger;

  private String buildTimeAgentLibPath;
  private String oneagentGraalNativeFeatureJarPath;
  private String oneagentjavaGraalNativeJarPath;
  private boolean enableNativeAccess = false;
  private String buildTimeAgentOptions;
  /**
   * Searched through QuarkusConfigValue for an existing additional-build-args value, which is
   * kept.
   */
  private List<QuarkusConfigSource> quarkusConfigSources;
  private List<String> additionalBuildArgs;
  private boolean enableUrlProtocols = true;

  public QuarkusBuildArgsBuilder(DynatraceLogger logger) {
    this.logger = logger;
  }

  public QuarkusBuildArgsBuilder buildTimeAgentLibPath(String buildTimeAgentLibPath) {
    this.buildTimeAgentLibPath = buildTimeAgentLibPath;
    return this;
  }

  public QuarkusBuildArgsBuilder buildTimeAgentLib(File buildTimeAgentLib) {
    return buildTimeAgentLibPath(buildTimeAgentLib.getAbsolutePath());
  }

  public QuarkusBuildArgsBuilder oneagentGraalNativeFeatureJarPath(
      String oneagentGraalNativeFeatureJarPath) {
    this.oneagentGraalNativeFeatureJarPath = oneagentGraalNativeFeatureJarPath;
    return this;
  }

  public QuarkusBuildArgsBuilder oneagentGraalNativeFeatureJar(File oneagentGraalNativeFeatureJar) {
    return oneagentGraalNativeFeatureJarPath(oneagentGraalNativeFeatureJar.getAbsolutePath());
  }

  public QuarkusBuildArgsBuilder oneagentjavaGraalNativeJarPath(
      String oneagentjavaGraalNativeJarPath) {
    this.oneagentjavaGraalNativeJarPath = oneagentjavaGraalNativeJarPath;
    return this;
  }

  public QuarkusBuildArgsBuilder oneagentjavaGraalNativeJar(File oneagentjavaGraalNativeJar) {
    return oneagentjavaGraalNativeJarPath(oneagentjavaGraalNativeJar.getAbsolutePath());
  }

  public QuarkusBuildArgsBuilder enableNativeAccess(boolean enableNativeAccess) {
    this.enableNativeAccess = enableNativeAccess;
    return this;
  }

  public QuarkusBuildArgsBuilder buildTimeAgentOptions(String buildTimeAgentOptions) {
    this.buildTimeAgentOptions = buildTimeAgentOptions;
    return this;
  }

  public QuarkusBuildArgsBuilder quarkusConfigSources(List<QuarkusConfigSource> quarkusConfigSources) {
    this.quarkusConfigSources = quarkusConfigSources;
    return this;
  }

  public QuarkusBuildArgsBuilder additionalBuildArgs(List<String> additionalBuildArgs) {
    this.additionalBuildArgs = additionalBuildArgs;
    return this;
  }

  public QuarkusBuildArgsBuilder enableUrlProtocols(boolean enableUrlProtocols) {
    this.enableUrlProtocols = enableUrlProtocols;
    return this;
  }

  public String build() {
    StringBuilder additionalBuildArgsBuilder = new StringBuilder();

    // An existing value comes first and is followed by a comma, so the agent arguments are added
    // after the user's own instead of replacing them.
    QuarkusConfigValue.getEffectiveConfigValue(Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS, quarkusConfigSources).ifPresent(additionalBuildArgsSource -> {
      logger.info("Found existing '%s' from config source %s: '%s'", Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS, additionalBuildArgsSource.description(), additionalBuildArgsSource.value());
      additionalBuildArgsBuilder.append(additionalBuildArgsSource.value()).append(',');
    });

    // The feature jar path is required: escapePath calls replace on it, so a null path throws.
    additionalBuildArgsBuilder.append("-cp,").append(escapePath(oneagentGraalNativeFeatureJarPath)).append(",");
    additionalBuildArgsBuilder.append("--features=").append(Constants.ONEAGENT_FEATURE_FQN).append(",");

    if (oneagentjavaGraalNativeJarPath != null) {
      additionalBuildArgsBuilder.append("-p,").append(escapePath(oneagentjavaGraalNativeJarPath)).append(",");
      if (enableNativeAccess) {
        additionalBuildArgsBuilder.append("--enable-native-access=").append(Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME).append(",");
      }
    }

    if (enableUrlProtocols) {
      // The comma between http and https is escaped so that it stays inside one argument instead
      // of splitting it into two entries.
      additionalBuildArgsBuilder.append("--enable-url-protocols=http\\,https,");
    }

    // The -J prefix passes the agentpath option to the builder JVM. Backslashes are doubled first,
    // then option commas are escaped, so options a=1,b=2 become a=1\,b=2.
    additionalBuildArgsBuilder.append("-J-agentpath:").append(escapePath(buildTimeAgentLibPath));
    if (buildTimeAgentOptions != null && !buildTimeAgentOptions.isEmpty()) {
      additionalBuildArgsBuilder.append("=").append(escapePath(buildTimeAgentOptions).replace(",", "\\,"));
    }
    // Terminating comma after the agent entry; every entry, including the last, ends with a comma.
    additionalBuildArgsBuilder.append(",");

    if (additionalBuildArgs != null) {
      for (String additionalBuildArg : additionalBuildArgs) {
        // Each user argument is escaped the same way, so -Dx=C:\dir,y becomes -Dx=C:\\dir\,y; the
        // finished string keeps its trailing comma.
        additionalBuildArgsBuilder.append(escapePath(additionalBuildArg).replace(",", "\\,")).append(",");
      }
    }

    return additionalBuildArgsBuilder.toString();
  }

  /**
   * Doubles each backslash, so C:\a\b becomes C:\\a\\b, keeping path backslashes distinct from the
   * backslash that escapes commas.
   */
  private static String escapePath(String path) {
    return path.replace("\\", "\\\\");
  }
}
