/*
 * Tests the Maven side without a running Maven. project() builds a MavenProject model under a
 * temporary directory and can declare the GraalVM or Quarkus plugin on it. setupBuildAgent()
 * creates the goal and fills its private fields by reflection, as Maven injects parameters. The
 * tests cover several areas: the extension adding placeholder arguments to the GraalVM plugin's
 * configuration, and the properties the setup goal writes for GraalVM and Quarkus projects. They
 * also cover preparing the agent from a directory, a download served by a local HTTP server, or a
 * zip; copying the runtime agent; and the configuration and version errors.
 */
package com.dynatrace.buildtools.graalnative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.versioning.IncompatiblePluginVersionException;
import com.dynatrace.buildtools.graalnative.stubs.InstallerApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.logging.console.ConsoleLogger;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynatraceMavenPluginTest {

    /**
     * Resolved against the working directory, so the tests expect to start in the plugin module.
     */
    private static final Path ONEAGENT = Path.of("../stubs/oneagent").toAbsolutePath().normalize();
    /**
     * Keys are groupId:artifactId; project() splits them at the colon.
     */
    private static final String GRAALVM_PLUGIN = "org.graalvm.buildtools:native-maven-plugin";
    private static final String QUARKUS_PLUGIN = "io.quarkus:quarkus-maven-plugin";
    /**
     * Appended directly to an agent directory path, so it starts with a slash.
     */
    private static final String MODULE_JAR = "/graalnative/buildtime/any/java/oneagentjava.graalnative.jar";
    /**
     * Used where a test calls DynatraceAgentDirectory.setup directly, without a goal.
     */
    private static final DynatraceLogger LOG = DynatraceLoggerFactory.create(new SystemStreamLog());

    /**
     * Several projects can share one test's directory, each under its own name.
     */
    @TempDir
    Path tmp;

    @Test
    void extensionAddsAgentArgsToPluginAndEveryExecution() throws Exception {
        // Plugin-level configuration with one existing buildArg, plus one execution that has no
        // configuration of its own.
        MavenProject project = project("app", GRAALVM_PLUGIN);
        Plugin graalVmPlugin = project.getPlugin(GRAALVM_PLUGIN);
        Xpp3Dom configuration = new Xpp3Dom("configuration");
        Xpp3Dom buildArgs = new Xpp3Dom("buildArgs");
        buildArgs.addChild(new Xpp3Dom("buildArg"));
        buildArgs.getChild(0).setValue("--verbose");
        configuration.addChild(buildArgs);
        graalVmPlugin.setConfiguration(configuration);
        graalVmPlugin.addExecution(new PluginExecution());
        // Only the project list is read, so the other session parts are left null or empty.
        MavenSession session = new MavenSession(null, null, new DefaultMavenExecutionRequest(), new DefaultMavenExecutionResult());
        session.setProjects(List.of(project));

        DynatraceNativeImageExtension extension = new DynatraceNativeImageExtension();
        extension.enableLogging(new ConsoleLogger());
        // Rewrites the configuration once projects are read, before any goal runs, so the
        // placeholders resolve later from properties that setup-build-agent sets.
        extension.afterProjectsRead(session);

        // Three whole-argument placeholders that setup-build-agent fills with either a real flag
        // or an ignored -J-D argument.
        List<String> agentBuildArgs = List.of("-cp", "${dynatrace.agent.preparedDir}/graalnative/buildtime/any/java/oneagent-graalnative-feature.jar",
                "--features=com.dynatrace.graalnative.features.OneAgentGraalNativeFeature",
                "${dynatrace.agent.modulePath}", "${dynatrace.agent.nativeAccess}", "${dynatrace.agent.enableUrlProtocols}");
        List<String> agentJvmArgs = List.of("-agentpath:${dynatrace.agent.preparedDir}/graalnative/buildtime/lib64/liboneagentgraalnativebuildtime.so=${dynatrace.agent.options}");
        Xpp3Dom pluginConfiguration = (Xpp3Dom) graalVmPlugin.getConfiguration();
        // The existing --verbose stays first and the agent arguments are appended after it.
        assertEquals(Stream.concat(Stream.of("--verbose"), agentBuildArgs.stream()).collect(Collectors.toList()), values(pluginConfiguration, "buildArgs"));
        assertEquals(agentJvmArgs, values(pluginConfiguration, "jvmArgs"));
        Xpp3Dom executionConfiguration = (Xpp3Dom) graalVmPlugin.getExecutions().get(0).getConfiguration();
        // The execution gets the agent arguments alone, since it had no build args before.
        assertEquals(agentBuildArgs, values(executionConfiguration, "buildArgs"));
        assertEquals(agentJvmArgs, values(executionConfiguration, "jvmArgs"));
    }

    @Test
    void setupBuildAgentSetsPlaceholderPropertiesOnGraalVmProject() throws Exception {
        MavenProject project = project("app", GRAALVM_PLUGIN);
        // the project name is logged in every message's prefix
        project.getModel().setName("Shop 100% native");
        PluginOptions pluginOptions = new PluginOptions();
        // Setting a version keeps the goal from searching for native-image.
        pluginOptions.setNativeImageMajorVersion(24);
        setupBuildAgent(project, "agentDir", ONEAGENT.toString(), "agentOptions", "tenant=x,debug=1", "pluginOptions", pluginOptions).execute();

        // An agentDir source is used in place here, with no copy.
        assertEquals(ONEAGENT.toString(), project.getProperties().getProperty("dynatrace.agent.preparedDir"));
        assertEquals("tenant=x,debug=1", project.getProperties().getProperty("dynatrace.agent.options"));
        assertEquals("-p " + ONEAGENT + MODULE_JAR, project.getProperties().getProperty("dynatrace.agent.modulePath"));
        assertEquals("--enable-native-access=oneagentjava.graalnative", project.getProperties().getProperty("dynatrace.agent.nativeAccess"));
        assertEquals("--enable-url-protocols=http,https", project.getProperties().getProperty("dynatrace.agent.enableUrlProtocols"));

        // A second project, with older version 21, URL protocols off and no agentOptions. The
        // options reuse is safe because the first project's properties were already checked.
        MavenProject olderNativeImage = project("older", GRAALVM_PLUGIN);
        pluginOptions.setNativeImageMajorVersion(21);
        pluginOptions.setEnableUrlProtocols(false);
        setupBuildAgent(olderNativeImage, "agentDir", ONEAGENT.toString(), "pluginOptions", pluginOptions).execute();

        // A missing agentOptions becomes an empty string.
        assertEquals("", olderNativeImage.getProperties().getProperty("dynatrace.agent.options"));
        for (String property : List.of("dynatrace.agent.modulePath", "dynatrace.agent.nativeAccess", "dynatrace.agent.enableUrlProtocols")) {
            assertEquals("-J-D" + property + "=false", olderNativeImage.getProperties().getProperty(property));
        }
    }

    @Test
    void setupBuildAgentSetsQuarkusPropertiesWithExistingBuildArgsFirst() throws Exception {
        MavenProject project = project("app", QUARKUS_PLUGIN);
        // Both properties already exist: package.type is overwritten, while the existing build
        // args are kept and put first.
        project.getProperties().setProperty("quarkus.package.type", "jar");
        project.getProperties().setProperty("quarkus.native.additional-build-args", "--existing");
        PluginOptions pluginOptions = new PluginOptions();
        pluginOptions.setNativeImageMajorVersion(24);
        setupBuildAgent(project, "agentDir", ONEAGENT.toString(), "agentOptions", "a=1,b=2", "pluginOptions", pluginOptions).execute();

        assertEquals("native", project.getProperties().getProperty("quarkus.package.type"));
        assertEquals("true", project.getProperties().getProperty("quarkus.native.enabled"));
        assertEquals("false", project.getProperties().getProperty("quarkus.package.jar.enabled"));
        // Commas inside one argument are escaped (in Java source "\\," is backslash-comma), and
        // the value ends with a trailing comma.
        assertEquals("--existing,-cp," + ONEAGENT + "/graalnative/buildtime/any/java/oneagent-graalnative-feature.jar,"
                + "--features=com.dynatrace.graalnative.features.OneAgentGraalNativeFeature,-p," + ONEAGENT + MODULE_JAR + ","
                + "--enable-native-access=oneagentjava.graalnative,--enable-url-protocols=http\\,https,"
                + "-J-agentpath:" + ONEAGENT + "/graalnative/buildtime/lib64/liboneagentgraalnativebuildtime.so=a=1\\,b=2,",
                project.getProperties().getProperty("quarkus.native.additional-build-args"));
    }

    @Test
    void setupPreparesAgentFromDirZipAndDownload() throws Exception {
        MavenProject fromDir = project("dir", null);
        // Naming the graalnative subdirectory yields its parent, which is ONEAGENT itself.
        assertEquals(ONEAGENT.toFile(), DynatraceAgentDirectory.setup(ONEAGENT.resolve("graalnative").toString(), null, absentDownload(), fromDir, fromDir, LOG));

        HttpServer server = InstallerApiServer.start(0, "token", ONEAGENT);
        File downloaded;
        try {
            MavenProject fromDownload = project("download", null);
            downloaded = DynatraceAgentDirectory.setup(null, null, download("http://127.0.0.1:" + server.getAddress().getPort(), "token"), fromDownload, fromDownload, LOG);
        } finally {
            server.stop(0);
        }
        // The download lands in .dynatrace under the project's base directory, which is
        // tmp/download because the pom file sits there.
        assertEquals(tmp.resolve("download/.dynatrace/oneagent-1.327.0.20251201-120000").toFile(), downloaded);
        assertTrue(new File(downloaded, "graalnative/buildtime/lib64/liboneagentgraalnativebuildtime.so").isFile());

        MavenProject fromZip = project("zip", null);
        // Reuses the installer zip that the download left under download/target/tmp, so this case
        // must follow the download.
        File installerZip = tmp.resolve("download/target/tmp/oneagent-installer-1.327.0.20251201-120000.zip").toFile();
        File extracted = DynatraceAgentDirectory.setup(null, installerZip.toString(), absentDownload(), fromZip, fromZip, LOG);
        // The zip is extracted into the zip project's target/tmp, with only agent and graalnative
        // at the top.
        assertEquals(tmp.resolve("zip/target/tmp").toFile(), extracted);
        assertEquals(Set.of("agent", "graalnative"), Set.of(extracted.list()));
    }

    @Test
    void copyRuntimeAgentCopiesLayoutAndFailsAlone() throws Exception {
        MavenProject project = project("app", GRAALVM_PLUGIN);
        CopyRuntimeAgentMojo copyRuntimeAgent = new CopyRuntimeAgentMojo();
        set(copyRuntimeAgent, "project", project);

        // Without setup-build-agent the preparedDir property is missing, so the copy goal fails.
        MojoExecutionException alone = assertThrows(MojoExecutionException.class, copyRuntimeAgent::execute);
        assertTrue(alone.getMessage().startsWith("Property 'dynatrace.agent.preparedDir' is missing: copy-runtime-agent goal cannot be executed on its own"), alone.getMessage());

        setupBuildAgent(project, "agentDir", ONEAGENT.toString(), "pluginOptions", new PluginOptions()).execute();
        copyRuntimeAgent.execute();
        // The copy goes to target/dynatrace/agent of the project's build directory.
        Path agentDir = tmp.resolve("app/target/dynatrace/agent");
        try (Stream<Path> files = Files.walk(agentDir)) {
            // The same runtime-only file set as the Gradle plugin copies.
            assertEquals(Set.of("lib64/liboneagentgraalnativeruntime.so", "any/placeholder.bin", "conf/placeholder.conf", "installer.version", "dt_fips_disabled.flag"),
                    files.filter(Files::isRegularFile).map(file -> agentDir.relativize(file).toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void setupBuildAgentFailsOnWrongConfiguration() throws Exception {
        String prefix = "Dynatrace Graal native Maven plugin: configuration error: ";
        // A directory and a download together count as two sources.
        assertFailure(prefix + "multiple agent properties are present", project("two", null),
                "agentDir", ONEAGENT.toString(), "agentDownload", download("http://127.0.0.1:1", "token"));
        assertFailure(prefix + "missing agent property", project("none", null));
        // Old property names are rejected, and the message shows the replacement element. For
        // "zip" the check looks for <agentZip>/old/agent</agent.
        for (String oldProperty : List.of("dir", "zip")) {
            MavenProject project = project(oldProperty, null);
            project.getProperties().setProperty("dynatrace.agent." + oldProperty, "/old/agent");
            String message = assertFailure(prefix + "property 'dynatrace.agent." + oldProperty + "' is no longer supported", project);
            assertTrue(message.contains("<agent" + Character.toUpperCase(oldProperty.charAt(0)) + oldProperty.substring(1) + ">/old/agent</agent"), message);
        }
        assertFailure(prefix + "agentDownload: 'apiToken' has to be configured.", project("token", null),
                "agentDownload", download("http://127.0.0.1:1", null));

        // A copy of the agent whose properties demand plugin version 2.10.
        Path newerAgent = tmp.resolve("newer-agent");
        FileUtils.copyDirectory(ONEAGENT.toFile(), newerAgent.toFile());
        Files.writeString(newerAgent.resolve("graalnative/dt_graalnative_agent.properties"), "minimum-required-maven-plugin-version=2.10\n");
        // Thrown as is, not wrapped in MojoExecutionException, since execute() does not catch it.
        IncompatiblePluginVersionException incompatible = assertThrows(IncompatiblePluginVersionException.class,
                () -> setupBuildAgent(project("newer", null), "agentDir", newerAgent.toString()).execute());
        // 2.10 counts as newer than 2.2.0, so versions are compared part by part as numbers: as
        // text, "2.10" would sort before "2.2.0".
        assertEquals("Dynatrace agent requires plugin version >= 2.10 but plugin version is 2.2.0", incompatible.getMessage());
    }

    private String assertFailure(String messageStart, MavenProject project, Object... parameters) throws Exception {
        // Returns the full message so callers can check more than its start.
        SetupBuildAgentMojo setupBuildAgent = setupBuildAgent(project, parameters);
        MojoExecutionException failure = assertThrows(MojoExecutionException.class, setupBuildAgent::execute);
        assertTrue(failure.getMessage().startsWith(messageStart), failure.getMessage());
        return failure.getMessage();
    }

    private MavenProject project(String name, String pluginKey) {
        Model model = new Model();
        model.setGroupId("example");
        model.setArtifactId(name);
        model.setVersion("1.0.0");
        model.setBuild(new Build());
        // The build directory sits under tmp/<name>, so each project's target is kept apart.
        model.getBuild().setDirectory(tmp.resolve(name + "/target").toString());
        // With a null key no plugin is declared, which is enough for tests that call setup
        // directly or expect an early error.
        if (pluginKey != null) {
            Plugin plugin = new Plugin();
            plugin.setGroupId(pluginKey.split(":")[0]);
            plugin.setArtifactId(pluginKey.split(":")[1]);
            model.getBuild().addPlugin(plugin);
        }
        MavenProject project = new MavenProject(model);
        // Setting the pom file fixes the base directory at tmp/<name>, where .dynatrace and
        // application.properties are looked for.
        project.setFile(tmp.resolve(name + "/pom.xml").toFile());
        return project;
    }

    /**
     * The mojo as Maven configures it: an agentDownload left out gets its default value.
     */
    private SetupBuildAgentMojo setupBuildAgent(MavenProject project, Object... parameters) throws Exception {
        SetupBuildAgentMojo setupBuildAgent = new SetupBuildAgentMojo();
        set(setupBuildAgent, "project", project);
        set(setupBuildAgent, "topLevelProject", project);
        set(setupBuildAgent, "agentDownload", absentDownload());
        // Parameters are name/value pairs applied after the defaults, so a pair can replace
        // agentDownload; an odd count would index past the end.
        for (int i = 0; i < parameters.length; i += 2) {
            set(setupBuildAgent, (String) parameters[i], parameters[i + 1]);
        }
        return setupBuildAgent;
    }

    private static AgentDownload absentDownload() {
        AgentDownload agentDownload = new AgentDownload();
        // Goes through set("none") just as Maven's default value does, which marks the download as
        // not configured.
        agentDownload.set("none");
        return agentDownload;
    }

    private static AgentDownload download(String environmentUrl, String apiToken) {
        AgentDownload agentDownload = new AgentDownload();
        agentDownload.setEnvironmentUrl(environmentUrl);
        // A null token is allowed so the missing-apiToken error can be tested.
        agentDownload.setApiToken(apiToken);
        return agentDownload;
    }

    private static void set(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the class itself; the fields set here are declared
        // directly on the goal classes.
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static List<String> values(Xpp3Dom configuration, String listName) {
        // Collects the text of every child of the named list in order; a missing list would make
        // getChild return null.
        return Arrays.stream(configuration.getChild(listName).getChildren()).map(Xpp3Dom::getValue).collect(Collectors.toList());
    }
}
