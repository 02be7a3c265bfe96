/*
 * A single-method logging callback that takes a message and arguments, so a method reference such
 * as logger::warn can be passed.
 */
package com.dynatrace.buildtools.graalnative.shared.logging;

@FunctionalInterface
public interface LoggerFunction {
    void log(String message, Object... arg);
}
