/*
 * Constants shared by the build tooling: host OS and architecture detection, file names and
 * relative paths of agent libraries, jars and the properties file, Quarkus configuration keys, and
 * the environment and system property names used to locate native-image. Several values are
 * derived during class initialization from os.name and os.arch, so they describe the JVM that runs
 * the build rather than a target platform.
 */
package com.dynatrace.buildtools.graalnative.shared;

public final class Constants {
  /**
   * Read once when the class initializes; the flags and library names below all depend on these
   * two values.
   */
  public static final String OS_NAME = System.getProperty("os.name");
  public static final String OS_ARCH = System.getProperty("os.arch");

  /**
   * Case-insensitive prefix test: 'Windows 11' lowercases to 'windows 11', which starts with
   * 'win', so the flag is true.
   */
  public static final boolean IS_WINDOWS = OS_NAME.toLowerCase().startsWith("win");
  /**
   * True only when os.arch equals aarch64 in any letter case; other ARM identifiers count as
   * non-ARM.
   */
  public static final boolean IS_ARM = isArm(OS_ARCH);

  /**
   * Platform-specific shared library name: .dll on Windows, a lib prefix and .so elsewhere; the
   * path below places it under lib64 in the buildtime directory.
   */
  public static final String BUILD_AGENT_LIB_NAME =
      IS_WINDOWS
          ? "oneagentgraalnativebuildtime.dll"
          : "liboneagentgraalnativebuildtime.so";
  public static final String BUILD_AGENT_LIB_PATH =
      "graalnative/buildtime/lib64/" + BUILD_AGENT_LIB_NAME;

  public static final String RUNTIME_AGENT_LIB_NAME =
      IS_WINDOWS
          ? "oneagentgraalnativeruntime.dll"
          : "liboneagentgraalnativeruntime.so";
  public static final String RUNTIME_AGENT_LIB_PATH =
      "graalnative/runtime/" + RUNTIME_AGENT_LIB_NAME;

  public static final String ONEAGENT_FEATURE_JAR_NAME = "oneagent-graalnative-feature.jar";
  public static final String ONEAGENT_FEATURE_JAR_PATH =
      "graalnative/buildtime/any/java/" + ONEAGENT_FEATURE_JAR_NAME;
  public static final String ONEAGENT_FEATURE_FQN =
      "com.dynatrace.graalnative.features.OneAgentGraalNativeFeature";

  public static final String ONEAGENTJAVA_GRAALNATIVE_JAR_NAME = "oneagentjava.graalnative.jar";
  public static final String ONEAGENTJAVA_GRAALNATIVE_JAR_PATH =
      "graalnative/buildtime/any/java/" + ONEAGENTJAVA_GRAALNATIVE_JAR_NAME;
  public static final String ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME = "oneagentjava.graalnative";

  public static final String DT_GRAALNATIVE_AGENT_PROPERTIES = "dt_graalnative_agent.properties";
  public static final String DT_GRAALNATIVE_AGENT_PROPERTIES_PATH =
      "graalnative/" + DT_GRAALNATIVE_AGENT_PROPERTIES;
  public static final String AGENT_DOWNLOAD_CACHE_DIRECTORY_NAME = ".dynatrace";

  /**
   * Quarkus configuration keys, resolved through the config sources; QuarkusBuildArgsBuilder keeps
   * any existing additional-build-args value, and SharedQuarkusUtils reads the two home keys.
   */
  public static final String QUARKUS_PACKAGE_TYPE = "quarkus.package.type";
  public static final String QUARKUS_NATIVE_ENABLED = "quarkus.native.enabled";
  public static final String QUARKUS_PACKAGE_JAR_ENABLED = "quarkus.package.jar.enabled";
  public static final String QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS =
      "quarkus.native.additional-build-args";
  public static final String QUARKUS_NATIVE_GRAALVM_HOME = "quarkus.native.graalvm-home";
  public static final String QUARKUS_NATIVE_JAVA_HOME = "quarkus.native.java-home";

  /**
   * On Windows native-image is launched through a .cmd script, so the name becomes
   * native-image.cmd; elsewhere it has no extension.
   */
  public static final String NATIVE_IMAGE_EXE_EXTENSION = IS_WINDOWS ? ".cmd" : "";
  public static final String NATIVE_IMAGE_EXE = "native-image" + NATIVE_IMAGE_EXE_EXTENSION;

  /**
   * Environment variable names searched when locating native-image.
   */
  public static final String PATH = "PATH";
  public static final String GRAALVM_HOME = "GRAALVM_HOME";
  public static final String JAVA_HOME = "JAVA_HOME";

  /**
   * JVM system property name, distinct from the JAVA_HOME environment variable above.
   */
  public static final String JAVA_HOME_SYSTEM_PROPERTY_NAME = "java.home";

  private static boolean isArm(String arch) {
    return arch.equalsIgnoreCase("aarch64");
  }

  private Constants() {}
}
