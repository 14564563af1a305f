/*
 * Receives the result of a track-info lookup for one AudioItem and shows it: it closes dialog 3,
 * ends the request, fills the activity's info fields and opens dialog 2. Title and location always
 * come from the item. Artist, album and genre come from the ItemInfo, or become empty strings when
 * the lookup delivers null.
 */
package com.solrino.bestdjremix;

final class TrackInfoCallback implements ItemInfoCallback {
	final Audioplayer_1580748546_73e3c15e8a activity;
	final AudioItem item;

	TrackInfoCallback(final Audioplayer_1580748546_73e3c15e8a activity, final AudioItem trackItem) {
		this.activity = activity;
		item = trackItem;
	}

	@Override
    public final void onInfo(final ItemInfo trackInfo) {
    	activity.removeDialog(3);
    	
    	Audioplayer_1580748546_73e3c15e8a.finishTrackInfoRequest(activity);
    	
        activity.infoTitle = item.title;
        if (trackInfo != null) {
        	activity.infoArtist = trackInfo.artist;
        	activity.infoAlbum = trackInfo.album;
        	activity.infoGenre = trackInfo.genre;
        }
        else {
        	activity.infoArtist = "";
        	activity.infoAlbum = "";
        	activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audioplayer_1580748546_73e3c15e8a.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        Audioplayer_1580748546_73e3c15e8a.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
	}
}
