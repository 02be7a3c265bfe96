/*
 * Fetches resources over HTTP with the JDK HttpClient, either as text or as a file on disk. Both
 * public methods copy the caller's headers, set an accept header and send with a two-minute
 * timeout. Any status other than 200 counts as failure, and the body is closed before failing. I/O
 * errors and interruption are wrapped in DownloadException, so callers handle one checked type.
 * downloadJson passes the streamed body to getResponseBodyText, which unwraps gzip when the
 * response declares it.
 */
package com.dynatrace.buildtools.graalnative.shared;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class DownloadUtils {

    public static String downloadJson(URI uri, Map<String, String> headers) throws DownloadException {
        try {
            // Copied so the accept header added next never touches the caller's map, which may be
            // immutable, as the Map.of maps passed in by DynatraceRestApi are.
            Map<String, String> allHeaders = new HashMap<>(headers);
            allHeaders.put("accept", "application/json");

            HttpRequest.Builder requestBuilder =
                    HttpRequest.newBuilder()
                            .uri(uri)
                            .timeout(Duration.ofMinutes(2L));
            // setHeader replaces any earlier value for the same name instead of adding a second
            // one.
            allHeaders.forEach(requestBuilder::setHeader);

            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<InputStream> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());

            // Only 200 is success; the unread body stream is closed here because nothing else
            // would close it on this path.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new DownloadException(String.format("Failed to download '%s': %d", uri, response.statusCode()));
            }

            return getResponseBodyText(response);
        } catch (IOException | InterruptedException e) {
            throw new DownloadException(String.format("Failed to download '%s'", uri), e);
        }
    }

    /**
     * Reads the whole body as UTF-8 text, unwrapping it with GZIPInputStream only when
     * content-encoding equals gzip ignoring case; a missing header counts as not compressed.
     */
    private static String getResponseBodyText(HttpResponse<InputStream> response) throws IOException {
        String contentEncoding = response.headers().firstValue("content-encoding").orElse("");
        boolean isGzipped = contentEncoding.equalsIgnoreCase("gzip");

        // try-with-resources closes the writer, reader and body stream in reverse order, whether
        // reading ends normally or throws.
        try (InputStream responseStream = isGzipped ? new GZIPInputStream(response.body()) : response.body();
             InputStreamReader inputStreamReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8);
             StringWriter stringWriter = new StringWriter()) {

            char[] buffer = new char[1024];
            int length = 0;
            // read returns -1 at end of stream; up to 1024 chars are copied per pass, so a
            // 2500-char body takes three passes of 1024, 1024 and 452.
            while ((length = inputStreamReader.read(buffer)) > 0) {
                stringWriter.write(buffer, 0, length);
            }

            return stringWriter.toString();
        }
    }

    /**
     * Streams the body into destination/fileName and returns that file, overwriting any file
     * already there.
     */
    public static File downloadFile(URI uri, Map<String, String> headers, Path destination, String fileName) throws DownloadException {
        try {
            Map<String, String> allHeaders = new HashMap<>(headers);
            allHeaders.put("accept", "application/octet-stream");

            HttpRequest.Builder requestBuilder =
                    HttpRequest.newBuilder()
                            .uri(uri)
                            .timeout(Duration.ofMinutes(2L));
            allHeaders.forEach(requestBuilder::setHeader);

            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<InputStream> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());

            if (response.statusCode() != 200) {
                response.body().close();
                throw new DownloadException(String.format("Failed to download '%s': %d", uri, response.statusCode()));
            }

            // createDirectories also creates any missing parent directories.
            if (!Files.exists(destination)) {
                Files.createDirectories(destination);
            }

            Path result = destination.resolve(fileName);
            // The body stream is closed after copying, even if the copy fails part way.
            try (InputStream responseBody = response.body()) {
                Files.copy(responseBody, result, StandardCopyOption.REPLACE_EXISTING);
            }

            return result.toFile();
        } catch (IOException | InterruptedException e) {
            throw new DownloadException(String.format("Failed to download '%s'", uri), e);
        }
    }

    private DownloadUtils() {
        // util class
    }
}
