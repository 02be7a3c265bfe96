package com.dynatrace.buildtools.graalnative.shared;

public final class Constants {

    /**
     * Read once at class load; OS_NAME and OS_ARCH must be non-null or the initializers below
     * throw and the class fails to load.
     */
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final boolean IS_WINDOWS = OS_NAME.toLowerCase().startsWith("win");
    /**
     * Only "aarch64" counts as ARM, ignoring case; any other arch value selects the x86 download.
     */
    public static final boolean IS_ARM = isArm(OS_ARCH);

    /**
     * Library names and paths are relative to the unpacked agent directory and must match the
     * entries checked by DynatraceAgentDirectoryUtils.
     */
    public static final String BUILD_AGENT_LIB_NAME =
            IS_WINDOWS ? "oneagentgraalnativebuildtime.dll" : "liboneagentgraalnativebuildtime.so";
    public static final String BUILD_AGENT_LIB_PATH = "graalnative/buildtime/lib64/" + BUILD_AGENT_LIB_NAME;
    public static final String RUNTIME_AGENT_LIB_NAME =
            IS_WINDOWS ? "oneagentgraalnativeruntime.dll" : "liboneagentgraalnativeruntime.so";
    public static final String RUNTIME_AGENT_LIB_PATH = "graalnative/runtime/" + RUNTIME_AGENT_LIB_NAME;
    public static final String ONEAGENT_FEATURE_JAR_NAME = "oneagent-graalnative-feature.jar";
    public static final String ONEAGENT_FEATURE_JAR_PATH =
            "graalnative/buildtime/any/java/" + ONEAGENT_FEATURE_JAR_NAME;
    public static final String ONEAGENT_FEATURE_FQN = "com.dynatrace.graalnative.features.OneAgentGraalNativeFeature";

    /**
     * Directory name under which downloaded installers are cached.
     */
    public static final String AGENT_DOWNLOAD_CACHE_DIRECTORY_NAME = ".dynatrace";

    /**
     * Quarkus configuration keys read from or written to the user's build configuration.
     */
    public static final String QUARKUS_PACKAGE_TYPE = "quarkus.package.type";
    public static final String QUARKUS_NATIVE_ENABLED = "quarkus.native.enabled";
    public static final String QUARKUS_PACKAGE_JAR_ENABLED = "quarkus.package.jar.enabled";
    public static final String QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS = "quarkus.native.additional-build-args";


    private Constants() {
        // constants class
    }

    private static boolean isArm(String arch) {
        return arch.equalsIgnoreCase("aarch64");
    }
}
