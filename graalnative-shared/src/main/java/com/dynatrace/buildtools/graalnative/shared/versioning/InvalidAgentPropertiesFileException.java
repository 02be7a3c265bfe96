/*
 * Unchecked error reporting that a required key is absent from an agent properties file, naming
 * the key and the file's absolute path.
 */
package com.dynatrace.buildtools.graalnative.shared.versioning;

import java.io.File;

public class InvalidAgentPropertiesFileException extends RuntimeException {

    public InvalidAgentPropertiesFileException(File agentPropertiesFile, String missingProperty) {
        super(String.format("Property '%s' is missing from agent properties file '%s'",
            missingProperty,
            agentPropertiesFile.getAbsolutePath()));
    }
}
