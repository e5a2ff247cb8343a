/*
 * Closes registered AutoCloseable resources when the JVM shuts down, in reverse order of
 * registration. register ignores an object already held, appends new ones to ORDER, and adds a
 * single shutdown hook the first time anything is registered. That hook walks ORDER from last to
 * first and closes each entry quietly, so one failing close does not stop the others.
 */
package com.lanreren.util.system;

import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Shutdown {
    /**
     * Based on identity, so two distinct objects that are equal by equals are both registered,
     * while registering the same object twice has no effect.
     */
    private static final Set<AutoCloseable> UNIQUE =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private static final Deque<AutoCloseable> ORDER = new ConcurrentLinkedDeque<>();
    private static Logger LOGGER = LoggerFactory.getLogger(Shutdown.class);

    private static final AtomicBoolean HOOK_ADDED = new AtomicBoolean(false);

    private Shutdown() {
    }

    public static void register(AutoCloseable closeable) {
        Objects.requireNonNull(closeable);
        if (UNIQUE.add(closeable)) {
            ORDER.addLast(closeable);
            // compareAndSet lets exactly one caller install the hook, even when first
            // registrations race.
            if (HOOK_ADDED.compareAndSet(false, true)) {
                Runtime.getRuntime().addShutdownHook(
                        new Thread(() -> {
                                    // Last registered -> first closed (LIFO)
                                    for (Iterator<AutoCloseable> it = ORDER.descendingIterator(); it.hasNext(); ) {
                                        Shutdown.closeQuietly(it.next());
                                    }
                                },
                                "app-shutdown-close"));
            }
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        // Exceptions are logged and printed rather than rethrown, so the hook moves on to the next
        // resource.
        try {
            c.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
    }
}
