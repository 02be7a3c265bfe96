/*
 * Checks that an agent directory holds every file the build relies on. It throws
 * FileNotFoundException naming the first missing path.
 */
package com.dynatrace.buildtools.graalnative;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class DynatraceAgentDirectoryUtils {

    /**
     * These paths are relative to the agent directory. Their order decides which missing entry is
     * reported when several are absent.
     */
    private static final List<String> EXPECTED_AGENT_DIR_ENTRIES = List.of(
            Constants.RUNTIME_AGENT_LIB_PATH,
            Constants.BUILD_AGENT_LIB_PATH,
            Constants.ONEAGENT_FEATURE_JAR_PATH,
            "buildtime/any/java/oneagentjava.jar",
            "buildtime/any/java/oneagentjava.8.jar",
            "buildtime/any/java/oneagentjava.11.jar",
            "buildtime/any/java/oneagentjava.17.jar",
            "buildtime/any/java/oneagentjava.rmi.jar",
            "buildtime/any/java/oneagentjava.sql.jar",
            "buildtime/any/java/oneagentjava.addons.jar",
            "buildtime/any/java/ruleset");

    /**
     * ensure agent directory exists and has the required structure
     */
    public static void checkAgentDirStructure(File agentDir) throws FileNotFoundException {
        // A missing root is reported with its own absolute path before any entry is checked.
        if (!agentDir.exists()) {
            throw new FileNotFoundException(agentDir.getAbsolutePath());
        }
        // check for existence of every expected entry
        for (String entry : DynatraceAgentDirectoryUtils.EXPECTED_AGENT_DIR_ENTRIES) {
            File entryFile = new File(agentDir, entry);
            // Only existence is tested, so an entry passes whether it is a file or a directory, as
            // "ruleset" may be.
            if (!entryFile.exists()) {
                throw new FileNotFoundException(entryFile.getAbsolutePath());
            }
        }
    }

    private DynatraceAgentDirectoryUtils() {
    }

}
