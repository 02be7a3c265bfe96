/*
 * Resolves the single directory that holds the prepared Dynatrace agent, taking it from exactly
 * one of three configured sources: an existing directory, a zip to extract, or an installer
 * downloaded through the environment's REST API. Download and zip extraction write to disk, and
 * later builds reuse the result when the target directory already exists. Whatever the source, the
 * result then has its layout checked and, when the agent ships a properties file, its minimum
 * required plugin version compared against this plugin's version. Legacy project properties that
 * used to name the agent are detected only to fail with a migration message.
 */
package com.dynatrace.buildtools.graalnative;

import com.dynatrace.buildtools.graalnative.shared.DownloadException;
import com.dynatrace.buildtools.graalnative.shared.DynatraceAgentDirectoryUtils;
import com.dynatrace.buildtools.graalnative.shared.DynatraceRestApi;
import com.dynatrace.buildtools.graalnative.shared.logging.DynatraceLogger;
import com.dynatrace.buildtools.graalnative.shared.versioning.IncompatiblePluginVersionException;
import com.dynatrace.buildtools.graalnative.shared.versioning.Version;
import com.dynatrace.buildtools.graalnative.shared.versioning.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.maven.project.MavenProject;

/**
 * Static-only utility; setup is the single entry point and the remaining methods are its helpers.
 */
public final class DynatraceAgentDirectory {

    /// the property name must match the name in the dynatrace agent
    private static final String MINIMUM_REQUIRED_PLUGIN_VERSION_PROPERTY =
            "minimum-required-maven-plugin-version";

