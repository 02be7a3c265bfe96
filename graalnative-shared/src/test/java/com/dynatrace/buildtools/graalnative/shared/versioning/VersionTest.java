/*
 * Checks how Version compares and how VersionUtils.getMinimumRequiredPluginVersion reads a Version
 * from a properties file by key.
 */
package com.dynatrace.buildtools.graalnative.shared.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {

    @Test
    void comparesNumericPartsFromTheLeft() {
        assertEquals(0, Version.from("2.2").compareTo(Version.from("2.2.0")));
        // Parts compare as numbers, not text, so 10 beats 9 in the second place.
        assertTrue(Version.from("2.10.0").compareTo(Version.from("2.9.1")) > 0);
        // The shorter version counts its missing fourth part as 0, and 0 < 1 decides.
        assertTrue(Version.from("1.327").compareTo(Version.from("1.327.0.1")) < 0);
        // toString returns the trimmed input text, not one rebuilt from the parts.
        assertEquals("2.2.0", Version.from("2.2.0").toString());
    }

    @Test
    void readsMinimumRequiredPluginVersion(@TempDir Path tmp) throws Exception {
        Path properties = Files.writeString(tmp.resolve("agent.properties"), "min=3.1\n");
        // The value 3.1 read from the file equals 3.1.0.
        assertEquals(0, VersionUtils.getMinimumRequiredPluginVersion(properties.toFile(), "min").compareTo(Version.from("3.1.0")));

        InvalidAgentPropertiesFileException missing = assertThrows(InvalidAgentPropertiesFileException.class,
                () -> VersionUtils.getMinimumRequiredPluginVersion(properties.toFile(), "other"));
        // A key absent from the file gives InvalidAgentPropertiesFileException, whose message
        // names the key.
        assertTrue(missing.getMessage().startsWith("Property 'other' is missing"), missing.getMessage());
    }
}
