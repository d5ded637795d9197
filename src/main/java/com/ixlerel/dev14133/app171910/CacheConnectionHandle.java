package com.ixlerel.dev14133.app171910;

/**
 * What a screen holds of the cache service; the service tells item status changes through the
 * callback.
 */
public interface CacheConnectionHandle {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
