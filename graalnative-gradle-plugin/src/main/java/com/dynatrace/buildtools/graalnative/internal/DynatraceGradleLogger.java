/*
 * Adapts the shared DynatraceLogger interface to a Gradle Logger, prefixing each message with a
 * plugin tag and turning printf-style placeholders into the {} form Gradle substitutes.
 */
package com.dynatrace.buildtools.graalnative.internal;

import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import org.gradle.api.logging.Logger;

public final class DynatraceGradleLogger implements DynatraceLogger {
  private static final String PREFIX = "[dynatrace-native-image-plugin] ";

  private final Logger logger;

  public static DynatraceGradleLogger of(Logger delegate) {
    return new DynatraceGradleLogger(delegate);
  }

  @Override
  public void info(String pattern, Object... args) {
    logger.info(prefixedPattern(pattern), args);
  }

  @Override
  public void warn(String pattern, Object... args) {
    logger.warn(prefixedPattern(pattern), args);
  }

  @Override
  public void error(String pattern, Object... args) {
    logger.error(prefixedPattern(pattern), args);
  }

  private static String prefixedPattern(String pattern) {
    return PREFIX + fixPattern(pattern);
  }

  private static String fixPattern(String pattern) {
    // The regex replaces each % together with the character after it, so "%s took %d ms" becomes
    // "{} took {} ms"; a % at the very end stays as it is.
    return pattern.replaceAll("%.", "{}");
  }

  private DynatraceGradleLogger(Logger logger) {
    this.logger = logger;
  }
}
