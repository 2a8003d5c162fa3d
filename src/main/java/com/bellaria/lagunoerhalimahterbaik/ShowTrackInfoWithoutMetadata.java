package com.bellaria.lagunoerhalimahterbaik;

/**
 * Opens the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are always empty.
 */
final class ShowTrackInfoWithoutMetadata implements Runnable {
	
	final Audio598092 outer;
	
	/**
	 * audio item.
	 */
	final AudioItem item;
	
	ShowTrackInfoWithoutMetadata(final Audio598092 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run () {

		// dismiss the please wait dialog
		outer.removeDialog(Audio598092.DLG_GETTING_TRACK_INFO);
		
		// reset the ui fields
		outer.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// now show the track info dialog
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio598092.DLG_TRACK_INFO);
	
	} // end run
} // end class ShowTrackInfoWithoutMetadata
