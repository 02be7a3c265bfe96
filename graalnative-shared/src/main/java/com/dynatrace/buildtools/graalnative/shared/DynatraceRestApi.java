/*
 * Talks to a Dynatrace environment's deployment API to find the newest OneAgent installer version
 * and to download an installer. Each request URL is built from the normalized environment URL, OS
 * and architecture path parts chosen from Constants flags, and a fixed bitness of 64. The API
 * token goes in an Api-Token Authorization header, and the request runs through DownloadUtils.
 * IllegalArgumentException, which URI.create throws for a malformed URL, is rethrown as
 * DownloadException. A null or blank version selects the latest-installer endpoint.
 */
package com.dynatrace.buildtools.graalnative.shared;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

public final class DynatraceRestApi {

    public static String getLatestOneAgentInstallerVersion(String environmentUrl, String apiToken) throws DownloadException {
        try {
            String agentVersionJson = DownloadUtils.downloadJson(
                    URI.create(getLatestOneAgentInstallerVersionUrl(environmentUrl)),
                    Map.of("Authorization", "Api-Token " + apiToken));

            // May return null when the response holds no colon or no closing quote.
            return extractAgentVersion(agentVersionJson);
        } catch (IllegalArgumentException e) {
            throw new DownloadException(String.format("Failed to get latest OneAgent installer version from '%s'", environmentUrl), e);
        }
    }

    /**
     * Takes the quoted value after the first colon, assuming the opening quote follows the colon
     * directly; for example {"v":"1.2.3"} has its colon at index 4, so reading starts at index 6
     * and stops at the next quote, giving 1.2.3.
     */
    private static String extractAgentVersion(String agentVersionJson) {
        // extracting the agent version is simple and does not require a full JSON parser

        int delimiterIndex = agentVersionJson.indexOf(':');
        if (delimiterIndex == -1) {
            return null;
        }

        int agentVersionStartIndex = delimiterIndex + 2; // skip over ':' and start of version string, i.e. '"'

        int agentVersionEndIndex = agentVersionJson.indexOf('"', agentVersionStartIndex);

        if (agentVersionEndIndex == -1) {
            return null;
        }

        return agentVersionJson.substring(agentVersionStartIndex, agentVersionEndIndex);
    }

    private static String getLatestOneAgentInstallerVersionUrl(String environmentUrl) {
        String normalizedEnvironmentUrl = UrlUtils.normalizeEnvironmentUrl(environmentUrl);
        String osType = Constants.IS_WINDOWS ? "windows" : "unix";
        String arch = Constants.IS_ARM ? "arm" : "x86";
        String bitness = "64";

        return normalizedEnvironmentUrl + String.format("/api/v1/deployment/installer/agent/%s/paas/latest/metainfo?flavor=default&arch=%s&bitness=%s", osType, arch, bitness);
    }

    public static File downloadOneAgentInstaller(String environmentUrl, String apiToken, String agentVersion, Path destination, String installerFileName) throws DownloadException {
        try {
            return DownloadUtils.downloadFile(
                    URI.create(getOneAgentInstallerUrl(environmentUrl, agentVersion)),
                    Map.of("Authorization", "Api-Token " + apiToken),
                    destination,
                    installerFileName);
        } catch (IllegalArgumentException e) {
            // The message shows latest when no version was given, matching the endpoint
            // getOneAgentInstallerUrl picks in that case.
            throw new DownloadException(String.format(
                    "Failed to download OneAgent installer from '%s' for agent version '%s'",
                    environmentUrl, isValidAgentVersion(agentVersion) ? agentVersion : "latest"), e);
        }
    }

    private static String getOneAgentInstallerUrl(String environmentUrl, String agentVersion) {
        String normalizedEnvironmentUrl = UrlUtils.normalizeEnvironmentUrl(environmentUrl);
        String osType = Constants.IS_WINDOWS ? "windows" : "unix";
        String arch = Constants.IS_ARM ? "arm" : "x86";
        String bitness = "64";

        // A given version selects the versioned endpoint; otherwise the latest endpoint is used.
        // Both ask for the java-graal-native part to be included.
        if (isValidAgentVersion(agentVersion)) {
            return normalizedEnvironmentUrl + String.format("/api/v1/deployment/installer/agent/%s/paas/version/%s?flavor=default&arch=%s&bitness=%s&include=java-graal-native", osType, agentVersion, arch, bitness);
        } else {
            return normalizedEnvironmentUrl + String.format("/api/v1/deployment/installer/agent/%s/paas/latest?flavor=default&arch=%s&bitness=%s&include=java-graal-native", osType, arch, bitness);
        }
    }

    /**
     * null, empty and whitespace-only strings all count as no version.
     */
    private static boolean isValidAgentVersion(String agentVersion) {
        return agentVersion != null && !agentVersion.isBlank();
    }

    private DynatraceRestApi() {
        // util class
    }
}
