/*
 * Finds the Windows local application data directory through SHGetKnownFolderPath. resolve
 * compares the path the caller passes with the one the API returns by default; a different path is
 * handed back unchanged, while a matching one is looked up again with package redirection turned
 * off. Each lookup loads shell32 and ole32 into its own confined arena and frees the string the
 * API returns with CoTaskMemFree. Any failure surfaces as an unchecked exception.
 */
package com.lanreren.util.helpers.impl;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;

/**
 * Resolves the Windows local application data directory.
 */
@NullMarked
public final class WindowsLocalAppDataResolver {
    /**
     * Copied into native memory and passed as the known-folder identifier.
     */
    private static final byte[] LOCAL_APP_DATA_ID = {
        (byte) 0x85, 0x27, (byte) 0xB3, (byte) 0xF1,
        (byte) 0xBA, 0x6F,
        (byte) 0xCF, 0x4F,
        (byte) 0x9D, 0x55, 0x7B, (byte) 0x8E, 0x7F, 0x15, 0x70, (byte) 0x91
    };

    /**
     * DONT_VERIFY skips the API's check that the folder exists; NO_PACKAGE_REDIRECTION is added
     * only for the second lookup in resolve.
     */
    private static final int DONT_VERIFY = 0x00004000;
    private static final int NO_PACKAGE_REDIRECTION = 0x00010000;
    /**
     * Bounds the reinterpreted result so that getString can scan up to 64 KiB for the UTF-16
     * terminator.
     */
    private static final long MAX_PATH_BYTES = 64L * 1024L;

    private WindowsLocalAppDataResolver() {
    }

    public static String resolve(String pEnvironment) {
        Path standard = Path.of(readKnownFolder(DONT_VERIFY)).toAbsolutePath().normalize();

        // Both sides are made absolute and normalized, so relative paths or "." segments that name
        // the same directory still count as equal. An invalid pEnvironment string makes Path.of
        // throw.
        if (!Path.of(pEnvironment).toAbsolutePath().normalize().equals(standard)) {
            return pEnvironment;
        }

        return readKnownFolder(DONT_VERIFY | NO_PACKAGE_REDIRECTION);
    }

    private static String readKnownFolder(int pFlags) {
        try (var arena = Arena.ofConfined()) {
            var linker = Objects.requireNonNull(Linker.nativeLinker());
            var shell = SymbolLookup.libraryLookup("shell32.dll", arena);
            var ole = SymbolLookup.libraryLookup("ole32.dll", arena);
            var getPath = linker.downcallHandle(shell.find("SHGetKnownFolderPath").orElseThrow(), FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            ));
            var free = linker.downcallHandle(ole.find("CoTaskMemFree").orElseThrow(), FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
            var id = arena.allocateFrom(ValueLayout.JAVA_BYTE, LOCAL_APP_DATA_ID);
            var reference = arena.allocate(ValueLayout.ADDRESS);
            // The API writes a newly allocated string pointer into reference, which ownership then
            // passes to this method.
            int result = (int) getPath.invoke(id, pFlags, MemorySegment.NULL, reference);
            var value = reference.get(ValueLayout.ADDRESS, 0);

            // The finally frees any non-zero pointer, even on the failure path where the exception
            // is thrown.
            try {
                if (result < 0 || value.address() == 0) {
                    throw new IllegalStateException("Unable to resolve Windows LocalAppData: HRESULT " + Integer.toHexString(result));
                }

                return value.reinterpret(MAX_PATH_BYTES).getString(0, StandardCharsets.UTF_16LE);
            } finally {
                if (value.address() != 0) {
                    free.invoke(value);
                }
            }
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new IllegalStateException("Unable to invoke the Windows known-folder API.", exception);
        }
    }
}
