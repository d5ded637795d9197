package com.ixlerel.dev14133.app171910;

/**
 * Closes dialog 3, fills the info fields from the item and the fetched info, then shows dialog 2.
 */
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
		Audioplayer_1581680153_82fc7faa47.access$4500(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoName = trackInfo.name;
			owner.infoGenre = trackInfo.genre;
			owner.infoDescription = trackInfo.description;
		} else {
			owner.infoName = "";
			owner.infoGenre = "";
			owner.infoDescription = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1581680153_82fc7faa47.access$4300(owner);
		// Set before showDialog(2), which comes last.
		owner.infoShown = true;
		Audioplayer_1581680153_82fc7faa47.access$4700(owner);
		owner.showDialog(2);
	}
}
