/*
 * Captures 16-bit signed little-endian mono audio at the factory sampling rate, amplifies it and
 * writes it to an output stream in 20 ms frames on its own thread. A constructor gets a line from
 * a given mixer or the system default and opens it, or takes a line the caller already opened, and
 * then starts it. startRecorder launches run, which reads one frame at a time until the line is
 * closed or a read comes back short, and then closes the output. stopRecorder stops and closes the
 * line, which ends that loop, and waits briefly for the thread to finish.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEAudioRecorder extends Thread implements NoObfuscate, AudioRecorder {
	private static final Log log = LogFactory.getLog(J2SEAudioRecorder.class);
	// audio format is fetched from CommonAudioFactory:
	private static final int SAMPLES_PER_SECOND = CommonAudioFactory.getSamplingRate();
	private static final int BYTES_IN_SAMPLE = 2;
	private static final int MS_PER_FRAME = 20;
	/**
	 * The integer division comes first, so at 8000 Hz a frame is 8000/1000*20 = 160 samples, or
	 * 320 bytes. At 11025 Hz the fraction is lost and a frame is 11*20 = 220 samples.
	 */
	private static final int SAMPLES_IN_FRAME = SAMPLES_PER_SECOND / 1000 * MS_PER_FRAME;
	private static final int BYTES_IN_FRAME = SAMPLES_IN_FRAME * BYTES_IN_SAMPLE;
	// gain to be applied for outgoing audio
	private static final int REC_GAIN_dB = 10;
	/**
	 * Converts the dB value to an amplitude ratio: 10^(10/20) ≈ 3.16.
	 */
	private static final double REC_GAIN_FACTOR = Math.pow(10, (REC_GAIN_dB / 20.0));

	private TargetDataLine m_line;
	private OutputStream m_output;
	/**
	 * Lets stopRecorder act only once; the mixer constructor also sets it when no line could be
	 * opened.
	 */
	private boolean stopped;

	public J2SEAudioRecorder(OutputStream output) {
		this((Mixer) null, output);
	}

	/**
	 * @param mixer If null, the Systems default is used.
	 * @param output
	 */
	public J2SEAudioRecorder(Mixer mixer, OutputStream output) {
		stopped = false;
		if (m_line != null) {
			log.warn("Audio line was opened before and is to be redefined!");
		}
		m_output = output;
		AudioFormat af = new AudioFormat(SAMPLES_PER_SECOND, 16, 1, true, false);
		TargetDataLine tdl = null;
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, af);
		try {
			if (mixer == null) {
				tdl = (TargetDataLine) AudioSystem.getLine(info);
			} else {
				tdl = (TargetDataLine) mixer.getLine(info);
			}
			// Makes up to three attempts, 50 ms apart. A line that is already open counts as a
			// failure, and the third failure is rethrown to the outer handler.
			for (int i = 1; i <= 3; i++) {
				try {
					if (tdl.isOpen()) {
						throw new LineUnavailableException("line already opened");
					}
					// The line buffer holds two frames, for example 640 bytes at 8000 Hz.
					tdl.open(af, BYTES_IN_FRAME * 2);
					break;
				} catch (Exception ex) {
					if (i == 3) {
						throw ex;
					}
					sleep(50);
				}
			}
			if (!tdl.isOpen()) {
				throw new LineUnavailableException("line could not be opened");
			}
		} catch (Exception ex) {
			// On failure the line is closed, the output is closed and the recorder is marked
			// stopped; m_line stays null, so run exits at once.
			log.error("Getting audio dataline failed", ex);
			if (tdl != null) {
				try {
					tdl.close();
				} catch (Exception dummy) {
					// ignore
				}
			}
			try {
				m_output.close();
			} catch (Exception dummy) {
				// ignore
			}
			stopped = true;
			return;
		}
		m_line = tdl;
		m_line.start();
	}

	/**
	 * The caller opens the line; this constructor only checks that it is open and starts it.
	 */
	public J2SEAudioRecorder(TargetDataLine line, OutputStream output) {
		if ((line == null) || (output == null)) {
			throw new IllegalArgumentException("null argument");
		}
		if (!line.isOpen()) {
			throw new IllegalArgumentException("line is not open");
		}
		m_line = line;
		m_output = output;
		m_line.start();
	}

	public void setOutputStream(OutputStream os) {
		m_output = os;
	}

	/**
	 * Stopping and closing the line makes the blocking read in run return early, so join waits at
	 * most 100 ms for that thread to end.
	 */
	public synchronized void stopRecorder() {
		if (!stopped) {
			stopped = true;
			m_line.stop();
			m_line.close();
			try {
				join(100);
			} catch (InterruptedException ex) {
				log.error(ex);
			}
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BYTES_IN_FRAME];
		try {
			int readCount;
			do {
				// m_line is null here when the mixer constructor failed, and closed after
				// stopRecorder.
				if ((m_line == null) || !m_line.isOpen())
				{
					break;
				}
				// This blocks until a whole frame arrives, so only a stop or close yields a short
				// count, and a short count ends the loop.
				readCount = m_line.read(buffer, 0, BYTES_IN_FRAME);
				if (readCount > 0) {
					// The gain is applied to the buffer in place before it is written.
					CommonAudioFactory.boostVolumeByFactor(buffer, REC_GAIN_FACTOR);
					m_output.write(buffer, 0, readCount);
					m_output.flush();
				}
			} while (readCount >= BYTES_IN_FRAME);
		} catch (IOException ioex) {
			log.error(ioex);
		}
		// Runs however the loop ended, so the consumer always sees the stream close.
		try {
			m_output.close();
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * Starts the thread that executes run; Thread.start allows only one call.
	 */
	public void startRecorder() {
		start();
	}

	public void deconstructRecorder() {
	}

}
