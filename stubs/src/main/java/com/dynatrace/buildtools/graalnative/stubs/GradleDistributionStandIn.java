package com.dynatrace.buildtools.graalnative.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.util.GradleVersion;

/**
 * Stand-in for a Gradle distribution's lib directory (no distribution is served here). Gradle's
 * core, which the gradle-api jar holds whole, finds its modules by jar name when a project is
 * evaluated; this links every module and runtime jar name listed in the jar's
 * {@code *-classpath.properties} to the gradle-api jar and adds the links to the class path.
 * Call it before the first ProjectBuilder.
 */
public final class GradleDistributionStandIn {

    private static final Pattern MODULE_PROPERTIES = Pattern.compile("(gradle-[^/]+)-classpath\\.properties");

    private static boolean installed;

    public static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        installed = true;
        String apiJar;
        try {
            apiJar = Path.of(Project.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        String version = GradleVersion.current().getVersion();

        Path lib = Files.createTempDirectory("gradle-distribution-stand-in");
        List<String> links = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apiJar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Matcher matcher = MODULE_PROPERTIES.matcher(entry.getName());
                if (!matcher.matches()) {
                    continue;
                }
                Properties properties = new Properties();
                try (InputStream in = zip.getInputStream(entry)) {
                    properties.load(in);
                }
                List<String> names = new ArrayList<>(List.of(matcher.group(1) + "-" + version + ".jar"));
                String runtime = properties.getProperty("runtime", "");
                if (!runtime.isEmpty()) {
                    names.addAll(List.of(runtime.split(",")));
                }
                for (String name : names) {
                    Path link = lib.resolve(name);
                    if (!Files.exists(link)) {
                        Files.createSymbolicLink(link, Path.of(apiJar).toAbsolutePath());
                        links.add(link.toString());
                    }
                }
            }
        }
        links.add(0, System.getProperty("java.class.path"));
        System.setProperty("java.class.path", String.join(File.pathSeparator, links));
    }

    private GradleDistributionStandIn() {
    }
}
