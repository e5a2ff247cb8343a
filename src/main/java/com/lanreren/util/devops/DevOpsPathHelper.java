package com.lanreren.util.devops;

import com.lanreren.util.helpers.AppPathHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class DevOpsPathHelper {

    private DevOpsPathHelper() {
        // Utility class
    }

    /**
     * Walks upward from the module path to the first ancestor holding all of 0-devops, 2-source
     * and 3-setup, and throws once the filesystem root is passed without a match.
     */
    public static Path module2root(Path modulePath) throws IOException {
        for (Path current = modulePath; current != null; current = current.getParent()) {
            if (Files.isDirectory(current.resolve("0-devops")) && Files.isDirectory(current.resolve("2-source")) && Files.isDirectory(current.resolve("3-setup"))) {
                return current;
            }
        }
        throw new IOException("Unable to locate Lanreren repository root from module path: " + modulePath);
    }

    public static Path root2module(Path root, String moduleName) throws IOException {
        Path javaSourceRoot = root.resolve("2-source").resolve("java");
        Path moduleRoot = javaSourceRoot.resolve(moduleName).normalize();
        // The startsWith check after normalize rejects names such as "../x" that would leave
        // 2-source/java; a directory without pom.xml is also rejected.
        if (moduleRoot.startsWith(javaSourceRoot) && Files.isDirectory(moduleRoot) && Files.isRegularFile(moduleRoot.resolve("pom.xml"))) {
            return moduleRoot;
        }
        throw new IOException("Unable to locate Maven module root for " + moduleName + ".");
    }

    public static Path root2cache(Path root) throws IOException {
        // Only resolves the path and never checks or creates the directory.
        return root.resolve(".cache");
    }

    /**
     * Infers whether the current runtime is part of the Maven build phase.
     *
     * In packaged-installation mode, {@code com.lanreren.root} is set and DevOps assets are provided
     * by the installed distribution, i.e. {@code app/}, {@code resources/} and {@code native_x86_64/} are present. Only
     * during development runs, the runtime is assumed to be launched from the development runner and therefore
     * compilation is still to be performed if required.
     */
    public static boolean isCompilePhase() {
        @Nullable String applicationRoot = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
        if (applicationRoot != null) {
            Path distribution = Path.of(applicationRoot);
            if (Files.isDirectory(distribution.resolve("app")) && Files.isDirectory(distribution.resolve("resources")) && Files.isDirectory(distribution.resolve("native_x86_64"))) {
                return false;
            }
        }

        // Applies also when causing compilation within an IDE during development
        for (Path current = Path.of("").toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            if (Files.isDirectory(current.resolve("0-devops")) && Files.isDirectory(current.resolve("2-source")) && Files.isDirectory(current.resolve("3-setup"))) {
                return true;
            }
        }

        // Reached only when no development tree was found: true if the property is unset or names
        // a missing directory, false if it names an existing directory that lacks the distribution
        // folders.
        return applicationRoot == null || !Files.isDirectory(Path.of(applicationRoot));
    }
}
