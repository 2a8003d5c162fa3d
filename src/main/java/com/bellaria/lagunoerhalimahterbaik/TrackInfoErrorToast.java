package com.bellaria.lagunoerhalimahterbaik;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	final Audio598092 outer;

	TrackInfoErrorToast(final Audio598092 audio) {
		outer = audio;
	}
	
	@Override
	public final void run () {
		// Dismisses the please wait dialog first so it does not stay over the failure toast.
		outer.removeDialog(Audio598092.DLG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	
	} // end run
} // end class TrackInfoErrorToast
