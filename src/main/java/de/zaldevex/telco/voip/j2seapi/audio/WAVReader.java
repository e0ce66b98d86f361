/*
 * Streams a PCM WAV file into an output stream at real-time pace as 8 kHz 16-bit mono audio,
 * acting as a recorder. startRecorder runs a thread that parses the RIFF header and chunks, and
 * downsamples each data chunk through resample and queueSample into 320-byte blocks written 20 ms
 * apart. It then closes the input and writes blocks of silence every 20 ms until it is interrupted
 * or a write fails. closeInput sets input to null and notifies waiters, which releases
 * waitForEndOfFile; the thread's finally block closes both streams.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WAVReader implements AudioRecorder {

	static Log log = LogFactory.getLog(WAVReader.class);

	private InputStream input;
	private int sampleRate;
	private short channels;
	private int byteRate;
	private short blockAlign;
	private int bytesPerSample;

	/**
	 * 320 bytes are 160 16-bit samples, or 20 ms at 8000 Hz.
	 */
	private byte[] outBuffer = new byte[320];
	private int outPos = 0;
	
	OutputStream output;

	private Thread thread;

	public WAVReader(File file, OutputStream os) {
		if ((file == null) || (os == null)) {
			throw new IllegalArgumentException();
		}

		if (file != null) {
			try {
				// If opening fails, input stays null; readHeader then returns at once and only
				// silence is written.
				input = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
		}
		output = os;

		thread = new Thread() {
			final WAVReader reader = WAVReader.this;

			public void run() {
				try {
					reader.runThread();
				} catch (InterruptedException ie) {
					// end it
				} catch (RuntimeException re) {
					log.error("read WAV", re);
				} finally {
					reader.closeInput();
					try {
						reader.output.close();
					} catch (IOException e) {
						// can't do much
					}
				}
			}

		};
	}

	public void startRecorder() {
		thread.start();
	}

	public void stopRecorder() {
		thread.interrupt();
	}

	/**
	 * Returns once closeInput has run, because closeInput notifies even when input was already
	 * null.
	 */
	public synchronized void waitForEndOfFile() throws InterruptedException {
		while (input != null) {
			wait();
		}
	}

	public void runThread() throws InterruptedException {
		try {
			readHeader();
		} catch (EOFException ignore) {
		} catch (IOException e) {
			log.error("can't read", e);
		}
		// Reached on a format error or at end of file, since the chunk loop can only end through
		// an exception.
		closeInput();

		byte[] a = new byte[320];
		Arrays.fill(a, (byte) 0);
		// Ends only through InterruptedException from sleep (stopRecorder) or a failed write
		// turned into a RuntimeException.
		for (;;) {
			Thread.sleep(20);
			try {
				output.write(a);
			} catch (IOException e) {
				throw new RuntimeException("can't write");
			}
		}
	}

	final synchronized void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e1) {
			}
			input = null;
		}
		notifyAll();
	}

	private void readHeader() throws IOException, InterruptedException {
		if (input == null) {
			return;
		}
		byte[] word = new byte[4];

		readFully(word);
		if (!matchesTag(word, "RIFF")) {
			throw new IOException("WAV format");
		}
		readInt(); // chunkSize

		readFully(word);
		if (!matchesTag(word, "WAVE")) {
			throw new IOException("WAV format");
		}
		readFully(word);
		// matchesTag compares only as many bytes as the tag has, so "fmt" checks three bytes and
		// ignores the fourth.
		if (!matchesTag(word, "fmt")) {
			throw new IOException("WAV format");
		}
		int fmtSize = readInt(); // Subchunk1Size

		short format = readShort();
		if (format != 1) {
			throw new IOException("WAV format: format is " + format);
		}

		channels = readShort();
		sampleRate = readInt();
		if (sampleRate < 8000) {
			throw new IOException("WAV format: sampleRate is " + sampleRate);
		}
		log.info("WAV: sampleRate is " + sampleRate);

		byteRate = readInt(); // byteRate
		blockAlign = readShort(); // block align

		short bits = readShort();
		switch (bits) {
		case 8:
		case 16:
		case 24:
		case 32:
			break;
		default:
			throw new IOException("WAV format: bitsPerSample is " + bits);
		}
		// Bytes per sample, for example 16 >> 3 = 2.
		bytesPerSample = bits >> 3;
		// Skips fmt bytes beyond the 16 already read, such as an 18-byte fmt chunk's extra two.
		if (fmtSize > 16) {
			input.skip(fmtSize - 16);
		}

		// reads chunks until end of file; each data chunk is resampled and written
		for (;;) {
			readFully(word);
			int chunkSize = readInt();
			if (chunkSize < 0) {
				throw new IOException("WAV format: chunkSize is " + chunkSize);
			}
			if (matchesTag(word, "data")) {
				// A data chunk longer than the bytes left is treated as end of file, so truncated
				// data is dropped rather than played in part.
				if (chunkSize > input.available()) {
					throw new EOFException();
				}
				byte[] data = new byte[chunkSize];
				readFully(data);
				resample(data);
				continue;
			}
			// RIFF chunks are padded to an even length, so an odd size skips one more byte.
			input.skip(chunkSize + (long) (chunkSize & 1));
		}
	}

	private short readShort() throws IOException {
		// Little-endian; readByte returns 0..255, so the only sign handling is the final cast to
		// short.
		return (short) (readByte() | (readByte() << 8));
	}

	private int readInt() throws IOException {
		return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
	}

	private int readByte() throws IOException {
		int i = input.read();
		if (i < 0) {
			throw new EOFException();
		}
		return i;
	}

	private void readFully(byte[] b) throws IOException {
		fillBuffer(b, b.length);
	}

	private void fillBuffer(byte[] buf, int length) throws IOException {
		for (int pos = 0; pos < length;) {
			// With readFully, length equals buf.length, so the two limits agree.
			int red = input.read(buf, pos, buf.length - pos);
			if (red < 0) {
				throw new EOFException();
			}
			pos += red;
		}
	}

	private void resample(byte[] data) throws IOException, InterruptedException {
		// Only the first channel of each frame is read.
		int samples = data.length / channels / bytesPerSample;

		double step = sampleRate / 8000d;
		double x = 0d;
		double sum = 0d;
		for (int i = 0; i < samples; i++) {
			int sample;
			int pos = i * channels * bytesPerSample;
			// Each case keeps the top 16 bits: 8-bit unsigned data is centred and shifted up, and
			// 24- and 32-bit data keep their two most significant bytes.
			switch (bytesPerSample) {
			case 1:
				sample = ((data[pos++] & 0xff) - 128) << 8;
				break;
			case 2:
				sample = (data[pos + 1] << 8) | (data[pos] & 0xff);
				break;
			case 3:
				sample = (data[pos + 2] << 8) | (data[pos + 1] & 0xff);
				break;
			case 4:
				sample = (data[pos + 3] << 8) | (data[pos + 2] & 0xff);
				break;
			default:
				throw new RuntimeException();
			}
			// Averages each step-long input window into one output sample. At 16000 Hz, step = 2:
			// for input samples a and b, x reaches 2, falls back to 0, and (a + b) / 2 is queued.
			// At 8000 Hz each sample passes through unchanged; rates below 8000 are rejected, so
			// step is never below 1.
			x += 1d;
			if (x < step) {
				sum += sample;
			} else {
				x -= step;
				sum += (1d - x) * sample;
				queueSample((int) (sum / step));
				sum = x * sample;
			}
		}
	}

	private void queueSample(int sample) throws InterruptedException {
		byte[] a = outBuffer;

		// Little-endian output; outPos carries across calls and data chunks, so a partial block
		// waits for the next samples.
		a[outPos++] = (byte) (sample & 0xff);
		a[outPos++] = (byte) ((sample >> 8) & 0xff);
		if (outPos == a.length) {
			outPos = 0;
			try {
				output.write(a);
			} catch (IOException e) {
				throw new RuntimeException("can't write");
			}
			// Sleeping after each 20 ms block paces the output at about real time.
			Thread.sleep(20);
		}
	}

	private boolean matchesTag(byte[] b, String tag) {
		if (b.length < tag.length()) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < tag.length(); i++) {
			if (b[i] != (byte) tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public void deconstructRecorder() {
	}

}
