/*
 * Wraps a Gradle Logger so each info, warn and error message starts with a fixed plugin tag,
 * passing placeholder arguments through unchanged.
 */
package com.dynatrace.buildtools.graalnative.internal;

import org.gradle.api.logging.Logger;

public final class DynatraceLogger {
    private static final String PREFIX = "[dynatrace-native-image-plugin] ";
    private final Logger logger;

    /**
     * The only way to create an instance, because the constructor is private.
     */
    public static DynatraceLogger of(Logger delegate) {
        return new DynatraceLogger(delegate);
    }

    public void info(String pattern, Object... args) {
        // The tag is joined to the pattern, so the arguments still fill the pattern's
        // placeholders.
        logger.info(PREFIX + pattern, args);
    }

    public void warn(String pattern, Object... args) {
        logger.warn(PREFIX + pattern, args);
    }

    public void error(String pattern, Object... args) {
        logger.error(PREFIX + pattern, args);
    }

    private DynatraceLogger(Logger logger) {
        this.logger = logger;
    }
}
