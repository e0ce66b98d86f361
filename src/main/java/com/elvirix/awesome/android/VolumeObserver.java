/*
 * Watches the content it is registered for and, on each change, reads the volume of the stream
 * chosen in AndroidAudioManager.audioStream, logs which way it moved and remembers the new level.
 */
package com.elvirix.awesome.android;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.elvirix.awesome.android.audio.AndroidAudioManager;

public class VolumeObserver extends ContentObserver {
	private static final String TAG = VolumeObserver.class.getName();
	Context context = null;
	int previousVolume;

	public VolumeObserver(Context c, Handler handler) {
		super(handler);
		context = c;

		// get the current volume
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Log.d(TAG, "listen to stream " + AndroidAudioManager.audioStream);
		previousVolume = audio.getStreamVolume(AndroidAudioManager.audioStream);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.d(TAG, "listen to stream " + AndroidAudioManager.audioStream + " onChange ");

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AndroidAudioManager.audioStream);

		// delta is previous minus current: previous 5 and current 7 give -2, take the second
		// branch and store 7; equal values leave previousVolume as it was.
		int delta = previousVolume - currentVolume;

		if (delta > 0) {
			Log.d(TAG, "volume up");
			previousVolume = currentVolume;
		} else if (delta < 0) {
			Log.d(TAG, "volume down");
			previousVolume = currentVolume;
		}
	}
}
