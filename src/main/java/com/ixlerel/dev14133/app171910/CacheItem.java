package com.ixlerel.dev14133.app171910;

/**
 * One entry of an AudioCacheMap: whether its file is cached, the file's name in the cache
 * directory (or an absolute path), its status and an int value (a play position; 0 = from the
 * start).
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int value;

    public static CacheItem empty() {
        return EMPTY;
    }
}
