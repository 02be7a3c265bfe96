/*
 * Checks three helpers of SharedNativeImageUtils. They read the major version from native-image
 * version text, find the first native-image executable in a PATH-like value supplied by a
 * Provider, and run a callback only for major versions that use the module jar.
 */
package com.dynatrace.buildtools.graalnative.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dynatrace.buildtools.graalnative.shared.provider.Provider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedNativeImageUtilsTest {

    @Test
    void parsesMajorVersion() {
        // Leading whitespace and a following line are tolerated; 24.0.1 gives 24, and a bare 21
        // gives 21.
        assertEquals(Optional.of(24), SharedNativeImageUtils.getNativeImageMajorVersion(" native-image 24.0.1 2024-04-16\nGraalVM Runtime Environment"));
        assertEquals(Optional.of(21), SharedNativeImageUtils.getNativeImageMajorVersion("native-image 21 2023-09-19"));
        // Text not in the form "native-image <version>" gives empty, even though it holds 22.3.0.
        assertEquals(Optional.empty(), SharedNativeImageUtils.getNativeImageMajorVersion("GraalVM 22.3.0 Java 17 CE"));
    }

    @Test
    void findsFirstNativeImageOnPath(@TempDir Path tmp) throws Exception {
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        Path first = Files.createDirectories(tmp.resolve("first"));
        Path second = Files.createDirectories(tmp.resolve("second"));
        Files.createFile(first.resolve(Constants.NATIVE_IMAGE_EXE));
        Files.createFile(second.resolve(Constants.NATIVE_IMAGE_EXE));
        // The directories are joined with the platform path separator to form a PATH-like value,
        // with the empty directory first.
        String path = String.join(File.pathSeparator, empty.toString(), first.toString(), second.toString());

        // Entries are searched in order: the empty directory is skipped, and the second
        // directory's executable is never reached.
        assertEquals(Optional.of(first.resolve(Constants.NATIVE_IMAGE_EXE).toFile()),
                SharedNativeImageUtils.findNativeImageExeFromPath(provider(path), QuarkusBuildArgsBuilderTest.NO_LOG));
        // A path without the executable gives empty rather than an error.
        assertEquals(Optional.empty(),
                SharedNativeImageUtils.findNativeImageExeFromPath(provider(empty.toString()), QuarkusBuildArgsBuilderTest.NO_LOG));
    }

    @Test
    void usesModuleJarFromMajorVersion24() {
        List<Integer> enabled = new ArrayList<>();
        for (Optional<Integer> version : List.of(Optional.of(24), Optional.of(25), Optional.of(23), Optional.<Integer>empty())) {
            // The callback records the version; calling get on the empty Optional would throw
            // NoSuchElementException, so passing also proves the callback never runs when the
            // version is unknown.
            SharedNativeImageUtils.useOneagentjavaGraalNativeModuleJar(version, () -> enabled.add(version.get()), QuarkusBuildArgsBuilderTest.NO_LOG);
        }
        // Only 24 and 25 are recorded, so neither 23 nor an unknown version enables the module
        // jar.
        assertEquals(List.of(24, 25), enabled);
    }

    /**
     * A provider that returns the given value unchanged.
     */
    private static Provider provider(String value) {
        return new Provider() {
            @Override
            public String get() {
                return value;
            }

            @Override
            public String description() {
                return "test";
            }
        };
    }
}
