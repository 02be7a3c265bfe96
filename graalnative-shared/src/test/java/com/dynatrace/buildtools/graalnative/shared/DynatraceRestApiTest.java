/*
 * Runs DynatraceRestApi against a local HTTP server from InstallerApiServer that serves the agent
 * directory ../stubs/oneagent, checking the latest-version lookup, the installer download, the
 * failures reported as DownloadException, and UrlUtils.normalizeEnvironmentUrl. All tests share
 * one server, started on a free port before them and stopped after them.
 */
package com.dynatrace.buildtools.graalnative.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.buildtools.graalnative.stubs.InstallerApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynatraceRestApiTest {

    private static HttpServer server;
    private static String environmentUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and "token" is the only API token the server
        // accepts.
        server = InstallerApiServer.start(0, "token", Path.of("../stubs/oneagent"));
        // trailing slashes are stripped by the URL normalisation
        environmentUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "//";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getsLatestVersionAndDownloadsInstallerWithToken(@TempDir Path tmp) throws Exception {
        String version = DynatraceRestApi.getLatestOneAgentInstallerVersion(environmentUrl, "token");
        // The expected value is the content of agent/installer.version in the served directory,
        // which the server returns through its metainfo endpoint.
        assertEquals("1.327.0.20251201-120000", version);

        // The server builds the zip from the agent and graalnative trees, so both the build-time
        // library and the version file must come back as entries.
        File installer = DynatraceRestApi.downloadOneAgentInstaller(environmentUrl, "token", version, tmp.resolve("dl"), "installer.zip");
        try (ZipFile zip = new ZipFile(installer)) {
            assertTrue(zip.getEntry(Constants.BUILD_AGENT_LIB_PATH) != null);
            assertTrue(zip.getEntry("agent/installer.version") != null);
        }
    }

    @Test
    void failsWithDownloadException(@TempDir Path tmp) {
        DownloadException wrongToken = assertThrows(DownloadException.class,
                () -> DynatraceRestApi.getLatestOneAgentInstallerVersion(environmentUrl, "wrong"));
        // The server answers a wrong token with 401, and the exception message ends with that
        // status code.
        assertTrue(wrongToken.getMessage().endsWith(": 401"), wrongToken.getMessage());

        DownloadException unknownVersion = assertThrows(DownloadException.class,
                () -> DynatraceRestApi.downloadOneAgentInstaller(environmentUrl, "token", "1.0.0", tmp, "x.zip"));
        // The server only has an installer for its latest version, so any other version, here
        // 1.0.0, gets 404.
        assertTrue(unknownVersion.getMessage().endsWith(": 404"), unknownVersion.getMessage());

        // A space in the host makes the URL invalid, and that still surfaces as the checked
        // DownloadException.
        assertThrows(DownloadException.class,
                () -> DynatraceRestApi.getLatestOneAgentInstallerVersion("http://bad host", "token"));
        DownloadException malformedDownload = assertThrows(DownloadException.class,
                () -> DynatraceRestApi.downloadOneAgentInstaller("http://bad host", "token", null, tmp, "x.zip"));
        // With a null version the error message names agent version 'latest'.
        assertTrue(malformedDownload.getMessage().contains("agent version 'latest'"), malformedDownload.getMessage());
    }

    @Test
    void normalizesEnvironmentUrl() {
        // Surrounding spaces and every trailing slash are removed, and the .apps. host part
        // becomes .live. for dynatrace.com.
        assertEquals("https://abc.live.dynatrace.com", UrlUtils.normalizeEnvironmentUrl(" https://abc.apps.dynatrace.com/// "));
        // For dynatracelabs.com the .apps part is dropped without adding .live.
        assertEquals("https://abc.dynatracelabs.com", UrlUtils.normalizeEnvironmentUrl("https://abc.apps.dynatracelabs.com/"));
        // Input made only of slashes gives an empty string instead of an error.
        assertEquals("", UrlUtils.normalizeEnvironmentUrl("///"));
    }
}
