/*
 * Tracks whether a cache directory was fully populated: markComplete writes a signature into a
 * marker file, isComplete compares the marker's text with the expected signature, and signature
 * builds that text.
 */
package com.lanreren.util.devops;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class DevOpsCacheHelper {

    public static final String COMPLETE_MARKER = ".complete";

    private DevOpsCacheHelper() {
        // Utility class
    }

    public static boolean isComplete(Path pDirectory, String pRequiredFileName, String pSignature) throws IOException {
        Path marker = pDirectory.resolve(COMPLETE_MARKER);
        // All three checks must pass; a missing required file, or a marker written for another URL
        // or hash, makes the directory count as incomplete.
        return Files.exists(pDirectory.resolve(pRequiredFileName)) && Files.exists(marker) && Files.readString(marker).equals(pSignature);
    }

    public static void markComplete(Path pDirectory, String pSignature) throws IOException {
        Files.createDirectories(pDirectory);
        Files.writeString(pDirectory.resolve(COMPLETE_MARKER), pSignature);
    }

    public static String signature(String pUrl, String pSha256) {
        return "format=2" + '\n' + "url=" + pUrl + '\n' + "sha256=" + pSha256 + '\n';
    }
}
