package com.bellaria.lagunoerhalimahterbaik;

/**
 * Callback that fills the track info fields for item from the loaded metadata and then opens
 * the track info dialog.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {
	
	final Audio598092 outer;

	/** audio item. */
	final AudioItem item;
	
	ShowTrackInfoCallback(final Audio598092 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo (final TrackMetadata metadata) {

		// dismiss the please wait dialog
		outer.removeDialog(Audio598092.DLG_GETTING_TRACK_INFO);
		
		// reset the ui fields
		outer.resetTrackInfo();
		
		outer.trackInfoTitle = item.title;
		
		// With null metadata, artist, album and year are set to empty strings rather than left
		// unset.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} // end if
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} // end else
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// now show the track info dialog
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio598092.DLG_TRACK_INFO);
	
	} // end onTrackInfo ()
} // end class ShowTrackInfoCallback
