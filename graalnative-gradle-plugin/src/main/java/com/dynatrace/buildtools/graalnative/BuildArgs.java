/*
 * Builds the native-image builder arguments that put the agent's feature jar on the class path,
 * enable that feature and the http and https URL protocols, and attach the build-time agent
 * library. There are two output forms. One is a single comma-joined string for Quarkus's
 * additional-build-args property, where commas and backslashes inside values must be escaped. The
 * other is a plain list of separate arguments. getAgentPath produces the standalone -agentpath
 * option, and the class keeps no state.
 */
package com.dynatrace.buildtools.graalnative;

import java.io.File;
import java.util.List;

public final class BuildArgs {

    public static String getQuarkusBuildArgs(
            String existingAdditionalBuildArgs,
            File buildAgentLib,
            File oneagentGraalNativeFeatureJar,
            String agentOptions) {
      // Delegates with a null list, so no caller-supplied arguments are appended.
      return getQuarkusBuildArgs(
          existingAdditionalBuildArgs, buildAgentLib, oneagentGraalNativeFeatureJar, agentOptions, null);
    }

    public static String getQuarkusBuildArgs(
            String existingAdditionalBuildArgs,
            File buildAgentLib,
            File oneagentGraalNativeFeatureJar,
            String agentOptions,
            List<String> additionalBuildArgs) {

        StringBuilder additionalBuildArgsBuilder = new StringBuilder();
        // Existing arguments come first. A null or empty value adds nothing, so the result never
        // starts with a comma.
        if (existingAdditionalBuildArgs != null && !existingAdditionalBuildArgs.isEmpty()) {
            additionalBuildArgsBuilder.append(existingAdditionalBuildArgs).append(",");
        }

        // add class path of oneagentjava's feature impl to image builder
        additionalBuildArgsBuilder.append("-cp,").append(escapePath(oneagentGraalNativeFeatureJar.getAbsolutePath())).append(",");

        // add oneagent feature to native app
        additionalBuildArgsBuilder.append("--features=").append(Constants.ONEAGENT_FEATURE_FQN).append(",");

        // The backslash keeps "http,https" as one argument when the property is split on commas.
        additionalBuildArgsBuilder.append("--enable-url-protocols=http\\,https,");

        // attach the native build-time agent to the image builder JVM
        additionalBuildArgsBuilder.append("-J-agentpath:").append(escapePath(buildAgentLib.getAbsolutePath()));
        // Empty or null options omit the "=" entirely. For example, options "a=1,b=2" become
        // "=a=1\,b=2".
        if (agentOptions != null && !agentOptions.isEmpty()) {
            // escape agent options & escape commas with backslash (due to parameter parsing of quarkus 'quarkus.native.additional-build-args')
            additionalBuildArgsBuilder.append("=").append(escapePath(agentOptions).replace(",", "\\,"));
        }
        // Each segment ends with a comma, so the returned string always ends with one.
        additionalBuildArgsBuilder.append(",");

        if (additionalBuildArgs != null) {
            for (String additionalBuildArg : additionalBuildArgs) {
                // Extra arguments are appended exactly as given, with no escaping.
                additionalBuildArgsBuilder.append(additionalBuildArg).append(",");
            }
        }

        return additionalBuildArgsBuilder.toString();
    }

    /**
     * Because each element stays a separate argument, no escaping is applied here.
     */
    public static List<String> getBuildArgs(File oneagentGraalNativeFeatureJar) {
        return List.of(
                // add class path of oneagentjava's feature impl to image builder
                "-cp", oneagentGraalNativeFeatureJar.getAbsolutePath(),
                // add oneagent feature to native app
                "--features=" + Constants.ONEAGENT_FEATURE_FQN,
                "--enable-url-protocols=http,https"
        );
    }

    public static String getAgentPath(File buildAgentLib, String agentOptions) {
        // Only null omits the options. An empty string still yields a trailing "=", unlike the
        // Quarkus variant. For example, "/a/lib.so" with "x=1" gives "-agentpath:/a/lib.so=x=1".
        if (agentOptions != null) {
            return String.format("-agentpath:%s=%s", buildAgentLib.getAbsolutePath(), agentOptions);
        }
        return String.format("-agentpath:%s", buildAgentLib.getAbsolutePath());
    }

    /**
     * Doubles every backslash, so "C:\a" becomes "C:\\a" and reads back unchanged after the
     * property's backslash escaping.
     */
    private static String escapePath(String path) {
        return path.replace("\\", "\\\\");
    }

    private BuildArgs() {
    }

}
