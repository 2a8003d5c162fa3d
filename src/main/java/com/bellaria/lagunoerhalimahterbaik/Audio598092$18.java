package com.bellaria.lagunoerhalimahterbaik;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * always empty.
 */
final class Audio598092$18 implements Runnable {
	
	final Audio598092 outer;
	
	/**
	 * audio item.
	 */
	final AudioItem item;
	
	Audio598092$18(final Audio598092 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run () {

		// dismiss the please wait dialog
		outer.removeDialog(3);
		
		// reset the ui fields
		outer.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled.
		outer
			.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// now show the track info dialog
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	
	} // end run
} // end anonymous class implementing Runnable
