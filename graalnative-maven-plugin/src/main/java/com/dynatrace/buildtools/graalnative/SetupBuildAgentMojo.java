/*
 * Maven goal, bound by default to generate-resources, that prepares the agent directory from
 * agentDir, agentZip or agentDownload and writes project properties for the steps that follow. The
 * prepared directory's absolute path is always stored first. A project with the GraalVM plugin
 * then gets the placeholder properties (options, URL protocols, module path, native access).
 * Otherwise a Quarkus project gets forced native packaging and a combined
 * quarkus.native.additional-build-args; with neither plugin the goal only warns. Configuration,
 * I/O and download errors all surface as MojoExecutionException with the original message.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.Constants;
import com.dynatrace.buildtools.graalnative.shared.DownloadException;
import com.dynatrace.buildtools.graalnative.shared.QuarkusBuildArgsBuilder;
import com.dynatrace.buildtools.graalnative.shared.SharedNativeImageUtils;
import com.dynatrace.buildtools.graalnative.shared.SharedQuarkusUtils;
import com.dynatrace.buildtools.graalnative.shared.config.EnvironmentSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusApplicationPropertiesSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.config.SystemPropertiesSource;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.provider.DefaultEnvironmentVariables;
import com.dynatrace.buildtools.graalnative.shared.provider.DefaultSystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Prepares the agent and sets the properties that the extension's placeholders and the
 * copy-runtime-agent goal read, or, on a Quarkus project, the quarkus.* properties.
 */
