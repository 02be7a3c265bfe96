package com.dynatrace.buildtools.graalnative.shared;

import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Builds the value for quarkus.native.additional-build-args as one comma-separated string, with
 * commas inside single arguments escaped as "\,".
 */
public final class QuarkusBuildArgsBuilder {

    private final DynatraceLogger logger;

    private String buildTimeAgentLibPath;

    private String oneagentGraalNativeFeatureJarPath;

    private String buildTimeAgentOptions;

    private List<QuarkusConfigSource> quarkusConfigSources;

    private List<String> additionalBuildArgs;

    public QuarkusBuildArgsBuilder(DynatraceLogger logger) {
        this.logger = logger;
    }

    public QuarkusBuildArgsBuilder buildTimeAgentLibPath(String buildTimeAgentLibPath) {
        this.buildTimeAgentLibPath = buildTimeAgentLibPath;
        return this;
    }

    public QuarkusBuildArgsBuilder buildTimeAgentLib(File buildTimeAgentLib) {
        return buildTimeAgentLibPath(buildTimeAgentLib.getAbsolutePath());
    }

    public QuarkusBuildArgsBuilder oneagentGraalNativeFeatureJarPath(String oneagentGraalNativeFeatureJarPath) {
        this.oneagentGraalNativeFeatureJarPath = oneagentGraalNativeFeatureJarPath;
        return this;
    }

    public QuarkusBuildArgsBuilder oneagentGraalNativeFeatureJar(File oneagentGraalNativeFeatureJar) {
        return oneagentGraalNativeFeatureJarPath(oneagentGraalNativeFeatureJar.getAbsolutePath());
    }

    public QuarkusBuildArgsBuilder buildTimeAgentOptions(String buildTimeAgentOptions) {
        this.buildTimeAgentOptions = buildTimeAgentOptions;
        return this;
    }

    public QuarkusBuildArgsBuilder quarkusConfigSources(List<QuarkusConfigSource> quarkusConfigSources) {
        this.quarkusConfigSources = quarkusConfigSources;
        return this;
    }

    public QuarkusBuildArgsBuilder additionalBuildArgs(List<String> additionalBuildArgs) {
        this.additionalBuildArgs = additionalBuildArgs;
        return this;
    }

    /**
     * Requires the feature JAR path and the build-time library path to be set; escapePath throws
     * on null.
     */
    public String build() {
        StringBuilder additionalBuildArgsBuilder = new StringBuilder();

        // if existing, always place additional-build-args value from source with highest priority at head of the produced string
        // in order to not override existing additional-build-args
        getEffectiveAdditionalBuildArgsSource(quarkusConfigSources)
                .ifPresent(additionalBuildArgsSource -> {
                    logger.info("Found existing '%s' from config source %s: '%s'",
                            Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS,
                            additionalBuildArgsSource.description(),
                            additionalBuildArgsSource.value());
                    // The trailing comma separates the existing value from the arguments appended
                    // below.
                    additionalBuildArgsBuilder.append(additionalBuildArgsSource.value()).append(',');
                });

        additionalBuildArgsBuilder.append("-cp,").append(escapePath(oneagentGraalNativeFeatureJarPath)).append(",");
        additionalBuildArgsBuilder.append("--features=").append(Constants.ONEAGENT_FEATURE_FQN).append(",");
        // The comma between protocols is escaped so Quarkus keeps it as part of one argument
        // instead of splitting there.
        additionalBuildArgsBuilder.append("--enable-url-protocols=http\\,https,");
        additionalBuildArgsBuilder.append("-J-agentpath:").append(escapePath(buildTimeAgentLibPath));

        if (buildTimeAgentOptions != null && !buildTimeAgentOptions.isEmpty()) {
            // Agent options may contain commas, which are escaped so the whole -agentpath stays a
            // single argument.
            additionalBuildArgsBuilder.append("=").append(escapePath(buildTimeAgentOptions).replace(",", "\\,"));
        }

        // The produced string always ends with a comma.
        additionalBuildArgsBuilder.append(",");

        if (additionalBuildArgs != null) {
            for (String additionalBuildArg : additionalBuildArgs) {
                additionalBuildArgsBuilder
                        .append(escapePath(additionalBuildArg).replace(",", "\\,"))
                        .append(",");
            }
        }

        return additionalBuildArgsBuilder.toString();
    }

    /**
     * Doubles backslashes, for example Windows paths, so Quarkus does not treat them as escape
     * characters.
     */
    private static String escapePath(String path) {
        return path.replace("\\", "\\\\");
    }

    /**
     * Picks the source with the highest priority that has a non-empty value. Sources that define
     * the key as empty are skipped in favour of lower-priority ones.
     */
    static Optional<AdditionalBuildArgsSource> getEffectiveAdditionalBuildArgsSource(List<QuarkusConfigSource> quarkusConfigSources) {
        if (quarkusConfigSources == null) {
            return Optional.empty();
        }

        // The sort is stable, so among sources with equal priority the one listed first wins.
        return quarkusConfigSources.stream()
                .sorted(Comparator.comparingInt(QuarkusConfigSource::priority).reversed())
                .map(AdditionalBuildArgsSource::from)
                .filter(AdditionalBuildArgsSource::isValid)
                .findFirst();
    }

    static final class AdditionalBuildArgsSource {

        public static AdditionalBuildArgsSource from(QuarkusConfigSource configSource) {
            return new AdditionalBuildArgsSource(
                    configSource.description(),
                    configSource.getValue(Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS));
        }

        private final String description;
        private final String value;

        private AdditionalBuildArgsSource(String description, String value) {
            this.description = description;
            this.value = value;
        }

        public String description() {
            return description;
        }

        public String value() {
            return value;
        }

        public boolean isValid() {
            return value != null && !value.isEmpty();
        }
    }
}
