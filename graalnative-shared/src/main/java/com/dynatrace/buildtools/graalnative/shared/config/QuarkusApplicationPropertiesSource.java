/*
 * Serves configuration values from a Quarkus application.properties file, which is loaded once
 * when the object is built. A missing or unreadable file gives an empty set, so every lookup then
 * returns null. Its priority is 250, the lowest of the shown sources.
 */
package com.dynatrace.buildtools.graalnative.shared.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public final class QuarkusApplicationPropertiesSource implements QuarkusConfigSource {
    private final Properties applicationProperties = new Properties();
    private final File applicationPropertiesFile;

    /**
     * Load failures are swallowed, and the path is kept only so that description can show it.
     */
    public QuarkusApplicationPropertiesSource(File applicationPropertiesFile) {
        this.applicationPropertiesFile = applicationPropertiesFile;
        try (BufferedReader applicationPropertiesReader = Files.newBufferedReader(applicationPropertiesFile.toPath())) {
            applicationProperties.load(applicationPropertiesReader);
        } catch (IOException e) {
            // nothing to do here, just use all the defaults
        }
    }

    @Override
    public String getValue(String name) {
        return applicationProperties.getProperty(name);
    }

    @Override
    public int priority() {
        return 250;
    }

    @Override
    public String description() {
        // The absolute path is included so that messages show exactly which file was read.
        return String.format("application properties (%s)", applicationPropertiesFile.getAbsolutePath());
    }
}
