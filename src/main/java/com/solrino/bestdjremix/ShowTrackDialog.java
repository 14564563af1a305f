/*
 * Runnable that closes dialog 3, ends the pending track-info request and opens dialog 2, filled
 * only from the AudioItem. Title and location are copied from the item, while artist, album, genre
 * and comment are set to empty strings.
 */
package com.solrino.bestdjremix;

final class ShowTrackDialog implements Runnable {
	final Audioplayer_1580748546_73e3c15e8a activity;
	final AudioItem item;

	ShowTrackDialog(final Audioplayer_1580748546_73e3c15e8a activity, final AudioItem trackItem) {
		this.activity = activity;
		item = trackItem;
	}
	
	@Override
	public final void run() {
    	activity.removeDialog(3);
    	
    	Audioplayer_1580748546_73e3c15e8a.finishTrackInfoRequest(activity);
    	Audioplayer_1580748546_73e3c15e8a.prepareTrackInfoDialog(activity);
    	
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audioplayer_1580748546_73e3c15e8a.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
	}
}
