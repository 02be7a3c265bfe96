package example;

import com.dynatrace.buildtools.graalnative.extension.DynatraceNativeImageExtension;
import com.dynatrace.buildtools.graalnative.stubs.GradleDistributionStandIn;
import com.dynatrace.buildtools.graalnative.tasks.RuntimeAgentCopyTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.testfixtures.ProjectBuilder;
import org.graalvm.buildtools.gradle.dsl.GraalVMExtension;
import org.graalvm.buildtools.gradle.dsl.GraalVMReachabilityMetadataRepositoryExtension;
import org.graalvm.buildtools.gradle.dsl.NativeImageOptions;

/**
 * Does Gradle's part, and no more, for one build that applies the Dynatrace plugin: no Gradle
 * distribution is served here, so Gradle's own core (ProjectBuilder) makes the project and this
 * class runs the tasks' actions in the order Gradle would.
 *
 * Arguments: project directory, 'graalvm' or 'quarkus', then any of agentDir=, agentZip=,
 * environmentUrl=, apiToken=, agentVersion= (the last three make an agentDownload block),
 * agentOptions= and additionalBuildArg= (repeatable).
 */
public final class GradleExample {

  /**
   * args[0] is the project directory and args[1] the host; any second argument other than
   * 'quarkus' selects the GraalVM plugin. Fewer than two arguments throw
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    // Installed before ProjectBuilder builds the project, as the test does once before all its
    // tests.
    GradleDistributionStandIn.install();
    Project project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build();
    boolean quarkus = args[1].equals("quarkus");
    project.getPluginManager().apply("java");
    project.getPluginManager().apply(quarkus ? "io.quarkus" : "org.graalvm.buildtools.native");
    if (!quarkus) {
      // the build script's part: the reachability metadata repository is on github.com, out of reach here
      ((ExtensionAware) project.getExtensions().getByType(GraalVMExtension.class)).getExtensions()
          .getByType(GraalVMReachabilityMetadataRepositoryExtension.class).getEnabled().set(false);
    }
    // Applied after the host plugin. Without one, applying it fails with an
    // UnsupportedOperationException as the cause, as the test shows.
    project.getPluginManager().apply("com.dynatrace.buildtools.graalnative");

    // With only two arguments the list is empty, and prepareDynatraceAgent then fails with the
    // missing agent property error.
    configure(project.getExtensions().getByType(DynatraceNativeImageExtension.class), List.of(args).subList(2, args.length));
    // end of the configuration phase, before any task runs
    ((ProjectInternal) project).evaluate();

    // Must run first: the prepared agent directory is set only while this task's action runs, and
    // the later tasks read it.
    run(project, "prepareDynatraceAgent");
    run(project, "dynatraceNativeCompile");
    if (quarkus) {
      run(project, "quarkusAppPartsBuild");
    } else {
      // running native-image is GraalVM's part: show what nativeCompile is handed
      TaskInternal nativeCompile = (TaskInternal) project.getTasks().getByName("nativeCompile");
      // Checked the same way run() checks it, so nothing is printed when nativeCompile would be
      // skipped.
      if (nativeCompile.getOnlyIf().isSatisfiedBy(nativeCompile)) {
        NativeImageOptions main = project.getExtensions().getByType(GraalVMExtension.class).getBinaries().getByName("main");
        System.out.println("nativeCompile buildArgs: " + main.getBuildArgs().get());
        System.out.println("nativeCompile jvmArgs: " + main.getJvmArgs().get());
      }
    }
    run(project, "copyDynatraceRuntimeAgent");

    Path agentDir = ((RuntimeAgentCopyTask) project.getTasks().getByName("copyDynatraceRuntimeAgent"))
        .getDestinationDirectory().get().getAsFile().toPath();
    System.out.println("files under " + agentDir + ":");
    // Sorted so the listing is in a stable order from run to run.
    try (Stream<Path> files = Files.walk(agentDir)) {
      files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("  " + agentDir.relativize(file)));
    }
    // ProjectBuilder leaves Gradle's service threads running, as a build's end would stop them
    System.exit(0);
  }

  private static void configure(DynatraceNativeImageExtension extension, List<String> settings) {
    Map<String, String> download = new HashMap<>();
    for (String setting : settings) {
      // The split is at the first '=', so 'agentOptions=a=1,b=2' keeps 'a=1,b=2'. A setting
      // without '=' throws StringIndexOutOfBoundsException.
      String key = setting.substring(0, setting.indexOf('='));
      String value = setting.substring(setting.indexOf('=') + 1);
      switch (key) {
        // A repeated key overwrites the earlier value; only additionalBuildArg accumulates.
        case "agentDir" -> extension.getAgentDir().set(value);
        case "agentZip" -> extension.getAgentZip().set(value);
        case "agentOptions" -> extension.getAgentOptions().set(value);
        case "additionalBuildArg" -> extension.getAdditionalBuildArgs().add(value);
        // Every other key, including an unknown one, lands here, so any such key creates an
        // agentDownload block.
        default -> download.put(key, value);
      }
    }
    if (!download.isEmpty()) {
      extension.agentDownload(agentDownload -> {
        // Absent keys give null, which leaves the property without a value; the prepare task then
        // reports which one has to be configured.
        agentDownload.getEnvironmentUrl().set(download.get("environmentUrl"));
        agentDownload.getApiToken().set(download.get("apiToken"));
        agentDownload.getAgentVersion().set(download.get("agentVersion"));
      });
    }
  }

  /**
   * Runs a task's actions unless its onlyIf says no; a failure ends the build as Gradle's would.
   */
  private static void run(Project project, String taskName) {
    // An unknown task name throws here rather than being skipped.
    TaskInternal task = (TaskInternal) project.getTasks().getByName(taskName);
    if (!task.getOnlyIf().isSatisfiedBy(task)) {
      System.out.println("> Task :" + taskName + " SKIPPED");
      return;
    }
    System.out.println("> Task :" + taskName);
    try {
      for (Action<? super Task> action : task.getActions()) {
        action.execute(task);
      }
    } catch (RuntimeException e) {
      // Gradle's wrapping exceptions take cause.toString() as their message, so layers whose
      // message equals that are peeled off to reach the task's own message.
      Throwable cause = e;
      // Gradle wraps what an action throws; show the task's own message
      while (cause.getCause() != null && String.valueOf(cause.getMessage()).equals(cause.getCause().toString())) {
        cause = cause.getCause();
      }
      System.out.println("FAILURE: Execution failed for task ':" + taskName + "'.");
      System.out.println(cause.getMessage());
      // Exits with status 1 so a caller sees the failure, as a failed Gradle build would report.
      System.exit(1);
    }
  }
}
