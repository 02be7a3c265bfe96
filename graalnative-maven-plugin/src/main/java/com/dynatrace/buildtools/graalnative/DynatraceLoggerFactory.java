/*
 * Builds DynatraceLogger instances that prefix every message with the plugin's tag and forward it
 * to either a Plexus Logger or a Maven Log. Each message is produced by joining the prefix and the
 * caller's pattern into one format string, then formatting it once with the arguments. A third
 * variant adds the project name to the prefix.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.logging.Logger;

public final class DynatraceLoggerFactory {
    private static final String PREFIX_WITHOUT_SPACE = "[dynatrace-native-maven-plugin]";
    /**
     * Neither prefix contains a '%' character, so joining either one with a pattern adds no format
     * specifiers.
     */
    private static final String PREFIX = PREFIX_WITHOUT_SPACE + ' ';

    /**
     * Used where Plexus injects its Logger, as in the lifecycle extension.
     */
    public static DynatraceLogger create(Logger delegate) {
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
     * Used by mojos, which receive a Maven Log through getLog().
     */
    public static DynatraceLogger create(Log delegate) {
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
     * Example: a project named "app" gives the prefix "[dynatrace-native-maven-plugin][app] "
     * before every message.
     */
    public static DynatraceLogger createProjectAwareLogger(Log delegate, MavenProject project) {
        // The project name becomes part of the format pattern, so a percent sign in it is doubled
        // to stay literal.
        final String projectAwarePrefix = String.format("%s[%s] ", PREFIX_WITHOUT_SPACE, project.getName().replace("%", "%%"));

        return new DynatraceLogger() {
            @Override
            public void info(String pattern, Object... args) {
                delegate.info(String.format(projectAwarePrefix + pattern, args));
            }

            @Override
            public void warn(String pattern, Object... args) {
                delegate.warn(String.format(projectAwarePrefix + pattern, args));
            }

            @Override
            public void error(String pattern, Object... args) {
                delegate.error(String.format(projectAwarePrefix + pattern, args));
            }
        };
    }
}
