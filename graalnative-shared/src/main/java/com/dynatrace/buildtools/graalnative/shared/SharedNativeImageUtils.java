/*
 * Helpers shared by the build integrations for locating native-image and deciding whether to use
 * the graalnative module jar. The find methods look in a home directory's bin folder or in each
 * PATH entry for the platform's executable name and return the first existing file.
 * getNativeImageMajorVersion parses the leading number from version output, and
 * useOneagentjavaGraalNativeModuleJar runs a caller-supplied action only for major version 24 or
 * later.
 */
package com.dynatrace.buildtools.graalnative.shared;

import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.provider.Provider;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SharedNativeImageUtils {

  /**
   * DOTALL lets the trailing .* span newlines, so matches() succeeds on multi-line output such as
   * 'native-image 21.0.2 ...\n...'.
   */
  private static final Pattern NATIVE_IMAGE_MAJOR_VERSION_PATTERN =
      Pattern.compile("^native-image (?<majorVersion>[0-9]+).*", Pattern.DOTALL);

  public static Optional<File> findNativeImageExe(Provider homeProvider, DynatraceLogger logger) {
    String home = homeProvider.get();

    // An unset variable or property means this source has no candidate, and the caller's fallback
    // chain moves on.
    if (home == null) {
      return Optional.empty();
    }

    // Only existence is checked, not whether the file can be executed.
    File nativeImageExe = new File(home, "bin/" + Constants.NATIVE_IMAGE_EXE);
    if (!nativeImageExe.exists()) {
      return Optional.empty();
    }

    logger.info(
        "Found native-image executable from %s: '%s'",
        homeProvider.description(), nativeImageExe.getAbsolutePath());
    return Optional.of(nativeImageExe);
  }

  public static Optional<File> findNativeImageExeFromPath(
      Provider pathProvider, DynatraceLogger logger) {

    // Splits on the platform path separator (':' or ';'), quoted as a literal, and returns the
    // first directory in PATH order that contains the executable.
    Optional<File> nativeImageExe =
        Stream.of(pathProvider.get().split(Pattern.quote(File.pathSeparator)))
            .map(dir -> new File(dir, Constants.NATIVE_IMAGE_EXE))
            .filter(File::exists)
            .findFirst();

    nativeImageExe.ifPresent(
        exe -> logger.info("Found native-image executable from PATH: '%s'", exe.getAbsolutePath()));

    return nativeImageExe;
  }

  public static Optional<Integer> getNativeImageMajorVersion(String version) {
    // Trims first, so surrounding whitespace is tolerated: 'native-image 24.1.0' yields 24, while
    // 'GraalVM 24' yields empty because the text must begin with 'native-image '.
    Matcher matcher = NATIVE_IMAGE_MAJOR_VERSION_PATTERN.matcher(version.trim());
    if (!matcher.matches()) {
      return Optional.empty();
    }
    return Optional.of(Integer.parseInt(matcher.group("majorVersion")));
  }

  public static void useOneagentjavaGraalNativeModuleJar(
      Optional<Integer> nativeImageMajorVersion,
      Runnable enableAction,
      DynatraceLogger logger) {
    // An undetected version is handled conservatively: the action is skipped and a warning is
    // logged.
    if (nativeImageMajorVersion.isEmpty()) {
      logger.warn("Failed to detect the native-image major version -> not using '%s' module", Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME);
      return;
    }

    int majorVersion = nativeImageMajorVersion.get();
    // 24 is the threshold: 23 skips the action, while 24 and above run enableAction, which callers
    // use to add the module jar and enable native access.
    if (majorVersion < 24) {
      logger.info("Detected native-image major version %d, which is < 24 -> not using '%s' module", majorVersion, Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME);
      return;
    }

    logger.info("Detected native-image major version %d, which is >= 24 -> using '%s' module and enabling native access for it", majorVersion, Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME);
    enableAction.run();
  }
}
