/*
 * Supplies audio endpoints for running from a WAV file instead of hardware: playback goes to the
 * silent player, and each recorder request builds a WAVReader over the file chosen by
 * setSourceFile. The latest reader is kept so that waitForEndOfFile can block until that reader
 * has finished with its input.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WAVAudioFactory extends CommonAudioFactory implements NoObfuscate {
	private File file;
	private WAVReader recorder = null;

	@Override
	public AudioPlayer getAudioExporter(InputStream importer) {
		return null;
	}

	@Override
	public AudioPlayer getPlatformAudioPlayer(InputStream is) {
		return SilentPlayer.INSTANCE;
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder(OutputStream os) {
		// Each call replaces the remembered reader; if setSourceFile was never called, WAVReader
		// rejects the null file.
		return recorder = new WAVReader(file, os);
	}

	public void setSourceFile(String fileName) throws IOException {
		File f = new File(fileName);
		if (!f.exists()) {
			throw new FileNotFoundException(fileName);
		}
		if (!f.canRead()) {
			throw new IOException(fileName);
		}
		file = f;
	}

	public void waitForEndOfFile() throws InterruptedException {
		WAVReader r = recorder;
		if (r == null) {
			return;
		}
		r.waitForEndOfFile();
	}

}
