package com.ixlerel.dev14133.app171910;

/**
 * A piece of work that another thread may ask to stop; the work checks isCancelled and returns.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
