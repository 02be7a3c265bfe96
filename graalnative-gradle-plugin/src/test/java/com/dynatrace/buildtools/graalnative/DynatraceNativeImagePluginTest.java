/*
 * Tests the Gradle plugin on projects that ProjectBuilder makes in a fresh temporary directory.
 * project() applies java, then a host plugin (GraalVM native build tools or Quarkus), then the
 * agent plugin. dynatrace() reaches the plugin's extension so a test can set one agent source: a
 * directory, a zip, or a download served by a local HTTP server. run() evaluates the project and
 * executes the named tasks' actions in the order given. The tests then check the prepared
 * directory, the arguments handed to the main binary or the quarkus.* properties, the runtime
 * agent copy, or the configuration error message.
 */
package com.dynatrace.buildtools.graalnative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.buildtools.graalnative.extension.DynatraceNativeImageExtension;
import com.dynatrace.buildtools.graalnative.internal.MutableStringPropertyValue;
import com.dynatrace.buildtools.graalnative.stubs.GradleDistributionStandIn;
import com.dynatrace.buildtools.graalnative.stubs.InstallerApiServer;
import com.dynatrace.buildtools.graalnative.tasks.PrepareDynatraceAgentTask;
import com.dynatrace.buildtools.graalnative.tasks.RuntimeAgentCopyTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.graalvm.buildtools.gradle.dsl.GraalVMExtension;
import org.graalvm.buildtools.gradle.dsl.GraalVMReachabilityMetadataRepositoryExtension;
import org.graalvm.buildtools.gradle.dsl.NativeImageOptions;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynatraceNativeImagePluginTest {

  /**
   * Resolved against the working directory, so the tests expect to start in the plugin module; the
   * directory holds the agent and graalnative trees that every agent source is built from.
   */
  private static final Path ONEAGENT = Path.of("../stubs/oneagent").toAbsolutePath().normalize();
  /**
   * Path relative to a prepared agent directory; the download test checks that this file exists,
   * and the argument test expects it after -agentpath:.
   */
  private static final String BUILD_AGENT_LIB = "graalnative/buildtime/lib64/liboneagentgraalnativebuildtime.so";

  /**
   * JUnit gives each test its own directory, so build/ and the .dynatrace cache never carry over
   * from one test to the next.
   */
  @TempDir
  Path projectDir;

  @BeforeAll
  static void gradleDistribution() throws IOException {
    GradleDistributionStandIn.install();
  }

  @Test
  void preparesAgentFromAgentDirUsingParentOfGraalnative() {
    Project project = project("org.graalvm.buildtools.native");
    dynatrace(project).getAgentDir().set(ONEAGENT.resolve("graalnative").toString());

    // Naming the graalnative subdirectory still works, because its parent is taken as the agent
    // root.
    File prepared = run(project, "prepareDynatraceAgent");

    // agent/installer.version lies beside graalnative, which shows the parent was used.
    assertTrue(new File(prepared, "agent/installer.version").isFile());
    // An agentDir source is copied under build/tmp rather than used in place.
    assertTrue(prepared.toPath().startsWith(projectDir.resolve("build/tmp")), prepared.toString());
  }

  @Test
  void preparesAgentFromAgentZipExtractingAgentAndGraalnativeOnly() throws IOException {
    // The zip is rebuilt from every regular file of ONEAGENT, with paths relative to it, so its
    // top level mirrors the agent layout.
    Path zip = projectDir.resolve("agent.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
         Stream<Path> files = Files.walk(ONEAGENT)) {
      for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        out.putNextEntry(new ZipEntry(ONEAGENT.relativize(file).toString()));
        Files.copy(file, out);
      }
      // An extra empty entry outside agent and graalnative, which extraction must leave out.
      out.putNextEntry(new ZipEntry("other/file.txt"));
    }
    Project project = project("org.graalvm.buildtools.native");
    // A relative path, resolved against the project directory, where the zip was written.
    dynatrace(project).getAgentZip().set("agent.zip");

    File prepared = run(project, "prepareDynatraceAgent");

    // Only the two top-level trees come out; other/ is dropped.
    assertEquals(Set.of("agent", "graalnative"), Set.of(prepared.list()));
  }

  @Test
  void preparesAgentFromDownloadIntoCache() throws IOException {
    // Port 0 lets the system choose a free port, which is read back for the URL; the server
    // accepts the token that the test configures.
    HttpServer server = InstallerApiServer.start(0, "token", ONEAGENT);
    try {
      Project project = project("org.graalvm.buildtools.native");
      dynatrace(project).agentDownload(download -> {
        download.getEnvironmentUrl().set("http://127.0.0.1:" + server.getAddress().getPort());
        download.getApiToken().set("token");
      });

      File prepared = run(project, "prepareDynatraceAgent");

      // A download lands in the .dynatrace cache under the project directory, not under build/.
      assertEquals(projectDir.resolve(".dynatrace/oneagent-1.327.0.20251201-120000").toFile(), prepared);
      assertTrue(new File(prepared, BUILD_AGENT_LIB).isFile());
    } finally {
      // Stopped in finally so a failed assertion does not leave the port bound for later tests.
      server.stop(0);
    }
  }

  @Test
  void setsArgsOnMainBinaryAndRunsNativeCompileAsFinalizer() {
    Project project = project("org.graalvm.buildtools.native");
    dynatrace(project).getAgentDir().set(ONEAGENT.toString());
    dynatrace(project).getAgentOptions().set("tenant=x,debug=1");
    dynatrace(project).getAdditionalBuildArgs().add("-O2");

    // prepareDynatraceAgent must run first, because run() executes actions directly and
    // dynatraceNativeCompile reads the prepared directory.
    String prepared = run(project, "prepareDynatraceAgent", "dynatraceNativeCompile").getAbsolutePath();

    NativeImageOptions main = project.getExtensions().getByType(GraalVMExtension.class).getBinaries().getByName("main");
    // Order matters: feature jar classpath, feature class, URL protocols, and then the user's
    // additionalBuildArgs last (here -O2).
    assertEquals(List.of("-cp", prepared + "/graalnative/buildtime/any/java/oneagent-graalnative-feature.jar",
        "--features=com.dynatrace.graalnative.features.OneAgentGraalNativeFeature", "--enable-url-protocols=http,https", "-O2"),
        main.getBuildArgs().get());
    // The agent options follow the '=' of -agentpath unchanged, commas included.
    assertEquals(List.of("-agentpath:" + prepared + "/" + BUILD_AGENT_LIB + "=tenant=x,debug=1"), main.getJvmArgs().get());
    Task compile = project.getTasks().getByName("dynatraceNativeCompile");
    // Running dynatraceNativeCompile is what triggers nativeCompile and the runtime copy, as its
    // finalizers.
    assertEquals(Set.of("nativeCompile", "copyDynatraceRuntimeAgent"), compile.getFinalizedBy().getDependencies(compile)
        .stream().map(Task::getName).collect(Collectors.toSet()));
  }

  @Test
  void setsQuarkusPropertiesWithExistingBuildArgsFirst() throws IOException {
    Files.createDirectories(projectDir.resolve("src/main/resources"));
    // application.properties also sets the build args, but the expected result holds only
    // --existing, so the extra property set below is what gets prepended.
    Files.writeString(projectDir.resolve("src/main/resources/application.properties"), "quarkus.native.additional-build-args=--from-file\n");
    Project project = project("io.quarkus");
    project.getExtensions().getExtraProperties().set("quarkus.native.additional-build-args", "--existing");
    dynatrace(project).getAgentDir().set(ONEAGENT.toString());
    dynatrace(project).getAgentOptions().set("a=1,b=2");

    String prepared = run(project, "prepareDynatraceAgent", "dynatraceNativeCompile").getAbsolutePath();

    assertEquals("native", project.property("quarkus.package.type"));
    assertEquals("true", project.property("quarkus.native.enabled"));
    assertEquals("false", project.property("quarkus.package.jar.enabled"));
    Object buildArgs = project.property("quarkus.native.additional-build-args");
    // A mutable holder, so a task can replace the value at execution time instead of it being
    // fixed at configuration.
    assertInstanceOf(MutableStringPropertyValue.class, buildArgs);
    // Arguments are joined with commas, and a comma inside one argument is escaped: in Java source
    // "\\," is backslash-comma, as in http\,https and a=1\,b=2; the string ends with a trailing
    // comma.
    assertEquals("--existing,-cp," + prepared + "/graalnative/buildtime/any/java/oneagent-graalnative-feature.jar,"
        + "--features=com.dynatrace.graalnative.features.OneAgentGraalNativeFeature,--enable-url-protocols=http\\,https,"
        + "-J-agentpath:" + prepared + "/" + BUILD_AGENT_LIB + "=a=1\\,b=2,", buildArgs.toString());
    // The same text is registered as an input of quarkusAppPartsBuild, so a change of build args
    // reaches that task's up-to-date check.
    assertEquals(buildArgs.toString(), project.getTasks().getByName("quarkusAppPartsBuild").getInputs().getProperties()
        .get("dynatrace-additional-build-args"));
  }

  @Test
  void copiesRuntimeAgentIntoImageOutput() {
    Project project = project("org.graalvm.buildtools.native");
    dynatrace(project).getAgentDir().set(ONEAGENT.toString());

    run(project, "prepareDynatraceAgent", "copyDynatraceRuntimeAgent");

    Path agentDir = ((RuntimeAgentCopyTask) project.getTasks().getByName("copyDynatraceRuntimeAgent"))
        .getDestinationDirectory().get().getAsFile().toPath();
    // The copy goes next to the native image output, in dynatrace/agent.
    assertEquals(projectDir.resolve("build/native/nativeCompile/dynatrace/agent"), agentDir);
    // Only runtime parts are copied; the buildtime library under graalnative is not among them.
    assertEquals(Set.of("lib64/liboneagentgraalnativeruntime.so", "any/placeholder.bin", "conf/placeholder.conf",
        "installer.version", "dt_fips_disabled.flag"), filesUnder(agentDir));
  }

  @Test
  void failsOnWrongConfiguration() {
    // A project with java alone and no host plugin.
    Project withoutHost = ProjectBuilder.builder().withProjectDir(projectDir.toFile()).build();
    withoutHost.getPluginManager().apply("java");
    Exception noHost = assertThrows(Exception.class,
        () -> withoutHost.getPluginManager().apply("com.dynatrace.buildtools.graalnative"));
    // Gradle wraps what the plugin's apply throws, so the UnsupportedOperationException is the
    // cause, not the thrown exception.
    assertInstanceOf(UnsupportedOperationException.class, noHost.getCause());

    Project twoSources = project("org.graalvm.buildtools.native");
    dynatrace(twoSources).getAgentDir().set(ONEAGENT.toString());
    dynatrace(twoSources).getAgentZip().set("agent.zip");
    // With both a directory and a zip set, the error comes from running prepareDynatraceAgent, not
    // from configuration.
    assertFailure(twoSources, "multiple agent properties are present");

    // No source set at all.
    assertFailure(project("org.graalvm.buildtools.native"), "missing agent property");

    Project noToken = project("io.quarkus");
    dynatrace(noToken).agentDownload(download -> download.getEnvironmentUrl().set("http://127.0.0.1:1"));
    // A download without an apiToken fails even before any connection, so the unreachable URL on
    // port 1 is never contacted.
    assertFailure(noToken, "agentDownload: 'apiToken' has to be configured.");
  }

  private static void assertFailure(Project project, String message) {
    // startsWith lets the real message carry more detail after the checked text.
    Exception failure = assertThrows(Exception.class, () -> run(project, "prepareDynatraceAgent"));
    assertTrue(failure.getMessage().startsWith("Dynatrace Graal native Gradle plugin: configuration error: " + message),
        failure.getMessage());
  }

  private Project project(String hostPlugin) {
    Project project = ProjectBuilder.builder().withProjectDir(projectDir.toFile()).build();
    project.getPluginManager().apply("java");
    project.getPluginManager().apply(hostPlugin);
    // Only the GraalVM host plugin adds this extension; with Quarkus it is absent.
    if (project.getExtensions().findByType(GraalVMExtension.class) != null) {
      // the reachability metadata repository lies on github.com, out of reach here
      ((ExtensionAware) project.getExtensions().getByType(GraalVMExtension.class)).getExtensions()
          .getByType(GraalVMReachabilityMetadataRepositoryExtension.class).getEnabled().set(false);
    }
    // Applied after the host plugin, which failsOnWrongConfiguration shows is required.
    project.getPluginManager().apply("com.dynatrace.buildtools.graalnative");
    return project;
  }

  private static DynatraceNativeImageExtension dynatrace(Project project) {
    return project.getExtensions().getByType(DynatraceNativeImageExtension.class);
  }

  /**
   * Evaluates the project as Gradle's configuration phase would, then runs the tasks' actions;
   * returns the prepared agent directory.
   */
  private static File run(Project project, String... taskNames) {
    ((ProjectInternal) project).evaluate();
    // Actions run directly, so task dependencies and finalizers are not followed; callers list
    // tasks in the order they must run.
    for (String taskName : taskNames) {
      Task task = project.getTasks().getByName(taskName);
      task.getActions().forEach(action -> action.execute(task));
    }
    // Returns prepareDynatraceAgent's output whatever tasks were run, so that task must be among
    // them and have succeeded.
    return ((PrepareDynatraceAgentTask) project.getTasks().getByName("prepareDynatraceAgent"))
        .getPreparedAgentDir().get().getAsFile();
  }

  private static Set<String> filesUnder(Path dir) {
    try (Stream<Path> files = Files.walk(dir)) {
      // Relative paths in a set, so the walk order does not matter to the assertions.
      return files.filter(Files::isRegularFile).map(file -> dir.relativize(file).toString()).collect(Collectors.toSet());
    } catch (IOException e) {
      // Rethrown unchecked so the method can sit inside an assertEquals expression.
      throw new RuntimeException(e);
    }
  }
}
