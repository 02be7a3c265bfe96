/*
 * Reports the plugin's version as a fixed string constant.
 */
package com.dynatrace.buildtools.graalnative;

public final class PluginVersionInfo {
    public static String getVersion() {
        return "2.2.0";
    }
}
