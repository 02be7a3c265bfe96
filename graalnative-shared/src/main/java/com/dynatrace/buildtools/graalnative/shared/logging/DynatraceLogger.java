/*
 * A logging abstraction with info, warn and error levels, each taking a message and format
 * arguments.
 */
package com.dynatrace.buildtools.graalnative.shared.logging;

public interface DynatraceLogger {
    void info(String message, Object... args);
    void warn(String message, Object... args);
    void error(String message, Object... args);
}
