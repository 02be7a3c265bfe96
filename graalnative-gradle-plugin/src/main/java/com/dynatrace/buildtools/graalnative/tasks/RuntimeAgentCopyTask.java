/*
 * Copies the runtime parts of the prepared agent into a dynatrace/agent folder next to the native
 * image, sorting them into lib64, any and conf subfolders. It also adds the installer version file
 * and an empty marker file.
 */
package com.dynatrace.buildtools.graalnative.tasks;

import java.io.IOException;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

public abstract class RuntimeAgentCopyTask extends DefaultTask {

    @InputDirectory
    public abstract DirectoryProperty getPreparedAgentDirectory();

    @Internal
    public abstract DirectoryProperty getNativeImageOutputDirectory();

    /**
     * A new property is built on each call, always resolving to <native image
     * output>/dynatrace/agent, and Gradle tracks that folder as the output.
     */
    @OutputDirectory
    public DirectoryProperty getDestinationDirectory() {
        DirectoryProperty destinationDirectory = getProject().getObjects().directoryProperty();
        destinationDirectory.set(getNativeImageOutputDirectory().dir("dynatrace/agent"));
        return destinationDirectory;
    }

    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    @TaskAction
    public void copy() throws IOException {
        // The include filter keeps only regular files from graalnative/runtime and puts them in
        // lib64.
        getFileSystemOperations().copy(copySpec -> {
            copySpec
                    .from(getPreparedAgentDirectory().dir("graalnative/runtime"))
                    .include(fileTreeElement -> !fileTreeElement.isDirectory());
            copySpec.into(getDestinationDirectory().dir("lib64"));
        });

        getFileSystemOperations().copy(copySpec -> {
            copySpec.from(getPreparedAgentDirectory().dir("graalnative/runtime/any"));
            copySpec.into(getDestinationDirectory().dir("any"));
        });

        getFileSystemOperations().copy(copySpec -> {
            copySpec.from(getPreparedAgentDirectory().dir("graalnative/runtime/conf"));
            copySpec.into(getDestinationDirectory().dir("conf"));
        });

        getFileSystemOperations().copy(copySpec -> {
            // The source names a single file here, so only installer.version is copied, into the
            // destination root.
            copySpec.from(getPreparedAgentDirectory().dir("agent/installer.version"));
            copySpec.into(getDestinationDirectory());
        });

        // createNewFile writes an empty marker file and returns false without error if it already
        // exists.
        getDestinationDirectory().get().file("dt_fips_disabled.flag").getAsFile().createNewFile();
    }
}
