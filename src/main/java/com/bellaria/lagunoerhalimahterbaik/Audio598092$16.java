package com.bellaria.lagunoerhalimahterbaik;

/**
 * Only error types -3 and -1 store the track info in lastBadHtml; any other error type is ignored
 * here.
 */
final class Audio598092$16 implements StreamInfoTask.TrackListener {
	
	final Audio598092 outer;

	/** audio item. */
	final AudioItem item;
	
	Audio598092$16(final Audio598092 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded (final StreamInfo metadata) {
		outer.onMetadataLoaded(item, metadata);
	}
	
	@Override
	public final void onError (final String trackInfo, final int errorType) {
		if (errorType == -3 ||
		    errorType == -1) outer.lastBadHtml = trackInfo;
	
	} // end onError ()
} // end anonymous class implementing StreamInfoTask.TrackListener
