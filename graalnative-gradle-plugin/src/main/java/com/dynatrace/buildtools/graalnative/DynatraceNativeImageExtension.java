package com.dynatrace.buildtools.graalnative;

import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/**
 * If both agentDir and agentZip are set, agentDir wins; one of them must be set.
 */
public interface DynatraceNativeImageExtension {

    /**
     * Get the path to the .zip file containing the OneAgent for Native Application Images.
     *
     * @return zip file path
     */
    Property<String> getAgentZip();

    /**
     * Get the path to a directory containing the OneAgent for Native Application Images.
     * If present, overrides the {@code agentZip} setting.
     *
     * @return agent directory
     */
    Property<String> getAgentDir();

    /**
     * Get agent boot params.
     *
     * @return agent boot params
     */
    Property<String> getAgentOptions();

    /**
     * Additional native-image builder args.
     *
     * @return builder args
     */
    ListProperty<String> getAdditionalBuildArgs();

}
