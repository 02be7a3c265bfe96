/*
 * Unchecked error raised when the plugin version is below the minimum an agent requires; both
 * versions appear in the message through their toString output.
 */
package com.dynatrace.buildtools.graalnative.shared.versioning;

public final class IncompatiblePluginVersionException extends RuntimeException {
    public IncompatiblePluginVersionException(Version pluginVersion, Version minimumRequiredPluginVersion) {
        super(String.format("Dynatrace agent requires plugin version >= %s but plugin version is %s",
            minimumRequiredPluginVersion,
            pluginVersion));
    }
}
