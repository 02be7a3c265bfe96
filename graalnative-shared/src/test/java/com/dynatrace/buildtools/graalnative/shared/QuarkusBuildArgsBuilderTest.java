/*
 * Checks the comma-separated argument string that QuarkusBuildArgsBuilder produces: the existing
 * additional build args from the Quarkus config sources come first, then the class path, feature,
 * module, URL protocol and agent options, then extra arguments. Commas and backslashes inside a
 * single value are escaped with a backslash.
 */
package com.dynatrace.buildtools.graalnative.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuarkusBuildArgsBuilderTest {

    /**
     * A logger that discards every message; SharedNativeImageUtilsTest reuses it.
     */
    static final DynatraceLogger NO_LOG = new DynatraceLogger() {
        @Override
        public void info(String message, Object... args) {
        }

        @Override
        public void warn(String message, Object... args) {
        }

        @Override
        public void error(String message, Object... args) {
        }
    };

    @Test
    void putsExistingArgsFirstAndEscapesCommasAndBackslashes() {
        // The output starts with the priority-300 value: the priority-400 source is empty and 250
        // ranks lower, so the highest-priority non-empty value is kept as it is, with its commas
        // unescaped.
        String args = new QuarkusBuildArgsBuilder(NO_LOG)
                .buildTimeAgentLibPath("C:\\agent\\lib.dll")
                .oneagentGraalNativeFeatureJarPath("/a/feature.jar")
                .oneagentjavaGraalNativeJarPath("/a/module.jar")
                .enableNativeAccess(true)
                .buildTimeAgentOptions("tenant=x,debug=C:\\log")
                .quarkusConfigSources(List.of(source(250, "--from-file"), source(400, ""), source(300, "--from-env,-O2")))
                .additionalBuildArgs(List.of("-H:Opt=a,b"))
                .build();

        assertEquals("--from-env,-O2,"
                + "-cp,/a/feature.jar,"
                + "--features=" + Constants.ONEAGENT_FEATURE_FQN + ","
                + "-p,/a/module.jar,--enable-native-access=oneagentjava.graalnative,"
                + "--enable-url-protocols=http\\,https,"
                + "-J-agentpath:C:\\\\agent\\\\lib.dll=tenant=x\\,debug=C:\\\\log,"
                + "-H:Opt=a\\,b,", args);
    }

    @Test
    void leavesOutWhatIsNotSet() {
        String args = new QuarkusBuildArgsBuilder(NO_LOG)
                .buildTimeAgentLibPath("/a/lib.so")
                .oneagentGraalNativeFeatureJarPath("/a/feature.jar")
                .enableNativeAccess(true)
                .enableUrlProtocols(false)
                .quarkusConfigSources(List.of(source(400, null)))
                .build();

        // No module jar path means neither -p nor --enable-native-access appears even with native
        // access enabled; a null existing value adds nothing, and without agent options
        // -J-agentpath has no = part.
        assertEquals("-cp,/a/feature.jar,--features=" + Constants.ONEAGENT_FEATURE_FQN + ",-J-agentpath:/a/lib.so,", args);
    }

    /**
     * A config source that answers only the additional-build-args property and returns null for
     * any other name.
     */
    private static QuarkusConfigSource source(int priority, String additionalBuildArgs) {
        return new QuarkusConfigSource() {
            @Override
            public String getValue(String name) {
                return name.equals(Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS) ? additionalBuildArgs : null;
            }

            @Override
            public int priority() {
                return priority;
            }

            @Override
            public String description() {
                return "source " + priority;
            }
        };
    }
}
