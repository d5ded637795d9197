/*
 * Fills the owner's track-info fields from a TrackInfo result, then replaces dialog 3 with dialog
 * 2. A null result leaves artist, album and year empty, while title and description come from the
 * item in both cases.
 */
package com.ixlerel.dev14133.app171910;

final class Audioplayer_1581680153_82fc7faa47$17 implements TrackInfoCallback {
	final Audioplayer_1581680153_82fc7faa47 owner;
	final AudioItem item;

	Audioplayer_1581680153_82fc7faa47$17(Audioplayer_1581680153_82fc7faa47 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Drops the owner's reference to the finished task.
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.name;
			owner.trackInfoAlbum = trackInfo.genre;
			owner.trackInfoYear = trackInfo.description;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.uri;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
