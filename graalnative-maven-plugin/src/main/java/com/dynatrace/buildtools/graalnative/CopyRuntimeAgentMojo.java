/*
 * Maven goal that copies the runtime part of an already prepared Dynatrace agent into the build
 * output directory, so it can ship beside the native image. It does not prepare the agent itself:
 * it reads the prepared directory from a project property that an earlier goal must have set, and
 * fails when that property is absent. Copying then fills a fixed layout under the build
 * directory's "dynatrace/agent" folder.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "copy-runtime-agent", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class CopyRuntimeAgentMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            DynatraceLogger logger = DynatraceLoggerFactory.create(getLog());

            Plugin graalNativePlugin = PluginUtils.getGraalVmPlugin(project);
            Plugin quarkusPlugin = PluginUtils.getQuarkusPlugin(project);
            // Only a warning: the copy still runs for projects that use neither native plugin.
            if (graalNativePlugin == null && quarkusPlugin == null) {
                logger.warn("The 'copy-runtime-agent' goal is configured for project '%s' but the project doesn't use the GraalVM or Quarkus plugin", project.getId());
            }

            // The prepared directory is handed over through the project's properties, so running
            // this goal alone, without the goal that sets the property, takes the orElseThrow
            // branch.
            DynatraceProperties dynatraceProperties = new DynatraceProperties(project.getProperties());
            Path preparedAgentDir = Path.of(
                    dynatraceProperties.getPreparedAgentDir()
                            .orElseThrow(() ->
                                    new MojoExecutionException(
                                            String.format(
                                                    "Property '%s' is missing: copy-runtime-agent goal cannot be executed on its own as it depends on the setup-build-agent goal; use the process-resources phase instead",
                                                    DynatraceProperties.DYNATRACE_PREPARED_AGENT_DIR_PROPERTY_NAME
                                            )
                                    )
                            )
            );

            // Any IOException from the copy steps is wrapped, so Maven reports it as a build error
            // for this goal.
            copyRuntimeAgent(preparedAgentDir, project.getBuild().getDirectory());
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to copy runtime agent", e);
        }
    }

    /**
     * Copies from "<prepared>/graalnative/runtime" to "<targetDir>/dynatrace/agent". For example,
     * "runtime/libfoo.so" lands in "agent/lib64/libfoo.so", and "runtime/conf/x" lands in
     * "agent/conf/x".
     */
    private static void copyRuntimeAgent(Path preparedAgentDir, String targetDir) throws IOException {
        /*
          directory structure of prepared/downloaded/extracted agent:
          <prepared directory>
          |-- agent
          |-- graalnative
      */
        Path sourceRuntimeDir = preparedAgentDir.resolve("graalnative/runtime");

        /*
          directory structure in final image directory:
          <image directory>
          |-- dynatrace
              |-- agent
                  |-- lib64
                  |-- any
                  |-- conf
                  |-- installer.version
         */
        Path targetAgentDir = Path.of(targetDir, "dynatrace", "agent");
        // only the files directly in the runtime directory go to lib64
        FileUtils.copyDirectory(sourceRuntimeDir.toFile(), targetAgentDir.resolve("lib64").toFile(), FileFileFilter.INSTANCE);
        // The "any" and "conf" subfolders are optional and are skipped when absent; lib64 and
        // installer.version are copied unconditionally and throw if the source is missing.
        copyDirectory(sourceRuntimeDir.resolve("any"), targetAgentDir.resolve("any"));
        copyDirectory(sourceRuntimeDir.resolve("conf"), targetAgentDir.resolve("conf"));
        FileUtils.copyFileToDirectory(preparedAgentDir.resolve("agent/installer.version").toFile(), targetAgentDir.toFile());
        // Creates an empty marker file; createNewFile returns false and leaves the file alone when
        // it already exists, so repeated builds do not fail here.
        targetAgentDir.resolve("dt_fips_disabled.flag").toFile().createNewFile();
    }

    /**
     * Returns silently when the source is missing; otherwise copies recursively, creating the
     * destination as needed.
     */
    private static void copyDirectory(Path source, Path destination) throws IOException {
        if (!source.toFile().exists()) {
            return;
        }
        FileUtils.copyDirectory(source.toFile(), destination.toFile());
    }
}