@Mojo(name = "setup-build-agent", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class SetupBuildAgentMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * Passed with project to DynatraceAgentDirectory.setup; the tests pass the same project for
     * both.
     */
    @Parameter(defaultValue = "${session.topLevelProject}", required = true, readonly = true)
    private MavenProject topLevelProject;

    /**
     * Null when not configured, like agentZip and agentOptions.
     */
    @Parameter
    private String agentDir;

    @Parameter
    private String agentZip;

    /**
     * Left out, Maven hands the default text to {@link AgentDownload#set}, which marks it as not
     * configured.
     */
    @Parameter(defaultValue = "none")
    private AgentDownload agentDownload;

    /**
     * Null when absent: the GraalVM path turns that into an empty string, while the Quarkus path
     * hands it to the builder as is.
     */
    @Parameter
    private String agentOptions;

    /**
     * Initialized so that a missing <pluginOptions> still gives defaults; the tests show URL
     * protocols enabled by default.
     */
    @Parameter
    private PluginOptions pluginOptions = new PluginOptions();

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Messages carry the project in their prefix.
        DynatraceLogger logger = DynatraceLoggerFactory.createProjectAwareLogger(getLog(), project);
        try {
            // Fails with ConfigurationException when no source or more than one is configured.
            File preparedAgentDir = DynatraceAgentDirectory.setup(agentDir, agentZip, agentDownload, project, topLevelProject, logger);
            // Writes go straight into the project's own Properties, which is where later ${...}
            // placeholders are resolved.
            DynatraceProperties dynatraceProperties = new DynatraceProperties(project.getProperties());
            // Set before the plugin check, so it exists even when only a warning follows; the
            // copy-runtime-agent goal fails without it.
            dynatraceProperties.setPreparedAgentDir(preparedAgentDir.getAbsolutePath());

            // As in the Gradle plugin, the GraalVM plugin takes precedence when both are declared.
            if (PluginUtils.getGraalVmPlugin(project) != null) {
                setupGraalVmBuild(preparedAgentDir, dynatraceProperties, logger);
            } else if (PluginUtils.getQuarkusPlugin(project) != null) {
                setupQuarkusBuild(preparedAgentDir, logger);
            } else {
                logger.warn("The 'setup-build-agent' goal is configured for project '%s' but the project doesn't use the GraalVM or Quarkus plugin", project.getId());
            }
        } catch (ConfigurationException | IOException | DownloadException e) {
            // The cause is kept, and its message becomes the goal's message.
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    private void setupGraalVmBuild(File preparedAgentDir, DynatraceProperties dynatraceProperties, DynatraceLogger logger) {
        // Empty rather than null, so -agentpath:...=${dynatrace.agent.options} resolves to a path
        // ending in '='.
        dynatraceProperties.setAgentOptions(agentOptions != null ? agentOptions : "");
        // native-maven-plugin fails with a NullPointerException on an empty or unresolved <buildArg>,
        // so a placeholder whose flag is off gets an argument native-image ignores: a system property
        // of the builder JVM that nothing reads.
        dynatraceProperties.setEnableUrlProtocols(pluginOptions.getEnableUrlProtocols()
                ? "--enable-url-protocols=http,https"
                : ignoredBuildArg(DynatraceProperties.ENABLE_URL_PROTOCOLS_PROPERTY_NAME));
        // Both start as ignored arguments and are overwritten below only when the module jar is
        // used.
        dynatraceProperties.setAgentModulePath(ignoredBuildArg(DynatraceProperties.DYNATRACE_AGENT_MODULE_PATH_PROPERTY_NAME));
        dynatraceProperties.setAgentNativeAccess(ignoredBuildArg(DynatraceProperties.DYNATRACE_AGENT_NATIVE_ACCESS_PROPERTY_NAME));

        if (!pluginOptions.getDisableAddingGraalNativeJarToModulePath()) {
            // A Supplier, so native-image is searched for only when no major version is
            // configured.
            Optional<Integer> nativeImageMajorVersion = getNativeImageMajorVersion(
                    () -> NativeImageUtils.findNativeImageExecutable(DefaultEnvironmentVariables.instance(), logger), logger);
            // In the tests, version 24 gives "-p
            // <dir>/graalnative/buildtime/any/java/oneagentjava.graalnative.jar" and
            // "--enable-native-access=oneagentjava.graalnative", while version 21 leaves both as
            // -J-D...=false.
            SharedNativeImageUtils.useOneagentjavaGraalNativeModuleJar(nativeImageMajorVersion, () -> {
                dynatraceProperties.setAgentModulePath("-p " + new File(preparedAgentDir, Constants.ONEAGENTJAVA_GRAALNATIVE_JAR_PATH).getAbsolutePath());
                dynatraceProperties.setAgentNativeAccess("--enable-native-access=" + Constants.ONEAGENTJAVA_GRAALNATIVE_MODULE_NAME);
            }, logger);
        }
    }

    private void setupQuarkusBuild(File preparedAgentDir, DynatraceLogger logger) {
        // set required quarkus properties to build a native image
        initializeOrOverwriteProperty(Constants.QUARKUS_NATIVE_ENABLED, "true", logger);
        initializeOrOverwriteProperty(Constants.QUARKUS_PACKAGE_JAR_ENABLED, "false", logger);
        initializeOrOverwriteProperty(Constants.QUARKUS_PACKAGE_TYPE, "native", logger);

        // Used both by the builder, to find build args already set (a project property --existing
        // ends up first), and to locate native-image.
        List<QuarkusConfigSource> quarkusConfigSources = List.of(new SystemPropertiesSource(),
                new EnvironmentSource(),
                new ProjectPropertiesSource(project),
                new QuarkusApplicationPropertiesSource(new File(project.getBasedir(), "src/main/resources/application.properties")));

        // For the test's options "a=1,b=2" the result ends in "-J-agentpath:<lib>=a=1\,b=2,": the
        // builder escapes commas inside an argument and ends each argument with a comma.
        QuarkusBuildArgsBuilder quarkusBuildArgsBuilder = new QuarkusBuildArgsBuilder(logger)
                .buildTimeAgentLib(new File(preparedAgentDir, Constants.BUILD_AGENT_LIB_PATH))
                .oneagentGraalNativeFeatureJar(new File(preparedAgentDir, Constants.ONEAGENT_FEATURE_JAR_PATH))
                .buildTimeAgentOptions(agentOptions)
                .quarkusConfigSources(quarkusConfigSources)
                .enableUrlProtocols(pluginOptions.getEnableUrlProtocols());

        if (!pluginOptions.getDisableAddingGraalNativeJarToModulePath()) {
            // Searched through the same config sources, then the environment and system
            // properties.
            Optional<Integer> nativeImageMajorVersion = getNativeImageMajorVersion(
                    () -> SharedQuarkusUtils.findNativeImageExecutable(quarkusConfigSources,
                            DefaultEnvironmentVariables.instance(), DefaultSystemProperties.instance(), logger), logger);
            SharedNativeImageUtils.useOneagentjavaGraalNativeModuleJar(nativeImageMajorVersion, () -> quarkusBuildArgsBuilder
                    .oneagentjavaGraalNativeJar(new File(preparedAgentDir, Constants.ONEAGENTJAVA_GRAALNATIVE_JAR_PATH))
                    .enableNativeAccess(true), logger);
        }

        // Written as a plain string, after the module path arguments may have been added to the
        // builder.
        String quarkusAdditionalBuildArgs = quarkusBuildArgsBuilder.build();
        project.getProperties().setProperty(Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS, quarkusAdditionalBuildArgs);
        logger.info("Set project property '%s' to '%s'", Constants.QUARKUS_NATIVE_ADDITIONAL_BUILD_ARGS, quarkusAdditionalBuildArgs);
    }

    private Optional<Integer> getNativeImageMajorVersion(Supplier<Optional<File>> nativeImageExecutable, DynatraceLogger logger) {
        // A configured major version wins; otherwise the executable is found, its version read and
        // the major part parsed, and any empty step leaves the result empty.
        return pluginOptions.getNativeImageMajorVersion()
                .or(() -> nativeImageExecutable.get()
                        .flatMap(nativeImageExe -> NativeImageUtils.getNativeImageVersion(nativeImageExe, logger))
                        .flatMap(SharedNativeImageUtils::getNativeImageMajorVersion));
    }

    /**
     * Skips both the log and the write when the value is unchanged.
     */
    private void initializeOrOverwriteProperty(String name, String value, DynatraceLogger logger) {
        // value is never null, so equals also handles a missing property and skips only a true
        // match.
        String existingPropertyValue = project.getProperties().getProperty(name);
        if (value.equals(existingPropertyValue)) {
            return;
        }
        // The log tells an overwrite apart from a first write.
        if (existingPropertyValue != null) {
            logger.info("Setting project property '%s' to '%s', previous value was '%s'", name, value, existingPropertyValue);
        } else {
            logger.info("Setting project property '%s' to '%s'", name, value);
        }
        project.getProperties().setProperty(name, value);
    }

    private static String ignoredBuildArg(String propertyName) {
        // Example: for dynatrace.agent.modulePath this gives -J-Ddynatrace.agent.modulePath=false,
        // as the tests expect.
        return String.format("-J-D%s=false", propertyName);
    }
}
