/*
 * Builds the argument lists for a GraalVM image build: the feature JAR on the classpath, its
 * feature enabled, http and https URL protocols allowed, plus an -agentpath option.
 */
package com.dynatrace.buildtools.graalnative.shared;

import java.util.List;

public final class BuildArgs {

    public static List<String> getBuildArgs(String oneagentGraalNativeFeatureJarPath) {
        return List.of(
                "-cp",
                oneagentGraalNativeFeatureJarPath,
                "--features=" + Constants.ONEAGENT_FEATURE_FQN,
                "--enable-url-protocols=http,https");
    }

    public static String getAgentPath(String buildAgentLibPath, String agentOptions) {
        // For example, lib /a/x.so with options k=v gives -agentpath:/a/x.so=k=v, while null or
        // empty options give -agentpath:/a/x.so.
        if (agentOptions != null && !agentOptions.isEmpty()) {
            return String.format("-agentpath:%s=%s", buildAgentLibPath, agentOptions);
        } else {
            return String.format("-agentpath:%s", buildAgentLibPath);
        }
    }

    private BuildArgs() {
        // util class
    }
}
