/*
 * Creates platform players, recorders and exporters, with all player requests sharing one static
 * player and mixed stream. When the shared stream is active and the player is still playing, the
 * new input joins the running mix instead of opening another line; otherwise a fresh mixed stream
 * and player replace the shared pair. Recorders and exporters are new on each call.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.MixedAudioInputStream;
import de.zaldevex.telco.voip.api.audio.AudioExporter;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEAudioFactory extends CommonAudioFactory {
	public static final Log log = LogFactory.getLog(J2SEAudioFactory.class);
	private static AudioPlayer sharedPlayer = null; // sharing active
													// audio player
	private static MixedAudioInputStream sharedMixedStream = null; // sharing
																	// its
																	// mixed
																	// input
																	// stream

	public J2SEAudioFactory() {
	}

	@Override
	public AudioPlayer getPlatformAudioPlayer(final InputStream in) {
		// the shared player and stream are static, so all clients' factories take turns here
		synchronized (J2SEAudioFactory.class) {
			/*
			 * try to reuse already active line by adding new input stream to mixer
			 */
			boolean reuseActive = sharedPlayer != null && sharedMixedStream != null && sharedMixedStream.isActive();
			if (reuseActive)
				log.debug("trying to reuse active audio player, mixing new audio input stream");
			// prepareNewMixedStream succeeds only while the player is PLAYING; if it or adding the
			// stream fails, a new pair is built.
			if (reuseActive && (reuseActive = sharedPlayer.prepareNewMixedStream())) {
				reuseActive = sharedMixedStream.addInputStream(in);
				log.info("added new stream to mixed audio input stream");
			}
			if (!reuseActive) {
				sharedMixedStream = new MixedAudioInputStream(in);
				sharedPlayer = new J2SEAudioPlayer(sharedMixedStream);
			}
			// A reused player is already running, so calling startPlayer on it again only logs and
			// returns.
			return sharedPlayer;
		}
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder(final OutputStream out) {
		return new J2SEAudioRecorder(out);
	}

	@Override
	public AudioPlayer getAudioExporter(InputStream in) {
		return new AudioExporter(in);
	}
}
