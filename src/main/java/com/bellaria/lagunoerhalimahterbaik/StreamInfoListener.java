package com.bellaria.lagunoerhalimahterbaik;

/**
 * Only error types -3 and -1 store the status page URL in lastBadStatusUrl; any other error type
 * is ignored here.
 */
final class StreamInfoListener implements StreamInfoTask.TrackListener {
	
	final Audio598092 outer;

	/** audio item. */
	final AudioItem item;
	
	StreamInfoListener(final Audio598092 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded (final StreamInfo metadata) {
		outer.onMetadataLoaded(item, metadata);
	}
	
	@Override
	public final void onError (final String statusPageUrl, final int errorType) {
		if (errorType == -3 ||
		    errorType == -1) outer.lastBadStatusUrl = statusPageUrl;
	
	} // end onError ()
} // end class StreamInfoListener
