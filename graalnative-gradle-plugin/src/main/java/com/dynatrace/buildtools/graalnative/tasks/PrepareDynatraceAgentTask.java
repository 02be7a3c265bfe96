/*
 * Resolves exactly one configured agent source into a local agent directory, checks its layout,
 * and publishes it through the preparedAgentDir property. A directory or zip is copied or
 * extracted under build/tmp, into a folder named after half of its MD5 hash, so unchanged input
 * reuses the earlier copy. A download asks the Dynatrace REST API for the version when none is
 * set, and caches the extracted installer under the root project's .dynatrace folder. The staged
 * zip in build/tmp is reused when present.
 */
package com.dynatrace.buildtools.graalnative.tasks;

import com.dynatrace.buildtools.graalnative.extension.AgentDownload;
import com.dynatrace.buildtools.graalnative.internal.ConfigurationException;
import com.dynatrace.buildtools.graalnative.internal.DynatraceGradleLogger;
import com.dynatrace.buildtools.graalnative.shared.DownloadException;
import com.dynatrace.buildtools.graalnative.shared.DynatraceAgentDirectoryUtils;
import com.dynatrace.buildtools.graalnative.shared.DynatraceRestApi;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.ArchiveOperations;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

/**
 * Only one of the three optional agent sources may be set, and this is enforced at execution time,
 * not at configuration time.
 */
public abstract class PrepareDynatraceAgentTask extends DefaultTask {
    @InputDirectory
    @Optional
    public abstract DirectoryProperty getAgentDir();

    @InputFile
    @Optional
    public abstract RegularFileProperty getAgentZip();

    @Nested
    @Optional
    public abstract Property<AgentDownload> getAgentDownload();

    @Internal
    public abstract DirectoryProperty getPreparedAgentDir();

    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    @Inject
    protected abstract ArchiveOperations getArchiveOperations();

