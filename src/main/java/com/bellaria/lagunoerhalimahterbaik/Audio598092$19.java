package com.bellaria.lagunoerhalimahterbaik;

import android.widget.Toast;

final class Audio598092$19 implements Runnable {
	
	final Audio598092 outer;

	Audio598092$19(final Audio598092 audio) {
		outer = audio;
	}
	
	@Override
	public final void run () {
		// Dismisses dialog 3 first so it does not stay over the failure toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	
	} // end run
} // end anonymous class implementing Runnable
