package com.ixlerel.dev14133.app171910;

/**
 * What a track-info lookup found: the values of a stream server's status page, or what the
 * metadata of a file track gives. {@link #empty()} stands for "nothing found".
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = offline. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
