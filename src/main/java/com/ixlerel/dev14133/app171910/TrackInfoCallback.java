package com.ixlerel.dev14133.app171910;

/**
 * Receives the track info of one track; null when there is none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
