/*
 * Wires Dynatrace agent instrumentation into a native-image build that the GraalVM native-image
 * plugin or the Quarkus plugin already defines. It creates the dynatrace extension and registers
 * three tasks: agent preparation, the Dynatrace native compile and the runtime-agent copy, each
 * reading extension values lazily. The compile task depends on preparation and is finalized by the
 * underlying native build (nativeCompile, or build for Quarkus) and by the copy, which is ordered
 * after that build. For Quarkus, project properties are forced so the build yields a native image.
 * The native build, every task it depends on, and the copy are skipped once the Dynatrace compile
 * task has failed.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.extension.AbstractDynatraceNativeImageExtension;
import com.dynatrace.buildtools.graalnative.internal.DynatraceGradleLogger;
import com.dynatrace.buildtools.graalnative.internal.MutableStringPropertyValue;
import com.dynatrace.buildtools.graalnative.internal.ProjectPropertiesFacade;
import com.dynatrace.buildtools.graalnative.internal.TaskUtils;
import com.dynatrace.buildtools.graalnative.tasks.DynatraceNativeCompileTask;
import com.dynatrace.buildtools.graalnative.tasks.PrepareDynatraceAgentTask;
import com.dynatrace.buildtools.graalnative.tasks.RuntimeAgentCopyTask;

import org.graalvm.buildtools.gradle.tasks.BuildNativeImageTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class DynatraceNativeImagePlugin implements Plugin<Project> {

  public static final String GRAALVM_NATIVE_IMAGE_PLUGIN_NAME = "org.graalvm.buildtools.native";
  public static final String QUARKUS_PLUGIN_NAME = "io.quarkus";

  private static final String DYNATRACE_EXTENSION_NAME = "dynatrace";
  private static final String PREPARE_DYNATRACE_AGENT_TASK_NAME = "prepareDynatraceAgent";
  private static final String DYNATRACE_NATIVE_COMPILE_TASK_NAME = "dynatraceNativeCompile";
  private static final String COPY_RUNTIME_AGENT_TASK_NAME = "copyDynatraceRuntimeAgent";

  @Override
  public void apply(Project project) {
    var logger = DynatraceGradleLogger.of(project.getLogger());

    var hasGraalVmNativeImagePlugin = project.getPlugins().hasPlugin(GRAALVM_NATIVE_IMAGE_PLUGIN_NAME);
    if (hasGraalVmNativeImagePlugin) {
      logger.info("Detected GraalVM native-image plugin '{}'", GRAALVM_NATIVE_IMAGE_PLUGIN_NAME);
    }

    var hasQuarkusPlugin = project.getPlugins().hasPlugin(QUARKUS_PLUGIN_NAME);
    if (hasQuarkusPlugin) {
      logger.info("Detected Quarkus plugin '{}'", QUARKUS_PLUGIN_NAME);
    }

    // Plugins are detected once, at apply time, so one of the two must be applied before this
    // plugin; otherwise applying fails here.
    if (!(hasGraalVmNativeImagePlugin || hasQuarkusPlugin)) {
      throw new UnsupportedOperationException();
    }

    // Gradle generates the implementation of the abstract extension, including the ObjectFactory
    // it has injected.
    var dynatraceExtension = project.getExtensions().create(
        DYNATRACE_EXTENSION_NAME,
        AbstractDynatraceNativeImageExtension.class);

    var prepareDynatraceAgentTaskProvider = project.getTasks().register(
        PREPARE_DYNATRACE_AGENT_TASK_NAME,
        PrepareDynatraceAgentTask.class,
        task -> {
          // Relative path strings are resolved against the project directory; map keeps this lazy,
          // and an unset extension value leaves the task property unset.
          task.getAgentDir().set(dynatraceExtension.getAgentDir()
              .map(agentDir -> project.getLayout().getProjectDirectory().dir(agentDir)));
          task.getAgentZip().set(dynatraceExtension.getAgentZip()
              .map(agentZip -> project.getLayout().getProjectDirectory().file(agentZip)));
          task.getAgentDownload().set(dynatraceExtension.getAgentDownload());
        });

    var runtimeAgentCopyTaskProvider = project.getTasks().register(
        COPY_RUNTIME_AGENT_TASK_NAME,
        RuntimeAgentCopyTask.class,
        task -> {
          // Calling get() configures the prepare task as soon as this task is configured, so its
          // prepared-agent directory can be handed over.
          task.getPreparedAgentDirectory()
              .set(prepareDynatraceAgentTaskProvider.get().getPreparedAgentDir());
          task.dependsOn(prepareDynatraceAgentTaskProvider);
          // With Quarkus the whole build directory is treated as the native-image output;
          // mustRunAfter only orders the tasks and does not make build run.
          if (hasQuarkusPlugin) {
            var buildTaskProvider = project.getTasks().named("build");
            task.getNativeImageOutputDirectory().set(project.getLayout().getBuildDirectory());
            task.mustRunAfter(buildTaskProvider);
          } else {
            var buildNativeImageTaskProvider = project.getTasks()
                .named("nativeCompile", BuildNativeImageTask.class);
            task.getNativeImageOutputDirectory().set(buildNativeImageTaskProvider.get().getOutputDirectory());
            task.mustRunAfter(buildNativeImageTaskProvider);
          }
        });

    project.getTasks().register(
        DYNATRACE_NATIVE_COMPILE_TASK_NAME,
        DynatraceNativeCompileTask.class,
        task -> {
          task.getPreparedAgentDirectory()
              .set(prepareDynatraceAgentTaskProvider.get().getPreparedAgentDir());
          task.getAgentOptions().set(dynatraceExtension.getAgentOptions());
          task.getAdditionalBuildArgs().set(dynatraceExtension.getAdditionalBuildArgs());
          task.dependsOn(prepareDynatraceAgentTaskProvider);

          if (hasQuarkusPlugin) {
            var buildTaskProvider = project.getTasks().named("build");
            // Running dynatraceNativeCompile therefore triggers the Quarkus build and then the
            // copy, which its mustRunAfter keeps after build.
            task.finalizedBy(buildTaskProvider, runtimeAgentCopyTaskProvider);

            // These overrides make the Quarkus build produce a native executable rather than a
            // jar; each one is logged only when it changes the value.
            var projectPropertiesFacade = new ProjectPropertiesFacade(project);

            projectPropertiesFacade.initializeOrOverwriteProperty(
                "quarkus.native.enabled",
                "true",
                logger::info);
            projectPropertiesFacade.initializeOrOverwriteProperty(
                "quarkus.package.jar.enabled",
                "false",
                logger::info);
            projectPropertiesFacade.initializeOrOverwriteProperty(
                "quarkus.package.type",
                "native",
                logger::info);

            // Any existing value becomes the starting text of a MutableStringPropertyValue, and an
            // absent property starts as an empty string.
            Object originalAdditionalBuildArgs = project.findProperty(
                "quarkus.native.additional-build-args");
            project.getExtensions().getExtraProperties()
                .set("quarkus.native.additional-build-args",
                    new MutableStringPropertyValue(
                        originalAdditionalBuildArgs != null ?
                            originalAdditionalBuildArgs.toString() :
                            ""));

            // The condition is checked when build is about to run, so it sees whether the compile
            // task has already failed.
            buildTaskProvider.get().onlyIf(
                buildTask -> task.getState().getFailure() == null);
            // Every transitive dependency of build gets the same condition, so none of them runs
            // after a failed compile.
            TaskUtils.getAllDependingTasks(buildTaskProvider.get())
                .forEach(dependingTask -> dependingTask.onlyIf(
                    t -> task.getState().getFailure() == null));
          } else {
            var buildNativeImageTaskProvider = project.getTasks()
                .named("nativeCompile", BuildNativeImageTask.class);

            // Same chain as with Quarkus, but finalized by the GraalVM nativeCompile task.
            task.finalizedBy(buildNativeImageTaskProvider, runtimeAgentCopyTaskProvider);

            buildNativeImageTaskProvider.get()
                .onlyIf(buildTask -> task.getState().getFailure() == null);
            TaskUtils.getAllDependingTasks(buildNativeImageTaskProvider.get())
                .forEach(dependingTask -> dependingTask.onlyIf(
                    t -> task.getState().getFailure() == null));
          }

          // The copy is skipped as well on failure, because Gradle runs finalizers even when the
          // finalized task fails.
          runtimeAgentCopyTaskProvider.get()
              .onlyIf(copyTask -> task.getState().getFailure() == null);
        });
  }
}
