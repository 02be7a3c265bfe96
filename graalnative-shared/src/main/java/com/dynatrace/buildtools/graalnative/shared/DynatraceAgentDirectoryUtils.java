package com.dynatrace.buildtools.graalnative.shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class DynatraceAgentDirectoryUtils {

    /**
     * Relative paths that must all exist below the agent directory; the first missing one is
     * reported.
     */
    private static final List<String> EXPECTED_AGENT_DIR_ENTRIES = List.of(
            Constants.RUNTIME_AGENT_LIB_PATH,
            Constants.BUILD_AGENT_LIB_PATH,
            "graalnative/buildtime/any/java/oneagent-graalnative-feature.jar",
            "graalnative/buildtime/any/java/oneagentjava.jar",
            "graalnative/buildtime/any/java/oneagentjava.8.jar",
            "graalnative/buildtime/any/java/oneagentjava.11.jar",
            "graalnative/buildtime/any/java/oneagentjava.17.jar",
            "graalnative/buildtime/any/java/oneagentjava.rmi.jar",
            "graalnative/buildtime/any/java/oneagentjava.sql.jar",
            "graalnative/buildtime/any/java/oneagentjava.addons.jar",
            "graalnative/buildtime/any/java/ruleset");

    /**
     * Checks whether the agentDir has the expected structure, i.e.
     * if it has at least the build time and runtime agent library
     * and the OneAgent feature JAR.
     *
     * @param agentDir the directory to check
     *
     * @throws FileNotFoundException if agentDir does not have the expected structure
     */
    public static void checkAgentDirStructure(File agentDir) throws FileNotFoundException {
        // Throws with the absolute path of the first missing item, so the message names what is
        // absent.
        if (!agentDir.exists()) {
            throw new FileNotFoundException(agentDir.getAbsolutePath());
        }

        for (String entry : EXPECTED_AGENT_DIR_ENTRIES) {
            File entryFile = new File(agentDir, entry);

            if (!entryFile.exists()) {
                throw new FileNotFoundException(entryFile.getAbsolutePath());
            }
        }
    }

    /**
     * For example, version "1.2.3" gives "oneagent-installer-1.2.3.zip" and cache directory
     * "oneagent-1.2.3".
     */
    public static String getOneAgentInstallerZipName(String agentVersion) {
        return String.format("oneagent-installer-%s.zip", agentVersion);
    }

    public static String getOneAgentInstallerCacheDirName(String agentVersion) {
        return String.format("oneagent-%s", agentVersion);
    }

    private DynatraceAgentDirectoryUtils() {
        // util class
    }
}