    @TaskAction
    public void prepareAgent() throws IOException, DownloadException {
        // A property counts as present when it has a value. This check runs before the branch
        // chain, so configuring two sources fails even though the chain would just pick the first.
        if (areMultiplePropertiesPresent(getAgentDir(), getAgentZip(), getAgentDownload())) {
            throw new ConfigurationException("""
                multiple agent properties are present: only one of
                  * 'agentDir',
                  * 'agentZip', or
                  * 'agentDownload'
                can be configured.
                """
            );
        }

        Project rootProject = getProject().getRootProject();
        DynatraceGradleLogger logger = DynatraceGradleLogger.of(getLogger());

        Directory preparedAgentDir;
        if (getAgentDir().isPresent()) {
            Directory configuredAgentDir = getAgentDir().get();

            Directory agentDir;
            // a directory pointing to the 'graalnative' subdirectory is replaced by its parent
            if (configuredAgentDir.getAsFile().getAbsolutePath().endsWith("graalnative")) {
                // The check is a plain suffix match on the absolute path. For example, a
                // configured directory ending in "graalnative" is replaced by its parent, which
                // must contain both "agent" and "graalnative".
                agentDir = configuredAgentDir.dir("..");
            } else {
                agentDir = configuredAgentDir;
            }

            Directory buildDir = rootProject.getLayout().getBuildDirectory().get();
            // The hash covers the contents of every file found recursively, not their names, so
            // renaming a file alone leaves the hash unchanged.
            String md5 = getMd5(agentDir);

            // A hex MD5 has 32 characters, so substring(16) keeps the last 16. For example, the
            // directory becomes build/tmp/dt-graalnative- followed by those 16 characters.
            preparedAgentDir = buildDir.dir("tmp/dt-graalnative-" + md5.substring(md5.length() / 2));
            // An existing prepared directory is reused without any copying. Different content
            // gives a new name, so stale copies are never overwritten, only left behind.
            if (!preparedAgentDir.getAsFile().exists()) {
                getFileSystemOperations().copy(copySpec ->
                        copySpec
                                .from(agentDir)
                                .into(preparedAgentDir)
                );
            }
        } else if (getAgentZip().isPresent()) {
            RegularFile agentZip = getAgentZip().get();

            Directory buildDir = rootProject.getLayout().getBuildDirectory().get();
            Directory extractDir = buildDir.dir("tmp");

            String md5 = getMd5(agentZip);
            preparedAgentDir = extractDir.dir("dt-graalnative-" + md5.substring(md5.length() / 2));
            if (!preparedAgentDir.getAsFile().exists()) {
                // Only the agent and graalnative trees are taken from the archive; other entries
                // in the zip are not extracted.
                getFileSystemOperations().copy(copySpec ->
                        copySpec
                                .from(getArchiveOperations().zipTree(agentZip))
                                .include("agent/**")
                                .include("graalnative/**")
                                .into(preparedAgentDir)
                );
            }
        } else if (getAgentDownload().isPresent()) {
            AgentDownload agentDownload = getAgentDownload().get();

            Property<String> environmentUrl = agentDownload.getEnvironmentUrl();
            // Both the URL and the token are needed both to look up the latest version and to
            // download.
            if (!environmentUrl.isPresent()) {
                throw new ConfigurationException("agentDownload: 'environmentUrl' has to be configured.");
            }
            Property<String> apiToken = agentDownload.getApiToken();
            if (!apiToken.isPresent()) {
                throw new ConfigurationException("agentDownload: 'apiToken' has to be configured.");
            }

            String agentVersion = getOneAgentInstallerVersion(agentDownload.getAgentVersion(), environmentUrl.get(), apiToken.get(), logger);
            logger.info("Using OneAgent installer version '{}'", agentVersion);

            // The cache sits in the root project directory, not the build directory, so it
            // survives deletion of the build directory and is shared by every subproject.
            Directory agentDownloadCacheDir = rootProject.getLayout().getProjectDirectory().dir(".dynatrace");
            Directory agentInstallerDir = agentDownloadCacheDir.dir(DynatraceAgentDirectoryUtils.getOneAgentInstallerCacheDirName(agentVersion));
            // A download or extraction happens only when the cache folder for this version is
            // missing. A partly extracted folder therefore counts as complete.
            if (!agentInstallerDir.getAsFile().exists()) {
                logger.info("OneAgent installer for version '{}' doesn't exist", agentVersion);
                Directory buildDir = rootProject.getLayout().getBuildDirectory().get();
                Directory downloadDir = buildDir.dir("tmp");
                String installerZipName = DynatraceAgentDirectoryUtils.getOneAgentInstallerZipName(agentVersion);
                Directory installerZip = downloadDir.dir(installerZipName);
                // A zip already staged in build/tmp from an earlier run is extracted again without
                // downloading it.
                if (!installerZip.getAsFile().exists()) {
                    logger.info("Downloading OneAgent installer for version '{}'", agentVersion);
                    DynatraceRestApi.downloadOneAgentInstaller(environmentUrl.get(), apiToken.get(), agentVersion, downloadDir.getAsFile().toPath(), installerZipName);
                }
                getFileSystemOperations().copy(copySpec ->
                        copySpec
                                .from(getArchiveOperations().zipTree(installerZip))
                                .into(agentInstallerDir)
                );
            }

            preparedAgentDir = agentInstallerDir;
        } else {
            // This is reached only when no source has a value, since a single configured source
            // always matches one of the branches above.
            throw new ConfigurationException("""
                missing agent property: either
                  * 'agentDir',
                  * 'agentZip', or
                  * 'agentDownload' with 'environmentUrl' and 'apiToken'
                has to be configured.
                """
            );
        }

        // check agent directory structure
        DynatraceAgentDirectoryUtils.checkAgentDirStructure(preparedAgentDir.getAsFile());

        logger.info("Prepared Dynatrace agent directory: {}", preparedAgentDir);

        // Other tasks can read this value only after this action has run.
        getPreparedAgentDir().set(preparedAgentDir);
    }

    /**
     * A configured version is used as is; only when none is set is the API asked for the latest
     * installer version.
     */
    private static String getOneAgentInstallerVersion(Property<String> configuredAgentVersion, String environmentUrl, String apiToken, DynatraceGradleLogger logger) throws DownloadException {
        if (configuredAgentVersion.isPresent()) {
            return configuredAgentVersion.get();
        }
        logger.info("No OneAgent installer version configured -> using latest");
        return DynatraceRestApi.getLatestOneAgentInstallerVersion(environmentUrl, apiToken);
    }

    /**
     * This counts the properties that hold a value. For example, agentDir and agentZip both set
     * gives 2, which returns true, while none or one gives false.
     */
    private static boolean areMultiplePropertiesPresent(Property<?>... properties) {
        long numPresentProperties = Arrays.stream(properties)
                .filter(property -> property.getOrNull() != null)
                .count();
        return numPresentProperties > 1;
    }

    @SuppressWarnings("ConstantConditions")
    private static String getMd5(Directory directory) throws IOException {
        MessageDigest md5 = DigestUtils.getMd5Digest();

        try (var fileStream = FileUtils.streamFiles(directory.getAsFile(), true, (String[]) null)) {
            fileStream.forEach(file -> {
                try {
                    DigestUtils.updateDigest(md5, file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        // The digest is encoded as 32 lowercase hex characters, which the caller then halves.
        return Hex.encodeHexString(md5.digest());
    }

    private static String getMd5(RegularFile file) throws IOException {
        return new DigestUtils("MD5").digestAsHex(file.getAsFile());
    }
}
