package com.ixlerel.dev14133.app171910;

/**
 * A CancelableTask that is only a flag, set from one thread and read on another.
 */
public class CancelFlag implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
