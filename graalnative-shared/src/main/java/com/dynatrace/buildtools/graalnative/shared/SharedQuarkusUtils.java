/*
 * Locates the native-image executable for Quarkus builds by trying sources in a fixed order and
 * stopping at the first that yields an existing file. The order is the quarkus.native.graalvm-home
 * config value, GRAALVM_HOME, the quarkus.native.java-home config value, the java.home system
 * property, JAVA_HOME, then PATH. Config lookups first resolve the effective value across the
 * given config sources and then check its bin folder.
 */
package com.dynatrace.buildtools.graalnative.shared;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigValue;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.provider.EnvironmentVariables;
import com.dynatrace.buildtools.graalnative.shared.provider.SystemProperties;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

public final class SharedQuarkusUtils {
  public static Optional<File> findNativeImageExecutable(
      List<QuarkusConfigSource> configSources,
      EnvironmentVariables environmentVariables,
      SystemProperties systemProperties,
      DynatraceLogger logger) {

    // Each .or supplier runs only if all earlier ones returned empty, so an earlier source shadows
    // later ones even when those point to a different GraalVM.
    return findNativeImageExeFromConfig(Constants.QUARKUS_NATIVE_GRAALVM_HOME, configSources, logger)
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExe(
                    environmentVariables.providerFor(Constants.GRAALVM_HOME), logger))
        .or(() -> findNativeImageExeFromConfig(Constants.QUARKUS_NATIVE_JAVA_HOME, configSources, logger))
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExe(
                    systemProperties.providerFor(Constants.JAVA_HOME_SYSTEM_PROPERTY_NAME), logger))
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExe(
                    environmentVariables.providerFor(Constants.JAVA_HOME), logger))
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExeFromPath(
                    environmentVariables.providerFor(Constants.PATH), logger));
  }

  private static Optional<File> findNativeImageExeFromConfig(
      String configProperty,
      List<QuarkusConfigSource> configSources,
      DynatraceLogger logger) {

    // Builds <home>/bin/native-image (native-image.cmd on Windows) and drops it if the file
    // doesn't exist, so a configured but wrong home falls through to the next source with no log
    // line.
    Optional<File> nativeImageExe =
        QuarkusConfigValue.getEffectiveConfigValue(configProperty, configSources)
            .map(home -> Paths.get(home.value(), "bin", Constants.NATIVE_IMAGE_EXE).toFile())
            .filter(File::exists);

    nativeImageExe.ifPresent(
        exe ->
            logger.info(
                "Found native-image executable from config property '%s': '%s'",
                configProperty, exe.getAbsolutePath()));

    return nativeImageExe;
  }
}
