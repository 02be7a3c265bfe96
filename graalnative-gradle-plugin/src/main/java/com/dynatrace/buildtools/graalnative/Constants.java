/*
 * Holds the file names and the agent-directory-relative paths of the build-time library, the
 * runtime library and the feature jar. The library names are chosen by host OS once, at class
 * load.
 */
package com.dynatrace.buildtools.graalnative;

public final class Constants {

    /**
     * Any os.name starting with "win", in any case, selects the .dll names. Every other OS gets
     * lib-prefixed .so names.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("win");

    public static final String BUILD_AGENT_LIB_NAME = IS_WINDOWS ? "oneagentgraalnativebuildtime.dll" : "liboneagentgraalnativebuildtime.so";
    public static final String BUILD_AGENT_LIB_PATH = "buildtime/lib64/" + BUILD_AGENT_LIB_NAME;

    public static final String RUNTIME_AGENT_LIB_NAME = IS_WINDOWS ? "oneagentgraalnativeruntime.dll" : "liboneagentgraalnativeruntime.so";
    public static final String RUNTIME_AGENT_LIB_PATH = "runtime/" + RUNTIME_AGENT_LIB_NAME;

    public static final String ONEAGENT_FEATURE_JAR_NAME = "oneagent-graalnative-feature.jar";
    public static final String ONEAGENT_FEATURE_JAR_PATH = "buildtime/any/java/" + ONEAGENT_FEATURE_JAR_NAME;
    /**
     * Passed to the builder through --features.
     */
    public static final String ONEAGENT_FEATURE_FQN = "com.dynatrace.graalnative.features.OneAgentGraalNativeFeature";

    private Constants() {
    }

}
