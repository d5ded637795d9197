package com.ixlerel.dev14133.app171910;

/**
 * Shows dialog 2 with only the item's title and URL. All other info fields are cleared.
 */
final class Audioplayer_1581680153_82fc7faa47$18 implements Runnable {
	final Audioplayer_1581680153_82fc7faa47 owner;
	final AudioItem item;

	Audioplayer_1581680153_82fc7faa47$18(Audioplayer_1581680153_82fc7faa47 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1581680153_82fc7faa47.access$4500(owner);
		Audioplayer_1581680153_82fc7faa47.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoName = "";
		owner.infoGenre = "";
		owner.infoDescription = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1581680153_82fc7faa47.access$4300(owner);
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
