package com.ixlerel.dev14133.app171910;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct ids for PendingIntent request codes and notifications within one process. */
public class UniqueIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
