package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.Encoder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

//Klasse, welche die Interaktion mit dem Encoder übernimmt.
class SpeexRecorder implements EncodingRecorder {
	private Encoder encoder;
	final ClientAudioFactory owner;
	ThrottledInputStream recorderStream;

	SpeexRecorder(ClientAudioFactory owner) {
		this.owner = owner;
	}

	@Override
	public void stopRecorder() {
		// Nothing to close if startRecorder was never called; a failure while closing is ignored.
		if (recorderStream != null) {
			try {
				recorderStream.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void startRecorder() throws IOException {
		// Paced by speechRateBytes per speechRateMS from the stress config, which default to 1600
		// and 100 in LoadTestConfig.
		recorderStream = new ThrottledInputStream(owner.runner.getAudioStream(), owner.runner.settings.speechRateBytes,
				owner.runner.settings.speechRateMS);
		encoder = new J2SESpeexEncoder(recorderStream);

	}

	@Override
	public byte[] getNextPacket() {
		byte[] bs = encoder.getNextPacket();
		// A null packet ends the group call, and the null is still returned to the caller.
		if (bs == null) {
			owner.runner.client.stopGroupCall();
		}

		return bs;
	}

	@Override
	public PTTCodec getCodec() {
		return PTTCodec.DEFAULT_CODEC;
	}

	@Override
	public void deconstructRecorder() {
	}
}
