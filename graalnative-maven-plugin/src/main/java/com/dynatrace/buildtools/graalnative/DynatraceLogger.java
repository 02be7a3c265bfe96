/*
 * Adapts either a Plexus Logger or a Maven plugin Log to one interface with three printf-style
 * methods, so callers log the same way whichever logger they hold. Each factory returns an
 * anonymous implementation that joins PREFIX to the pattern, formats it with String.format, then
 * passes the text to the matching delegate level.
 */
package com.dynatrace.buildtools.graalnative;

import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.logging.Logger;

/**
 * A simple facade to write unified log messages to various maven loggers.
 *
 * Calling this class will write {@link #PREFIX} in front of each log statement.
 */
public interface DynatraceLogger {

    String PREFIX = "[dynatrace-native-maven-plugin] ";

    static DynatraceLogger of(Logger delegate) {
        return new DynatraceLogger() {
            @Override
            public void info(String pattern, Object... args) {
                // PREFIX is joined before formatting, so info("Built %d images", 3) logs
                // "[dynatrace-native-maven-plugin] Built 3 images".
                delegate.info(String.format(PREFIX + pattern, args));
            }

            @Override
            public void warn(String pattern, Object... args) {
                delegate.warn(String.format(PREFIX + pattern, args));
            }

            @Override
            public void error(String pattern, Object... args) {
                delegate.error(String.format(PREFIX + pattern, args));
            }
        };
    }

    /**
     * Behaves like the Plexus variant; the overload is picked at compile time from the argument's
     * static type.
     */
    static DynatraceLogger of(Log delegate) {
        return new DynatraceLogger() {
            @Override
            public void info(String pattern, Object... args) {
                delegate.info(String.format(PREFIX + pattern, args));
            }

            @Override
            public void warn(String pattern, Object... args) {
                delegate.warn(String.format(PREFIX + pattern, args));
            }

            @Override
            public void error(String pattern, Object... args) {
                delegate.error(String.format(PREFIX + pattern, args));
            }
        };
    }

    /**
     * Patterns use String.format syntax, so a specifier without a matching argument throws instead
     * of logging.
     */
    void info(String pattern, Object... args);
    void warn(String pattern, Object... args);
    void error(String pattern, Object... args);
}
