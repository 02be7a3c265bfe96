/*
 * Maven lifecycle participant that runs once the projects have been read, before any plugin
 * executes. For each project using the GraalVM native plugin, it appends Dynatrace build arguments
 * and JVM arguments to that plugin's configuration and to every execution's configuration. The
 * injected values are unresolved "${...}" property placeholders, so they only receive values once
 * other goals of this plugin have set those project properties and Maven evaluates the
 * configuration. Projects using only Quarkus are logged but not modified here.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.Constants;
import com.dynatrace.buildtools.graalnative.shared.NativeImageBuildArgsBuilder;
import com.dynatrace.buildtools.graalnative.shared.NativeImageJvmArgsBuilder;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;

import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.logging.LogEnabled;
import org.codehaus.plexus.logging.Logger;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Component(
        role = AbstractMavenLifecycleParticipant.class,
        hint = DynatraceNativeImageExtension.NAME
)
public class DynatraceNativeImageExtension extends AbstractMavenLifecycleParticipant implements LogEnabled {
    /**
     * Registered as the component hint, so the extension is looked up under this name.
     */
    static final String NAME = "dynatrace-native-build-tools";

    /**
     * Set by enableLogging, which Plexus calls before afterProjectsRead; the logger is null until
     * then.
     */
    private DynatraceLogger logger;

    @Override
    public void enableLogging(Logger logger) {
        this.logger = DynatraceLoggerFactory.create(logger);
    }

    @Override
    public void afterProjectsRead(MavenSession session)
            throws MavenExecutionException {

        // Logged once per session, not once per project.
        logger.info("Version %s", PluginVersionInfo.getVersion());
        for (MavenProject project : session.getProjects()) {
            Plugin graalNativePlugin = PluginUtils.getGraalVmPlugin(project);
            if (graalNativePlugin != null) {
                logger.info("Detected plugin '%s' in project '%s'", graalNativePlugin.getId(), project.getId());
            }
            Plugin quarkusPlugin = PluginUtils.getQuarkusPlugin(project);
            if (quarkusPlugin != null) {
                logger.info("Detected plugin '%s' in project '%s'", quarkusPlugin.getId(), project.getId());
            }

            // Only the GraalVM native plugin's configuration is rewritten; the Quarkus check above
            // serves for logging only.
            if (graalNativePlugin != null) {
                // Produces "${dynatrace.agent.preparedDir}", kept as literal text in the XML for
                // later interpolation, so the paths below are placeholder-based.
                String preparedAgentDirProperty = String.format("${%s}", DynatraceProperties.DYNATRACE_PREPARED_AGENT_DIR_PROPERTY_NAME);
                Path buildAgentLib = Path.of(preparedAgentDirProperty, Constants.BUILD_AGENT_LIB_PATH);
                Path oneagentGraalNativeFeatureJar = Path.of(preparedAgentDirProperty, "graalnative/buildtime/any/java/oneagent-graalnative-feature.jar");
                String agentOptions = String.format("${%s}", DynatraceProperties.DYNATRACE_AGENT_OPTIONS_PROPERTY_NAME);

                // A missing configuration element is created and attached so that there is a node
                // to append to.
                Xpp3Dom graalNativePluginConfig = (Xpp3Dom) graalNativePlugin.getConfiguration();
                if (graalNativePluginConfig == null) {
                    graalNativePluginConfig = new Xpp3Dom("configuration");
                    graalNativePlugin.setConfiguration(graalNativePluginConfig);
                }
                addAgentConfiguration(
                        graalNativePluginConfig,
                        buildAgentLib,
                        oneagentGraalNativeFeatureJar,
                        agentOptions
                );

                // Executions hold their own configuration, so each one gets the same arguments as
                // the plugin-level block.
                for (PluginExecution pluginExecution : graalNativePlugin.getExecutions()) {
                    Xpp3Dom pluginExecutionConfig = (Xpp3Dom) pluginExecution.getConfiguration();
                    if (pluginExecutionConfig == null) {
                        pluginExecutionConfig = new Xpp3Dom("configuration");
                        pluginExecution.setConfiguration(pluginExecutionConfig);
                    }

                    addAgentConfiguration(
                            pluginExecutionConfig,
                            buildAgentLib,
                            oneagentGraalNativeFeatureJar,
                            agentOptions
                    );
                }
            }
        }
    }

    /**
     * Appends argument elements under "buildArgs" and "jvmArgs", reusing those children if
     * present; existing arguments stay and new ones are added after them.
     */
    private static void addAgentConfiguration(
            Xpp3Dom configuration,
            Path buildAgentLib,
            Path oneagentGraalNativeFeatureJar,
            String agentOptions
    ) {
        // The builder receives property names, and the resulting args reference them as
        // placeholders.
        Xpp3Dom buildArgsDom = Xpp3DomUtils.getOrAddChild(configuration, "buildArgs");
        ArrayList<String> buildArgs = new NativeImageBuildArgsBuilder()
                .oneagentGraalNativeFeatureJarPath(oneagentGraalNativeFeatureJar.toString())
                .buildWithPlaceholders(
                        DynatraceProperties.DYNATRACE_AGENT_MODULE_PATH_PROPERTY_NAME,
                        DynatraceProperties.DYNATRACE_AGENT_NATIVE_ACCESS_PROPERTY_NAME,
                        DynatraceProperties.ENABLE_URL_PROTOCOLS_PROPERTY_NAME
                );
        for (String buildArg : buildArgs) {
            Xpp3Dom buildArgDom = new Xpp3Dom("buildArg");
            buildArgDom.setValue(buildArg);
            buildArgsDom.addChild(buildArgDom);
        }
        // The JVM args point the build-time agent library at the prepared directory and pass the
        // agent options property as a placeholder.
        Xpp3Dom jvmArgsDom = Xpp3DomUtils.getOrAddChild(configuration, "jvmArgs");
        ArrayList<String> jvmArgs = new NativeImageJvmArgsBuilder()
                .buildTimeAgentLibPath(buildAgentLib.toString())
                .buildTimeAgentOptions(agentOptions)
                .build();
        for (String jvmArg : jvmArgs) {
            Xpp3Dom jvmArgDom = new Xpp3Dom("jvmArg");
            jvmArgDom.setValue(jvmArg);
            jvmArgsDom.addChild(jvmArgDom);
        }
    }
}
