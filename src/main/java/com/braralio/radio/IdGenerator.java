/*
 * Returns 1, 2, 3 and so on from an atomic counter, so concurrent callers get distinct codes; the
 * count restarts with the process.
 */
package com.braralio.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one new while the app runs.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
