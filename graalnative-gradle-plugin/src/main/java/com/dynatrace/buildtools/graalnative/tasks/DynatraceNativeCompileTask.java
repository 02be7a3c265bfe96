/*
 * Configures a native-image build of the project so that it includes the Dynatrace build-time
 * agent and its feature jar, reading both from the already prepared agent directory. If the
 * GraalVM native build plugin is applied, the agent settings go into the GraalVM extension's
 * "main" binary. Otherwise, if the Quarkus plugin is applied, native packaging is forced through
 * project properties and the settings go into the Quarkus additional-build-args property. Either
 * way the task only changes configuration, so it must run before the task that actually builds the
 * image.
 */
package com.dynatrace.buildtools.graalnative.tasks;

import com.dynatrace.buildtools.graalnative.internal.DynatraceGradleLogger;
import com.dynatrace.buildtools.graalnative.internal.MutableStringPropertyValue;
import com.dynatrace.buildtools.graalnative.internal.ProjectPropertiesFacade;
import com.dynatrace.buildtools.graalnative.internal.ProjectPropertiesSource;
import com.dynatrace.buildtools.graalnative.shared.BuildArgs;
import com.dynatrace.buildtools.graalnative.shared.Constants;
import com.dynatrace.buildtools.graalnative.shared.QuarkusBuildArgsBuilder;
import com.dynatrace.buildtools.graalnative.shared.config.EnvironmentSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusApplicationPropertiesSource;
import com.dynatrace.buildtools.graalnative.shared.config.QuarkusConfigSource;
import com.dynatrace.buildtools.graalnative.shared.config.SystemPropertiesSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.buildtools.gradle.dsl.GraalVMExtension;
import org.graalvm.buildtools.gradle.dsl.NativeImageOptions;
import org.gradle.api.DefaultTask;
import org.gradle.api.Task;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFile;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;

/**
 * Gradle generates the bodies of the abstract property getters, and the annotated inputs let
 * up-to-date checks see changes to the agent directory, the agent options and the extra arguments.
 */
public abstract class DynatraceNativeCompileTask extends DefaultTask {
    @InputDirectory
    public abstract DirectoryProperty getPreparedAgentDirectory();

    @Input
    @Optional
    public abstract Property<String> getAgentOptions();

    @Input
    @Optional
    public abstract ListProperty<String> getAdditionalBuildArgs();

