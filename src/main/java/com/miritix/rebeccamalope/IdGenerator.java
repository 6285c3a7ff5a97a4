/*
 * A shared atomic counter that hands out increasing ints from any thread.
 */
package com.miritix.rebeccamalope;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids, e.g. PendingIntent request codes that must not match an earlier one. The first id
 * comes from the clock, so a restarted process does not repeat the ids of the last one.
 */
public class IdGenerator {
    /**
     * The cast keeps only the low 32 bits of the time, so the first id may be negative.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
