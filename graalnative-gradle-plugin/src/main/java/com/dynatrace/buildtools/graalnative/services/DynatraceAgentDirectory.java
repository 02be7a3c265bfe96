/*
 * A Gradle build service that resolves the agent directory once, in its constructor, so every
 * get() returns the same File. An explicit agentDir takes precedence. Otherwise agentZip is
 * extracted under buildDir/tmp, and the directory is expected at tmp/graalnative. Either result is
 * validated, so a missing agent or incomplete structure makes service creation fail with
 * FileNotFoundException.
 */
package com.dynatrace.buildtools.graalnative.services;

import com.dynatrace.buildtools.graalnative.DynatraceAgentDirectoryUtils;
import com.dynatrace.buildtools.graalnative.internal.DynatraceLogger;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

import org.gradle.api.file.ArchiveOperations;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.Property;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;

/**
 * Shared service for agent directory resolution. Resolves either the specified location of the agent directory
 * {@code agentDir}, or optionally extracts specified {@code agentZip}.
 * If both params are present, {@code agentDir} is used with higher priority. If both are not available, an exception is
 * raised.
 */
public abstract class DynatraceAgentDirectory implements BuildService<DynatraceAgentDirectory.Parameters> {

    private final static DynatraceLogger LOGGER = DynatraceLogger.of(Logging.getLogger(DynatraceAgentDirectory.class));

    private final File agentDir;

    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    @Inject
    protected abstract ArchiveOperations getArchiveOperations();

    public DynatraceAgentDirectory() throws FileNotFoundException {
        // Resolution and validation happen eagerly here, not on first use.
        this.agentDir = determineAgentDir(getParameters().getAgentDir(), getParameters().getAgentZip(), getParameters().getBuildDir(), getFileSystemOperations(), getArchiveOperations());
        LOGGER.info("determined agent dir: {}", agentDir.getAbsolutePath());
    }

    public interface Parameters extends BuildServiceParameters {

        Property<String> getAgentZip();

        Property<String> getAgentDir();

        Property<File> getBuildDir();

    }

    public File get() {
        return agentDir;
    }

    private static File determineAgentDir(Property<String> agentDirProperty, Property<String> agentZipProperty, Property<File> buildDirProperty, FileSystemOperations fsOperations, ArchiveOperations archiveOperations) throws FileNotFoundException {
        File agentDir;
        if (agentDirProperty.isPresent()) {
            agentDir = new File(agentDirProperty.get());
        } else {
            // extract agent zip into our directory
            File agentZip = new File(agentZipProperty.get());
            File extractDir = new File(buildDirProperty.get(), "tmp");
            // Extraction goes into tmp, so the zip itself must contain a top-level graalnative
            // directory for this path to exist.
            agentDir = new File(extractDir, "graalnative");
            // An existing directory skips extraction, so an earlier extraction is reused even if
            // the zip has changed.
            if (!agentDir.exists()) {
                fsOperations.copy(copySpec -> {
                    copySpec.from(archiveOperations.zipTree(agentZip));
                    copySpec.into(extractDir);
                });
            }
        }
        // Runs for both branches, so a supplied agentDir is checked just like an extracted one.
        DynatraceAgentDirectoryUtils.checkAgentDirStructure(agentDir);
        return agentDir;
    }

}