    /**
     * Returns the directory whose children include "graalnative", which later goals read. Throws
     * ConfigurationException when zero or more than one source is configured, or when download
     * settings are incomplete.
     */
    public static File setup(String agentDir, String agentZip, AgentDownload agentDownload,
                             MavenProject project, MavenProject topLevelProject, DynatraceLogger logger)
            throws ConfigurationException, IOException, DownloadException {
        File preparedAgentDir;

        // agentDownload counts as a source only when isPresent() is true, so an unconfigured
        // download block is passed as null and ignored by the count.
        if (areMultiplePropertiesPresent(agentDir, agentZip,
                agentDownload.isPresent() ? agentDownload : null)) {
            throw new ConfigurationException("""
                    multiple agent properties are present: only one of
                      * 'agentDir',
                      * 'agentZip', or
                      * 'agentDownload'
                    can be configured.
                    """);
        }

        // Sources are tried in a fixed order: directory, then zip, then download; the check above
        // guarantees at most one is set.
        if (agentDir != null && !agentDir.isEmpty()) {
            // a configured 'graalnative' directory is replaced by its parent
            File configuredAgentDir = new File(agentDir);
            // A string suffix test on the absolute path: "/opt/agent/graalnative" becomes
            // "/opt/agent", and "/opt/agent" is kept as is.
            if (configuredAgentDir.getAbsolutePath().endsWith("graalnative")) {
                preparedAgentDir = configuredAgentDir.getAbsoluteFile().getParentFile();
            } else {
                preparedAgentDir = configuredAgentDir;
            }
        } else if (agentZip != null && !agentZip.isEmpty()) {
            File dynatraceAgentZip = new File(agentZip);
            // Extracts into the project's "target/tmp" style directory under the build directory.
            File extractDir = new File(project.getBuild().getDirectory(), "tmp");
            preparedAgentDir = extractDir;

            // Extraction is skipped whenever that directory already exists, even if it holds an
            // older or unrelated archive's content, so switching zips needs a clean build
            // directory.
            if (!preparedAgentDir.exists()) {
                extractZip(dynatraceAgentZip.toPath(), extractDir.toPath(), logger);
            }
        } else if (agentDownload.isPresent()) {
            String environmentUrl = agentDownload.getEnvironmentUrl();
            if (environmentUrl == null || environmentUrl.isEmpty()) {
                throw new ConfigurationException("""
                    agentDownload: 'environmentUrl' has to be configured.""");
            }

            String apiToken = agentDownload.getApiToken();
            if (apiToken == null || apiToken.isEmpty()) {
                throw new ConfigurationException("""
                        agentDownload: 'apiToken' has to be configured.""");
            }

            // Without a configured version this makes a REST call to ask for the latest one, so
            // the cache directory name depends on the server's answer.
            String agentVersion = getOneAgentInstallerVersion(agentDownload.getAgentVersion(),
                    environmentUrl, apiToken, logger);
            logger.info("Using OneAgent installer version '%s'", agentVersion);

            // The cache lives under the top-level project, so every module of a multi-module build
            // shares one extracted installer per version.
            File agentDownloadCacheDir = new File(topLevelProject.getBasedir(), ".dynatrace");
            File agentInstallerDir = new File(agentDownloadCacheDir,
                    DynatraceAgentDirectoryUtils.getOneAgentInstallerCacheDirName(agentVersion));
            if (!agentInstallerDir.exists()) {
                logger.info("OneAgent installer for version '%s' doesn't exist", agentVersion);
                File downloadDir = new File(topLevelProject.getBuild().getDirectory(), "tmp");
                String installerZipName = DynatraceAgentDirectoryUtils.getOneAgentInstallerZipName(agentVersion);
                File installerZip = new File(downloadDir, installerZipName);
                // An already downloaded zip in the top-level build's tmp directory is reused, so
                // only the extraction is repeated.
                if (!installerZip.exists()) {
                    logger.info("Downloading OneAgent installer for version '%s'", agentVersion);
                    DynatraceRestApi.downloadOneAgentInstaller(environmentUrl, apiToken, agentVersion,
                            downloadDir.toPath(), installerZipName);
                }
                extractZip(installerZip.toPath(), agentInstallerDir.toPath(), logger);
            }
            preparedAgentDir = agentInstallerDir;
        } else {
            // No source configured: the remaining branches only produce errors, with a specific
            // hint when an old property is still set.
            DynatraceProperties dynatraceProperties = new DynatraceProperties(project.getProperties());
            Optional<String> agentDirProperty = dynatraceProperties.getAgentDir();
            if (agentDirProperty.isPresent()) {
                throw new ConfigurationException("""
                        property '%s' is no longer supported; please use
                        \t<configuration>
                        \t\t<agentDir>%s</agentDir>
                        \t</configuration>
                        For more information, go to https://docs.dynatrace.com/docs/setup-and-configuration/technology-support/application-software/java/graalvm-native-image#maven
                        """,
                        DynatraceProperties.DYNATRACE_AGENT_DIR_PROPERTY_NAME, agentDirProperty.get());
            }
            Optional<String> agentZipProperty = dynatraceProperties.getAgentZip();
            if (agentZipProperty.isPresent()) {
                throw new ConfigurationException("""
                        property '%s' is no longer supported; please use
                        \t<configuration>
                        \t\t<agentZip>%s</agentZip>
                        \t</configuration>
                        For more information, go to https://docs.dynatrace.com/docs/setup-and-configuration/technology-support/application-software/java/graalvm-native-image#maven
                        """,
                        DynatraceProperties.DYNATRACE_AGENT_ZIP_PROPERTY_NAME, agentZipProperty.get());
            }

            throw new ConfigurationException("""
                    missing agent property: either
                      * 'agentDir',
                      * 'agentZip', or
                      * 'agentDownload' with 'environmentUrl' and 'apiToken'
                    has to be configured.
                    """);
        }

        // Runs for every source, including a user-supplied directory, before the path is reported
        // or returned.
        DynatraceAgentDirectoryUtils.checkAgentDirStructure(preparedAgentDir);
        logger.info("Prepared Dynatrace agent directory: '%s'", preparedAgentDir);

        // Check agent and plugin compatibility
        checkAgentCompatibility(preparedAgentDir, logger);

        return preparedAgentDir;
    }

