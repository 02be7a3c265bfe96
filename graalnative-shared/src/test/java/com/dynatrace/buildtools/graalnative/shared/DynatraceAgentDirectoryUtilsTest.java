/*
 * Checks that DynatraceAgentDirectoryUtils.checkAgentDirStructure accepts a complete agent
 * directory and, for an incomplete one, throws FileNotFoundException whose message is the path of
 * the missing entry.
 */
package com.dynatrace.buildtools.graalnative.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynatraceAgentDirectoryUtilsTest {

    @Test
    void namesFirstMissingEntry(@TempDir Path tmp) throws Exception {
        // The relative path resolves against the working directory, so this passes only when run
        // from a module that has the stubs directory with a full agent layout as a sibling.
        DynatraceAgentDirectoryUtils.checkAgentDirStructure(new File("../stubs/oneagent"));

        FileNotFoundException missingDir = assertThrows(FileNotFoundException.class,
                () -> DynatraceAgentDirectoryUtils.checkAgentDirStructure(tmp.resolve("none").toFile()));
        assertEquals(tmp.resolve("none").toString(), missingDir.getMessage());

        Files.createDirectories(tmp.resolve("graalnative/runtime"));
        Files.createFile(tmp.resolve(Constants.RUNTIME_AGENT_LIB_PATH));
        FileNotFoundException missingEntry = assertThrows(FileNotFoundException.class,
                () -> DynatraceAgentDirectoryUtils.checkAgentDirStructure(tmp.toFile()));
        // Only the runtime library exists, so the build-time library is the entry the message
        // names.
        assertEquals(tmp.resolve(Constants.BUILD_AGENT_LIB_PATH).toString(), missingEntry.getMessage());
    }
}