    @TaskAction
    public void run() {
        DynatraceGradleLogger logger = DynatraceGradleLogger.of(getLogger());
        // Both files are resolved relative to the prepared agent directory, so that directory must
        // already hold the layout that the preparation task checks.
        RegularFile buildAgentLib = getPreparedAgentDirectory().get().file(Constants.BUILD_AGENT_LIB_PATH);
        RegularFile oneagentGraalNativeFeatureJar = getPreparedAgentDirectory().get().file("graalnative/buildtime/any/java/oneagent-graalnative-feature.jar");
        // This stays null when nothing is configured, and both branches below treat null as "no
        // extra arguments".
        List<String> additionalBuildArgs = getAdditionalBuildArgs().getOrNull();

        boolean hasGraalVmNativeImagePlugin = getProject().getPlugins().hasPlugin("org.graalvm.buildtools.native");
        boolean hasQuarkusPlugin = getProject().getPlugins().hasPlugin("io.quarkus");

        // The GraalVM plugin is checked first, so when both plugins are applied the Quarkus branch
        // is never taken.
        if (hasGraalVmNativeImagePlugin) {
            GraalVMExtension graalvmExtension = getProject().getExtensions().findByType(GraalVMExtension.class);
            logger.info("Using GraalVMExtension to configure the native-image build");
            // maybeCreate returns the existing "main" binary if there is one, and otherwise
            // creates it, so the arguments always land on the main image.
            NativeImageOptions mainNativeImageOptions = graalvmExtension.getBinaries().maybeCreate("main");
            // The list is copied into an ArrayList so the configured extra arguments can be
            // appended after the feature-jar arguments, keeping the Dynatrace arguments first.
            List<String> buildArgs = new ArrayList<>(BuildArgs.getBuildArgs(oneagentGraalNativeFeatureJar.getAsFile().getAbsolutePath()));
            if (additionalBuildArgs != null) {
                buildArgs.addAll(additionalBuildArgs);
            }
            mainNativeImageOptions.buildArgs(buildArgs);

            Property<String> agentOptions = getAgentOptions();
            // The agent library path and the optional options are combined into one argument,
            // which becomes the only entry in the list passed to jvmArgs for the build JVM.
            String agentPath = BuildArgs.getAgentPath(buildAgentLib.getAsFile().getAbsolutePath(), agentOptions.getOrNull());
            mainNativeImageOptions.jvmArgs(List.of(agentPath));
        } else if (hasQuarkusPlugin) {
            logger.info("Using project properties to configure the native-image build");
            ProjectPropertiesFacade projectPropertiesFacade = new ProjectPropertiesFacade(getProject());

            // set required necessary quarkus properties to build a native image
            projectPropertiesFacade.initializeOrOverwriteProperty("quarkus.native.enabled", "true", logger::warn);
            // Each call overwrites a value the user already set, and the facade can report that
            // through the warn callback, so a user cannot turn native packaging off.
            projectPropertiesFacade.initializeOrOverwriteProperty("quarkus.package.jar.enabled", "false", logger::warn);
            projectPropertiesFacade.initializeOrOverwriteProperty("quarkus.package.type", "native", logger::warn);

            // The sources are ones the builder consults for existing Quarkus settings. Their
            // priorities are system properties 400, environment 300, project properties as defined
            // elsewhere, and application.properties 250.
            List<QuarkusConfigSource> quarkusConfigSources = List.of(new SystemPropertiesSource(),
                    new EnvironmentSource(),
                    new ProjectPropertiesSource(getProject()),
                    new QuarkusApplicationPropertiesSource(new File(getProject().getProjectDir(), "src/main/resources/application.properties"))
            );

            // The builder merges the agent library, feature jar, agent options, configured sources
            // and extra arguments into one string for the Quarkus property.
            String quarkusAdditionalBuildArgs = new QuarkusBuildArgsBuilder(logger)
                    .buildTimeAgentLib(buildAgentLib.getAsFile())
                    .oneagentGraalNativeFeatureJar(oneagentGraalNativeFeatureJar.getAsFile())
                    .buildTimeAgentOptions(getAgentOptions().getOrNull())
                    .quarkusConfigSources(quarkusConfigSources)
                    .additionalBuildArgs(additionalBuildArgs)
                    .build();

            // Hand the Dynatrace build args to the Quarkus native build through the
            // 'quarkus.native.additional-build-args' project property.
            MutableStringPropertyValue additionalBuildArgsPropertyValue = (MutableStringPropertyValue) getProject().property("quarkus.native.additional-build-args");
            // The property must already exist and hold a MutableStringPropertyValue. Otherwise
            // Gradle throws for a missing property, or the cast fails.
            additionalBuildArgsPropertyValue.set(quarkusAdditionalBuildArgs);
            logger.info("Set project property '{}' to '{}'", "quarkus.native.additional-build-args", quarkusAdditionalBuildArgs);

            // Register the build args as an input of 'quarkusAppPartsBuild' so that
            // Gradle re-runs the task when they change.
            TaskProvider<Task> quarkusBuildCacheableAppPartsTaskProvider = getProject().getTasks().named("quarkusAppPartsBuild");
            // named throws if no task called "quarkusAppPartsBuild" is registered, so this branch
            // needs a Quarkus plugin that defines that task.
            quarkusBuildCacheableAppPartsTaskProvider.get().getInputs().property("dynatrace-additional-build-args", quarkusAdditionalBuildArgs);
        } else {
            // This is reached only when neither plugin is applied, and it fails the build without
            // a message.
            throw new UnsupportedOperationException();
        }
    }
}
