/*
 * Reads and writes string values in the Windows registry by calling Advapi32 functions through
 * downcall handles held in the nested NativeMethods holder. Both public methods return early on a
 * blank key path or a non-Windows host, then convert Java strings to null-terminated UTF-16LE
 * inside a confined arena that frees all native memory when the call ends. Every downcall goes
 * through invoke, which turns checked throwables into IllegalStateException. Apart from null
 * arguments, link errors and runtime failures are caught and logged, so callers get null or false
 * instead of an exception.
 */
package com.lanreren.util.helpers;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides narrowly scoped Windows registry access through the Panama foreign function interface.
 */
public final class WindowsRegistryHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsRegistryHelper.class);

    private static final int ERROR_SUCCESS = 0;
    /**
     * RegGetValueW returns this when the value grew after its size was queried; getStringValue
     * then queries the size again.
     */
    private static final int ERROR_MORE_DATA = 234;
    private static final int REG_SZ = 1;
    /**
     * Restricts RegGetValueW to REG_SZ data, so a value of another type makes the call fail and
     * getStringValue returns null.
     */
    private static final int RRF_RT_REG_SZ = 0x00000002;
    /**
     * The only access requested when the key is opened or created: enough for RegSetValueExW.
     */
    private static final int KEY_SET_VALUE = 0x00000002;
    private static final int MAX_READ_ATTEMPTS = 3;
    /**
     * Evaluated once when the class loads; a missing property becomes "", which counts as
     * non-Windows.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * Identifies the supported predefined Windows registry root keys.
     */
    public enum RootKey {
        /**
         * The predefined handle values are passed straight to the native functions as the HKEY
         * argument through MemorySegment.ofAddress.
         */
        CURRENT_USER(0x80000001L),
        LOCAL_MACHINE(0x80000002L);

        private final long address;

        RootKey(long pAddress) {
            address = pAddress;
        }
    }

    private WindowsRegistryHelper() {
    }

    /**
     * Reads a string registry value from the requested predefined root key.
     * Returns null when the key path is blank or the value is absent or inaccessible.
     */
    public static @Nullable String getStringValue(RootKey pRootKey, String pKeyPath, String pValueName) {
        Objects.requireNonNull(pRootKey);
        Objects.requireNonNull(pKeyPath);
        Objects.requireNonNull(pValueName);

        // A blank path or a non-Windows host returns null before any native code is touched.
        // NativeMethods is therefore first loaded only on Windows.
        if (pKeyPath.isBlank() || !IS_WINDOWS) {
            return null;
        }

        // Every buffer allocated here, including the ones from retried attempts, is freed when the
        // arena closes on return.
        try (var arena = Arena.ofConfined()) {
            var size = arena.allocate(ValueLayout.JAVA_INT);
            var keyPath = toWideString(arena, pKeyPath);
            var valueName = toWideString(arena, pValueName);

            // Each attempt makes two calls. The first passes a NULL data buffer so that only the
            // required byte count is written to size; the second reads into a buffer of exactly
            // that size.
            for (int attempt = 0; attempt < MAX_READ_ATTEMPTS; attempt++) {
                int result = (int) invoke(NativeMethods.REG_GET_VALUE,
                    MemorySegment.ofAddress(pRootKey.address),
                    keyPath,
                    valueName,
                    RRF_RT_REG_SZ,
                    MemorySegment.NULL,
                    MemorySegment.NULL,
                    size);

                if (result != ERROR_SUCCESS) {
                    return null;
                }

                int byteCount = size.get(ValueLayout.JAVA_INT, 0L);

                // A zero or negative size skips the second call and gives an empty string.
                if (byteCount <= 0) {
                    return "";
                }

                // size still holds byteCount, which the second call reads as the buffer capacity
                // and then overwrites with the number of bytes actually written.
                var value = arena.allocate(byteCount);
                result = (int) invoke(NativeMethods.REG_GET_VALUE,
                    MemorySegment.ofAddress(pRootKey.address),
                    keyPath,
                    valueName,
                    RRF_RT_REG_SZ,
                    MemorySegment.NULL,
                    value,
                    size);

                // The value grew between the two calls. If this happens on all three attempts, the
                // loop ends and the method returns null.
                if (result == ERROR_MORE_DATA) {
                    continue;
                }

                if (result != ERROR_SUCCESS) {
                    return null;
                }

                // For the value "abc", size is 8 (three UTF-16 chars plus the terminator).
                // readWideString stops at the terminator and returns "abc".
                return readWideString(value, size.get(ValueLayout.JAVA_INT, 0L));
            }
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.warn("Unable to read Windows registry value {}\\\\{}.", pKeyPath, pValueName, exception);
        }

        return null;
    }

    /**
     * Creates or opens the requested key in the requested root key and writes every string value as REG_SZ.
     */
    public static boolean setStringValues(RootKey pRootKey, String pKeyPath, Map<String, String> pValues) {
        Objects.requireNonNull(pRootKey);
        Objects.requireNonNull(pKeyPath);
        Objects.requireNonNull(pValues);

        // An empty map returns false without opening or creating the key.
        if (pKeyPath.isBlank() || pValues.isEmpty() || !IS_WINDOWS) {
            return false;
        }

        try (var arena = Arena.ofConfined()) {
            var keyReference = arena.allocate(ValueLayout.ADDRESS);
            // Reserved is 0, class is NULL, options are 0, security is NULL and the disposition
            // output is NULL. Only the handle written to keyReference is used.
            var createResult = (int) invoke(NativeMethods.REG_CREATE_KEY_EX,
                MemorySegment.ofAddress(pRootKey.address),
                toWideString(arena, pKeyPath),
                0,
                MemorySegment.NULL,
                0,
                KEY_SET_VALUE,
                MemorySegment.NULL,
                keyReference,
                MemorySegment.NULL);

            if (createResult != ERROR_SUCCESS) {
                return false;
            }

            // The handle is read only after a successful create. From here on, the finally block
            // below closes it on every path.
            var key = keyReference.get(ValueLayout.ADDRESS, 0L);

            try {
                for (var entry : pValues.entrySet()) {
                    // A null map key or value throws NullPointerException here. The outer catch
                    // turns it into false, and the finally still closes the key.
                    var value = toWideString(arena, Objects.requireNonNull(entry.getValue()));
                    var setResult = (int) invoke(NativeMethods.REG_SET_VALUE_EX,
                        key,
                        toWideString(arena, Objects.requireNonNull(entry.getKey())),
                        0,
                        REG_SZ,
                        value,
                        Math.toIntExact(value.byteSize()));

                    // Writing stops at the first failure. Values written earlier in the iteration
                    // stay in the registry.
                    if (setResult != ERROR_SUCCESS) {
                        return false;
                    }
                }

                return true;
            } finally {
                // Runs after a successful write, an early false or an exception. A close failure
                // is only logged and does not change the returned result.
                int closeResult = (int) invoke(NativeMethods.REG_CLOSE_KEY, key);

                if (closeResult != ERROR_SUCCESS) {
                    LOGGER.debug("Unable to close Windows registry key {}, error {}.", pKeyPath, closeResult);
                }
            }
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.warn("Unable to write Windows registry key {}.", pKeyPath, exception);
            return false;
        }
    }

    private static MemorySegment toWideString(Arena pArena, String pValue) {
        // allocateFrom appends the UTF-16 terminator itself.
        return pArena.allocateFrom(pValue, StandardCharsets.UTF_16LE);
    }

    private static String readWideString(MemorySegment pValue, int pByteCount) {
        // Caps the scan at the bytes the caller reported, with an odd trailing byte dropped and a
        // negative count treated as 0. Characters after the first NUL are ignored.
        int maximumLength = Math.max(0, pByteCount / Character.BYTES);
        int length = 0;

        while (length < maximumLength && pValue.get(ValueLayout.JAVA_CHAR, (long) length * Character.BYTES) != 0) {
            length++;
        }

        var characters = new char[length];

        for (int index = 0; index < characters.length; index++) {
            characters[index] = pValue.get(ValueLayout.JAVA_CHAR, (long) index * Character.BYTES);
        }

        return new String(characters);
    }

    /**
     * Spreads the argument array into the downcall. Unchecked exceptions and errors pass through
     * unchanged, and checked throwables are wrapped so that callers only need to catch
     * RuntimeException and LinkageError.
     */
    private static Object invoke(MethodHandle pMethod, Object... pArguments) {
        try {
            return pMethod.invokeWithArguments(pArguments);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new IllegalStateException("Unable to invoke a Windows registry function.", exception);
        }
    }

    /**
     * Kept in a nested class so that its library lookup and handle creation run on first use, not
     * when WindowsRegistryHelper loads. A failure surfaces as a LinkageError, which both public
     * methods catch.
     */
    private static final class NativeMethods {
        private static final Linker LINKER = Linker.nativeLinker();
        /**
         * Bound to the global arena, so the library stays loaded for the life of the JVM.
         */
        private static final SymbolLookup ADVAPI32 = SymbolLookup.libraryLookup("Advapi32.dll", Arena.global());
        /**
         * Pointers and HKEY handles map to ADDRESS and DWORD arguments to JAVA_INT. Each
         * descriptor must match the native parameter order exactly.
         */
        private static final MethodHandle REG_GET_VALUE = LINKER.downcallHandle(
            ADVAPI32.findOrThrow("RegGetValueW"),
            FunctionDescriptor.of(ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS)
        );
        private static final MethodHandle REG_CREATE_KEY_EX = LINKER.downcallHandle(
            ADVAPI32.findOrThrow("RegCreateKeyExW"),
            FunctionDescriptor.of(ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS)
        );
        private static final MethodHandle REG_SET_VALUE_EX = LINKER.downcallHandle(
            ADVAPI32.findOrThrow("RegSetValueExW"),
            FunctionDescriptor.of(ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT)
        );
        private static final MethodHandle REG_CLOSE_KEY = LINKER.downcallHandle(
            ADVAPI32.findOrThrow("RegCloseKey"),
            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)
        );
    }
}
