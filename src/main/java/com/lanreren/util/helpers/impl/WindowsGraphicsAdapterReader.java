/*
 * Lists the machine's graphics adapters through DXGI. A CreateDXGIFactory handle is linked once
 * when the class loads; each read call then creates a factory and calls methods from its COM
 * vtable. Adapters are fetched by index until DXGI_ERROR_NOT_FOUND, each is described, turned into
 * a HardwareHelper.GraphicsAdapter and released, and the factory is released last. All native
 * memory lives in one confined arena per call. If dxgi.dll cannot be linked, or any runtime or
 * linkage failure occurs during the read, the result is an empty list rather than a partial one.
 */
package com.lanreren.util.helpers.impl;

import com.lanreren.util.helpers.HardwareHelper;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads graphics adapter metadata through DXGI with Panama COM vtable downcalls.
 */
@NullMarked
public final class WindowsGraphicsAdapterReader {
    private static final @NonNull Logger LOGGER = LoggerFactory.getLogger(WindowsGraphicsAdapterReader.class);

    private static final Linker LINKER = Objects.requireNonNull(Linker.nativeLinker());
    private static final AddressLayout ADDRESS = Objects.requireNonNull(ValueLayout.ADDRESS);

    /**
     * Vtable slot numbers read by functionAt. Each slot is one pointer wide, so slot 7 sits at
     * byte offset 56 on a 64-bit process.
     */
    private static final int ENUM_ADAPTERS_INDEX = 7;
    private static final int GET_DESC_INDEX = 8;
    private static final int RELEASE_INDEX = 2;
    /**
     * A negative HRESULT that marks the end of the adapter list; the loop treats it apart from
     * real failures.
     */
    private static final int DXGI_ERROR_NOT_FOUND = 0x887a0002;
    /**
     * These values describe the buffer GetDesc fills: its total size, where the 64-bit
     * dedicated-memory count is read, and how many UTF-16 name chars are scanned from offset 0.
     */
    private static final long ADAPTER_DESCRIPTION_SIZE = 304L;
    private static final int DESCRIPTION_CHARACTER_COUNT = 128;
    private static final long DEDICATED_VIDEO_MEMORY_OFFSET = 272L;

    /**
     * Copied into native memory and passed to CreateDXGIFactory as the requested interface
     * identifier.
     */
    private static final byte[] FACTORY_IID = {
        (byte) 0xec, 0x66, 0x71, 0x7b, (byte) 0xc7, 0x21, (byte) 0xae, 0x44,
        (byte) 0xb2, 0x1a, (byte) 0xc9, (byte) 0xae, 0x32, 0x1a, (byte) 0xe3, 0x69
    };

