/*
 * Locates a native-image executable for the Maven build and asks it for its version string.
 * findNativeImageExecutable tries GRAALVM_HOME, then JAVA_HOME, then each PATH directory, and
 * leaves the existence checks and logging to SharedNativeImageUtils. getNativeImageVersion runs
 * the found file with --version and returns its first output line, which
 * SharedNativeImageUtils.getNativeImageMajorVersion can parse into a major number.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.Constants;
import com.dynatrace.buildtools.graalnative.shared.SharedNativeImageUtils;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.provider.EnvironmentVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public final class NativeImageUtils {

  /**
   * Optional.or evaluates each supplier lazily, so a later source is consulted only when every
   * earlier one yielded nothing; the first hit wins even if a later location also holds an
   * executable.
   */
  public static Optional<File> findNativeImageExecutable(
      EnvironmentVariables environmentVariables, DynatraceLogger logger) {

    return SharedNativeImageUtils.findNativeImageExe(
            environmentVariables.providerFor(Constants.GRAALVM_HOME), logger)
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExe(
                    environmentVariables.providerFor(Constants.JAVA_HOME), logger))
        .or(
            () ->
                SharedNativeImageUtils.findNativeImageExeFromPath(
                    environmentVariables.providerFor(Constants.PATH), logger));
  }

  public static Optional<String> getNativeImageVersion(File nativeImageExe, DynatraceLogger logger) {
    try {
      Process versionProcess =
          new ProcessBuilder(nativeImageExe.getAbsolutePath(), "--version").start();

      // Waits at most 10 seconds; on timeout it logs a warning and returns empty instead of
      // blocking the build.
      boolean hasExited = versionProcess.waitFor(10, TimeUnit.SECONDS);
      if (!hasExited) {
        logger.warn(
            "Failed to run '%s --version': process didn't exit after 10s",
            nativeImageExe.getAbsolutePath());
        return Optional.empty();
      }

      // A non-zero exit is treated like a missing version: it is logged as a warning and reported
      // as empty.
      int exitValue = versionProcess.exitValue();
      if (exitValue != 0) {
        logger.warn(
            "Failed to run '%s --version': exit value was %d",
            nativeImageExe.getAbsolutePath(), exitValue);
        return Optional.empty();
      }

      try (BufferedReader versionReader =
          new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
        // Only the first line of standard output is returned, for example 'native-image 24.1.0
        // ...'; try-with-resources closes the reader afterwards.
        return Optional.of(versionReader.readLine());
      }

    } catch (IOException | InterruptedException e) {
      // Failure to start the process and interruption while waiting both end in a warning and an
      // empty result, not an exception to the caller.
      logger.warn("Failed to get native-image version: %s", e.getMessage());
      return Optional.empty();
    }
  }
}