    /**
     * Reads the agent's minimum required plugin version and throws
     * IncompatiblePluginVersionException if this plugin's version is lower; older agents lacking
     * the properties file pass without a check.
     */
    private static void checkAgentCompatibility(File preparedAgentDir, DynatraceLogger logger) throws IOException {
        File agentPropertiesFile = new File(preparedAgentDir, "graalnative/dt_graalnative_agent.properties");
        if (!agentPropertiesFile.exists()) {
            logger.info("skipping agent compatibility check: %s not found (this is expected for agent versions < 1.327)",
                    "dt_graalnative_agent.properties");
            return;
        }

        Version minimumRequiredPluginVersion = VersionUtils.getMinimumRequiredPluginVersion(agentPropertiesFile,
                MINIMUM_REQUIRED_PLUGIN_VERSION_PROPERTY);
        logger.info("Dynatrace agent requires plugin version >= %s", minimumRequiredPluginVersion);
        Version pluginVersion = Version.from(PluginVersionInfo.getVersion());
        // For example, plugin 1.2.0 against a required 1.3.0 compares below zero and fails; equal
        // versions pass.
        if (pluginVersion.compareTo(minimumRequiredPluginVersion) < 0) {
            throw new IncompatiblePluginVersionException(pluginVersion, minimumRequiredPluginVersion);
        }
    }

    /**
     * Streams the archive entry by entry, creating directories and parent folders on demand and
     * overwriting files that already exist.
     */
    private static void extractZip(Path archive, Path destination, DynatraceLogger logger) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(archive))) {

            for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                // Entries whose resolved path leaves the destination are logged and skipped rather
                // than failing the whole extraction.
                Optional<Path> sanitizedPath = sanitizePath(zipEntry, destination);
                if (sanitizedPath.isEmpty()) {
                    logger.warn("invalid zip entry '%s' in archive '%s'", zipEntry.getName(), archive);
                } else {
                    Path zipEntryPath = sanitizedPath.get();
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(zipEntryPath);
                    } else {
                        Path zipEntryParentPath = zipEntryPath.getParent();
                        if (zipEntryParentPath != null && !Files.exists(zipEntryParentPath)) {
                            Files.createDirectories(zipEntryParentPath);
                        }

                        // Files.copy reads only the current entry's bytes from the zip stream,
                        // since the stream reports end-of-entry at its boundary.
                        Files.copy(zipInputStream, zipEntryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    zipInputStream.closeEntry();
                }
            }
        }
    }

    /**
     * A non-empty configured version wins; null or empty falls back to the latest version reported
     * by the REST API.
     */
    private static String getOneAgentInstallerVersion(String configuredAgentVersion, String environmentUrl,
                                                      String apiToken, DynatraceLogger logger)
            throws DownloadException {
        if (configuredAgentVersion != null && !configuredAgentVersion.isEmpty()) {
            return configuredAgentVersion;
        }
        logger.info("No OneAgent installer version configured -> using latest");
        return DynatraceRestApi.getLatestOneAgentInstallerVersion(environmentUrl, apiToken);
    }

    /**
     * Resolves the entry name against the destination and normalizes it. For example, with
     * destination "/d", "a/../b" gives "/d/b" and is kept, while "../x" gives "/x" and is
     * rejected.
     */
    private static Optional<Path> sanitizePath(ZipEntry entry, Path destination) {
        Path normalizedPath = destination.resolve(entry.getName()).normalize();

        if (!normalizedPath.startsWith(destination)) {
            return Optional.empty();
        }

        return Optional.of(normalizedPath);
    }

    /**
     * Counts non-null arguments only, so an empty string still counts as present.
     */
    private static boolean areMultiplePropertiesPresent(Object... properties) {
        long numPresentProperties = Arrays.stream(properties).filter(Objects::nonNull).count();
        return numPresentProperties > 1;
    }

    private DynatraceAgentDirectory() {}
}
