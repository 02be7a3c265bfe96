/*
 * Typed view over a Maven project's Properties for the keys the Dynatrace plugin reads and writes.
 * Setters write directly into the wrapped object, so values become visible to Maven's "${...}"
 * interpolation for that project. Getters wrap missing keys in an empty Optional.
 */
package com.dynatrace.buildtools.graalnative;

import java.util.Optional;
import java.util.Properties;

public final class DynatraceProperties {
    /**
     * Set by a preparing goal and read by copy-runtime-agent and the injected native-image
     * placeholders.
     */
    public static final String DYNATRACE_PREPARED_AGENT_DIR_PROPERTY_NAME = "dynatrace.agent.preparedDir";
    /**
     * Legacy key, read only so that setup can reject it with a migration hint.
     */
    public static final String DYNATRACE_AGENT_DIR_PROPERTY_NAME = "dynatrace.agent.dir";
    public static final String DYNATRACE_AGENT_ZIP_PROPERTY_NAME = "dynatrace.agent.zip";
    public static final String DYNATRACE_AGENT_OPTIONS_PROPERTY_NAME = "dynatrace.agent.options";

    /**
     * Names referenced as placeholders in the injected build arguments; their values must be set
     * before native-image configuration is evaluated.
     */
    public static final String DYNATRACE_AGENT_MODULE_PATH_PROPERTY_NAME = "dynatrace.agent.modulePath";
    public static final String DYNATRACE_AGENT_NATIVE_ACCESS_PROPERTY_NAME = "dynatrace.agent.nativeAccess";
    public static final String ENABLE_URL_PROTOCOLS_PROPERTY_NAME = "dynatrace.agent.enableUrlProtocols";

    /**
     * Not copied: the caller's Properties object is shared, and every setter mutates it.
     */
    private final Properties projectProperties;

    public DynatraceProperties(Properties projectProperties) {
        this.projectProperties = projectProperties;
    }

    public Optional<String> getPreparedAgentDir() {
        return Optional.ofNullable(projectProperties.getProperty(DYNATRACE_PREPARED_AGENT_DIR_PROPERTY_NAME));
    }

    public void setPreparedAgentDir(String value) {
        projectProperties.setProperty(DYNATRACE_PREPARED_AGENT_DIR_PROPERTY_NAME, value);
    }

    public Optional<String> getAgentDir() {
        return Optional.ofNullable(projectProperties.getProperty(DYNATRACE_AGENT_DIR_PROPERTY_NAME));
    }

    public Optional<String> getAgentZip() {
        return Optional.ofNullable(projectProperties.getProperty(DYNATRACE_AGENT_ZIP_PROPERTY_NAME));
    }

    public void setAgentOptions(String value) {
        projectProperties.setProperty(DYNATRACE_AGENT_OPTIONS_PROPERTY_NAME, value);
    }

    public void setAgentModulePath(String value) {
        projectProperties.setProperty(DYNATRACE_AGENT_MODULE_PATH_PROPERTY_NAME, value);
    }

    public void setAgentNativeAccess(String value) {
        projectProperties.setProperty(DYNATRACE_AGENT_NATIVE_ACCESS_PROPERTY_NAME, value);
    }

    public void setEnableUrlProtocols(String value) {
        projectProperties.setProperty(ENABLE_URL_PROTOCOLS_PROPERTY_NAME, value);
    }
}
