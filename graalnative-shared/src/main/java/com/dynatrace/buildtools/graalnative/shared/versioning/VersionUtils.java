/*
 * Reads the minimum plugin version an agent requires from its properties file and parses it into a
 * Version.
 */
package com.dynatrace.buildtools.graalnative.shared.versioning;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class VersionUtils {

    /**
     * Throws IOException when the file cannot be opened or read; try-with-resources closes the
     * stream before the value is looked up.
     */
    public static Version getMinimumRequiredPluginVersion(final File agentPropertiesFile,
                                                          final String propertyName) throws IOException {
        final Properties agentProperties = new Properties();
        try (final FileInputStream agentPropertiesStream = new FileInputStream(agentPropertiesFile)) {
            agentProperties.load(agentPropertiesStream);
        }

        final String minimumRequiredPluginVersion = agentProperties.getProperty(propertyName);

        // A missing key fails with the file path in the message, but an empty value is not caught
        // here and is passed on to Version.from.
        if (minimumRequiredPluginVersion == null) {
            throw new InvalidAgentPropertiesFileException(agentPropertiesFile, propertyName);
        }

        return Version.from(minimumRequiredPluginVersion);
    }
}