    private static final FunctionDescriptor CREATE_FACTORY = Objects.requireNonNull(FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ADDRESS));
    private static final FunctionDescriptor ENUM_ADAPTERS = Objects.requireNonNull(FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT, ADDRESS));
    private static final FunctionDescriptor GET_DESC = Objects.requireNonNull(FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ADDRESS));
    private static final FunctionDescriptor RELEASE = Objects.requireNonNull(FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS));
    /**
     * Null when dxgi.dll or the symbol is missing, so the class still loads on other hosts and
     * read returns an empty list.
     */
    private static final @Nullable MethodHandle CREATE_DXGI_FACTORY = createDxgiFactory();

    private WindowsGraphicsAdapterReader() {
    }

    public static List<HardwareHelper.@NonNull GraphicsAdapter> read() {
        @NonNull List<HardwareHelper.@NonNull GraphicsAdapter> empty = List.of();

        if (CREATE_DXGI_FACTORY == null) {
            return empty;
        }

        try (var arena = Arena.ofConfined()) {
            var factoryIid = arena.allocate(FACTORY_IID.length);
            factoryIid.copyFrom(MemorySegment.ofArray(FACTORY_IID));

            var factoryReference = arena.allocate(ADDRESS);
            int factoryResult = (int) invoke(CREATE_DXGI_FACTORY, factoryIid, factoryReference);
            // The output pointer is read even when the call failed; the check below looks at both
            // the HRESULT and the pointer.
            @NonNull MemorySegment factory = Objects.requireNonNull(factoryReference.get(ADDRESS, 0L));

            if (factoryResult < 0 || isNull(factory)) {
                // The unsigned hex form logs 0x887a0002 as 887a0002 rather than as a negative
                // decimal number.
                LOGGER.warn("DXGI factory creation failed with HRESULT {}.", Integer.toUnsignedString(factoryResult, 16));
                return empty;
            }

            var result = new ArrayList<HardwareHelper.@NonNull GraphicsAdapter>();
            // Reinterpreting with an unbounded size lets functionAt read the vtable pointer at
            // offset 0; the arena ties access to this call.
            @NonNull MemorySegment boundedFactory = Objects.requireNonNull(factory.reinterpret(Long.MAX_VALUE, arena, null));

            try {
                // The loop has no bound; it ends only on DXGI_ERROR_NOT_FOUND, another negative
                // HRESULT, or an exception.
                for (int index = 0; ; index++) {
                    var adapterReference = arena.allocate(ADDRESS);
                    @NonNull MethodHandle downcallHandle = LINKER.downcallHandle(functionAt(boundedFactory, ENUM_ADAPTERS_INDEX, arena), ENUM_ADAPTERS);
                    int adapterResult = (int) invoke(downcallHandle, boundedFactory, index, adapterReference);

                    if (adapterResult == DXGI_ERROR_NOT_FOUND) {
                        break;
                    }

                    if (adapterResult < 0) {
                        LOGGER.warn("DXGI adapter enumeration failed with HRESULT {}.", Integer.toUnsignedString(adapterResult, 16));
                        break;
                    }

                    @Nullable MemorySegment adapter = adapterReference.get(ADDRESS, 0L);

                    // A success code with a null adapter pointer skips to the next index without a
                    // release.
                    if (isNull(adapter)) {
                        continue;
                    }

                    @NonNull MemorySegment boundedAdapter = Objects.requireNonNull(adapter.reinterpret(Long.MAX_VALUE, arena, null));

                    try {
                        var description = arena.allocate(ADAPTER_DESCRIPTION_SIZE);
                        @NonNull MethodHandle descriptionHandle = LINKER.downcallHandle(functionAt(boundedAdapter, GET_DESC_INDEX, arena), GET_DESC);
                        int descriptionResult = (int) invoke(descriptionHandle, boundedAdapter, description);

                        // A failed description call skips the adapter, but the finally below still
                        // releases it.
                        if (descriptionResult >= 0) {
                            long dedicatedVideoMemory = description.get(ValueLayout.JAVA_LONG, DEDICATED_VIDEO_MEMORY_OFFSET);
                            // The third constructor argument is true exactly when the reported
                            // dedicated memory is zero.
                            result.add(new HardwareHelper.GraphicsAdapter(readDescription(description), dedicatedVideoMemory, dedicatedVideoMemory == 0));
                        }
                    } finally {
                        // Runs even when readDescription throws for a blank name. That exception
                        // then reaches the outer catch, so the whole read returns an empty list.
                        release(boundedAdapter, arena);
                    }
                }
            } finally {
                release(boundedFactory, arena);
            }

            // Returns an unmodifiable copy, so callers cannot change the list.
            return List.copyOf(result);
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.warn("Unable to read graphics adapters through DXGI.", exception);
            return empty;
        }
    }

    private static @Nullable MethodHandle createDxgiFactory() {
        try {
            var dxgi = SymbolLookup.libraryLookup("dxgi.dll", Arena.global());
            return LINKER.downcallHandle(dxgi.findOrThrow("CreateDXGIFactory"), CREATE_FACTORY);
        } catch (LinkageError | RuntimeException exception) {
            LOGGER.debug("DXGI is unavailable.", exception);
            return null;
        }
    }

    /**
     * A COM object's first pointer-sized word is its vtable pointer. The table is reinterpreted to
     * 256 bytes, enough for 32 slots on a 64-bit process, and the function pointer at the
     * requested slot is returned.
     */
    private static MemorySegment functionAt(MemorySegment pInterface, int pFunctionIndex, Arena pArena) {
        var virtualTable = pInterface.get(ADDRESS, 0L).reinterpret(256L, pArena, null);
        return Objects.requireNonNull(virtualTable.get(ADDRESS, (long) pFunctionIndex * ADDRESS.byteSize()));
    }

    /**
     * Scans at most 128 chars, stopping at the first NUL, then strips surrounding whitespace. A
     * name that ends up empty throws IllegalStateException.
     */
    private static String readDescription(MemorySegment pDescription) {
        int length = 0;

        while (length < DESCRIPTION_CHARACTER_COUNT
            && pDescription.get(ValueLayout.JAVA_CHAR, (long) length * Character.BYTES) != 0) {
            length++;
        }

        var characters = new char[length];

        for (int index = 0; index < characters.length; index++) {
            characters[index] = pDescription.get(ValueLayout.JAVA_CHAR, (long) index * Character.BYTES);
        }

        String description = new String(characters).strip();

        if (description.isEmpty()) {
            throw new IllegalStateException("DXGI returned a blank graphics adapter description.");
        }

        return description;
    }

    private static Object invoke(MethodHandle pMethod, Object... pArguments) {
        try {
            return pMethod.invokeWithArguments(pArguments);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new IllegalStateException("Unable to invoke a DXGI function.", exception);
        }
    }

    /**
     * A failed release is only logged at debug level, so it cannot hide the result or the
     * exception of the read.
     */
    private static void release(MemorySegment pInterface, Arena pArena) {
        try {
            invoke(LINKER.downcallHandle(functionAt(pInterface, RELEASE_INDEX, pArena), RELEASE), pInterface);
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to release a DXGI COM interface.", exception);
        }
    }

    /**
     * Returns true only for a segment whose address is zero; a Java null reference returns false.
     */
    private static boolean isNull(@Nullable MemorySegment pPointer) {
        return pPointer != null && pPointer.address() == 0L;
    }
}
