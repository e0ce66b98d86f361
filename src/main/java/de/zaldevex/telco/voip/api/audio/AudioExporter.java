package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the input stream on its own thread to a .raw file, then wraps that file as a 16-bit mono
 * 8000 Hz WAV and deletes the .raw file.
 */
public class AudioExporter extends Thread implements NoObfuscate, AudioPlayer {

	/**
	 * 800 bytes per read.
	 */
	public static final int BUFFER_SIZE = 100 * 8;
	public static final Log log = LogFactory.getLog(AudioExporter.class);

	private String path = "C:\\temp";
	private String filename = "tmp.wav";

	private InputStream in = null;

	public AudioExporter(InputStream in) {
		this.in = in;
	}

	@Override
	public void startPlayer(){
		// we never want to cancel this player but let it run to the end
		if ( this.isAlive() ){
			// A Thread can only be started once. On a finished exporter, start() throws
			// IllegalThreadStateException.
			throw new IllegalStateException("Export already started"); // throw error if this is called again after it's already launched
		}
		this.start();
	}

	@Override
	public void cancelPlayer(){
		// can't cancel the exporting of a file.
	}

	/**
	 * The path is stored even when this returns false. It returns true only if the directory
	 * already exists or was created.
	 */
	public boolean setPath(String path) {
		this.path = path;

		// make sure that the path is a valid directory and create it if necessary
		try {
			File f = new File(path);
			if (!f.exists()) {
				return f.mkdirs();
			} else {
				return f.isDirectory();
			}
		} catch (Exception ex) {
			// could not create directory or check for it
			log.warn("AudioExport could not open export directory");
		}

		return false;
	}

	/**
	 * Give the name without extension, because ".wav" is appended. The check uses the current
	 * path, so call setPath first. The name is stored even when this returns false.
	 */
	public boolean setFilename(String filename) {
		this.filename = filename;

		// return error if the target file already exists or could not be checked
		try {
			File f = new File(path + IOUtils.DIR_SEPARATOR + filename + ".wav");
			return !f.exists();
		} catch (Exception ex) {
			// could not check for the file
			log.warn("AudioExport could not open export directory");
		}

		return false;
	}

	@Override
	public void run() {
		if (in != null) {
			log.debug("Exporting raw PCM data");
			DataOutputStream d = null;

			try {

				// open output for raw file
				d = new DataOutputStream(new FileOutputStream(path + IOUtils.DIR_SEPARATOR + filename + ".raw"));

				// read data and write it to the file
				if (in != null) {
					byte[] buf = new byte[BUFFER_SIZE];
					int bytesRead = 0;
					while (true) {
						try {
							bytesRead = in.read(buf, 0, buf.length); // read from the input stream
	
							// A read of 0 bytes also ends the export here.
							if (bytesRead <= 0) {
								// in stream has no new data
								break;
							}
							d.write(buf, 0, bytesRead); // write data to file
						} catch (IOException ex) {
							log.error("IOException during audio export");
							break;
						}
					}
				}

			} catch (Exception ex) {
				// could not create file or get directory
				log.warn("AudioExporter failed", ex);

			} finally {
				// try closing resources in any case
				if (d != null) {
					try {
						// clear remaining bytes, and close output stream
						d.flush();
						d.close();
					} catch (IOException ex) {
						log.warn("AudioExporter could not close raw file", ex);
					}
				}
			}
			// This runs even if copying failed partway, converting whatever the .raw file holds.
			writeWavFile();
		} else {
			log.debug("No data to export");
		}
	}

	public void writeWavFile() {
		// now that we have data, we want to convert it and write a WAV file
		// this can be done directly on the file
		if (in != null) {
			log.debug("Converting raw PCM data to WAV");
			try {
				File raw = new File(path + IOUtils.DIR_SEPARATOR + filename + ".raw");
				File wav = new File(path + IOUtils.DIR_SEPARATOR + filename + ".wav");
				// convert the file
				rawToWav(raw, wav);
				log.debug("Done");
				// close the streams
				if (in != null)
					in.close();
				// If rawToWav throws IOException, this line and the in.close() above are skipped,
				// so the .raw file stays.
				if (raw.isFile())
					raw.delete();
			} catch (IOException e) {
				// ignored
			}
		} else {
			log.debug("No data to export");
		}
	}

	/**
	 * join returns after one second even if the export is still running.
	 */
	@Override
	public void waitPlayerCompleted() throws InterruptedException {
		// wait at most one second
		this.join(1 * 1000);
	}

	@Override
	public boolean prepareNewMixedStream() {
		return false;
	}

	/**
	 * We do not send a start/stop signal for this Player.
	 */
	@Override
	public void setStartSignal(byte[] startSignalDataPointer) {
	}
	
	@Override
	public void setStopSignal(byte[] stopSignalDataPointer) {
	}	

	//
	// helper to write integers and shorts compatible for WAV format
	//

	private void writeInt(DataOutputStream os, int i) throws IOException {
		// Little-endian, low byte first; write keeps only the low 8 bits. For example, 16 becomes
		// 10 00 00 00.
		os.write(i >> 0);
		os.write(i >> 8);
		os.write(i >> 16);
		os.write(i >> 24);
	}

	private void writeShort(DataOutputStream os, short s) throws IOException {
		os.write(s >> 0);
		os.write(s >> 8);
	}

	private void writeString(DataOutputStream os, String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			os.write(s.charAt(i));
		}
	}

	private void rawToWav(File rawFile, File wavFile) throws IOException {

		DataInputStream input = null;
		byte[] rawdatas = null;

		try {
			
			input = new DataInputStream(new FileInputStream(rawFile));
			// The whole raw file is held in memory.
			rawdatas = IOUtils.toByteArray(input);
			
		} finally {
			if (input != null) 
				input.close();
			
		}
		
		
		if (rawdatas == null) {
			log.debug("No raw data to convert");
			return;
		}

		DataOutputStream output = null;
		try {

			output = new DataOutputStream(new FileOutputStream(wavFile));

			// WAVE header
			int totalAudioLen = rawdatas.length;
			// The RIFF size counts everything after its own 8 bytes: a 44-byte header minus 8
			// gives 36, plus the data. For example, 1600 data bytes give 1636.
			int totalDataLen = totalAudioLen + 36;
			int longSampleRate = 8000;
			short channels = 1;
			// 2 bytes per sample × 8000 samples × 1 channel = 16000 bytes per second.
			int byteRate = 2 * 8000 * channels;

			writeString(output, "RIFF");
			writeInt(output, totalDataLen);
			writeString(output, "WAVE");
			writeString(output, "fmt ");
			writeInt(output, 16);
			writeShort(output, (short) 1); // format
			writeShort(output, channels);
			writeInt(output, longSampleRate);
			writeInt(output, byteRate);
			writeShort(output, (short) (2 * channels)); // block align
			writeShort(output, (short) 16); // bits per sample
			writeString(output, "data");
			writeInt(output, totalAudioLen);

			output.write(rawdatas);

			log.debug("Closing file");
			output.close();
		} catch (Exception ex) {
			log.warn("could not write WAV file", ex);
			throw new IOException("could not write WAV file", ex);
		} finally {
			if (output != null)
				output.close();
		}
	}

}
