/*
 * Produces 16-bit little-endian PCM sine tones from pairs of duration and pitch, and keeps one
 * precomputed array per signal in static fields that the getters return. The fields are built once
 * at class load, using the initial VOLUME and the sampling rate from CommonAudioFactory. setVolume
 * rebuilds all of them, and applySamplingRate calls it after a rate change. Some tones alias one
 * array: stop incoming and stop outgoing share overTone, and start outgoing shares okayTone.
 */
package de.zaldevex.telco.voip.api.audio;

/**
 * @description Class for generating tones and leading tones
 */
public class ToneGenerator implements ToneConstants {
	/**
	 * Modes for the start outgoing tone; setVolume reads them to pick ARGS_OKAY, ARGS_OKAY_LONG or
	 * ARGS_OKAY_SHORT.
	 */
	public static final int START_OUTGOING_TONE_NORMAL = 0;
	public static final int START_OUTGOING_TONE_LONG = 1;
	public static final int START_OUTGOING_TONE_SHORT = -1;
	
	/**
	 * Loudness of generated tone [0..100]
	 */
	public static double VOLUME = 30;

	/**
	 * Static initializers run in declaration order, so these tones use VOLUME of 30 and the
	 * sampling rate current at class load.
	 */
	private static byte[] overTone = generateTone(ARGS_OVER);

	private static byte[] connectionEstablishedTone = generateTone(ARGS_CONNECTION_ESTABLISHED);

	private static byte[] connectionLostTone = generateTone(ARGS_CONNECTION_LOST);

	private static byte[] okayTone = generateTone(ARGS_OKAY);

	private static byte[] errorTone = generateTone(ARGS_ERROR);

	private static byte[] startIncomingTone = generateTone(ARGS_INCOMING);

	private static byte[] stopIncomingTone = overTone;

	private static byte[] startOutgoingTone = okayTone;

	private static byte[] stopOutgoingTone = overTone;

	private static byte[] messageTone = generateTone(ARGS_MESSAGE);

	private static byte[] sessionTone = generateTone(ARGS_SESSION);

	private static byte[] sosTone = generateTone(ARGS_SOS);	
	
	/**
	 * At class load okayTone always uses ARGS_OKAY, whatever this mode is.
	 */
	private static int startOutgoingToneMode = START_OUTGOING_TONE_NORMAL;
	
	private static byte[] sosToneShort = generateTone(ARGS_SOS_SHORT);

	public static byte[] getStartOutgoingTone() {
		return startOutgoingTone;
	}

	public static void setStartOutgoingTone(int mode) {
		// Only stores the mode; the tone changes at the next setVolume or applySamplingRate call.
		startOutgoingToneMode = mode;
	}

	public static byte[] getStopOutgoingTone() {
		return stopOutgoingTone;
	}

	public static byte[] getStartIncommingTone() {
		return startIncomingTone;
	}

	public static byte[] getStopIncommingTone() {
		return stopIncomingTone;
	}

	public static byte[] getOverTone() {
		return overTone;
	}

	public static byte[] getConnectionEstablishedTone() {
		return connectionEstablishedTone;
	}

	public static byte[] getConnectionLostTone() {
		return connectionLostTone;
	}

	public static byte[] getOkayTone() {
		return okayTone;
	}

	public static byte[] getErrorTone() {
		return errorTone;
	}

	public static byte[] getMessageTone() {
		return messageTone;
	}

	public static byte[] getSessionTone() {
		return sessionTone;
	}

	public static byte[] getSosTone() {
		return sosTone;
	}
	
	public static byte[] getSosToneShort() {
		return sosToneShort;
	}
	
	/**
	 * Please call after change in sampling rate
	 */		
	public static void applySamplingRate(){		
		// Rebuilds every tone at the current volume; the int cast drops any fractional VOLUME.
		setVolume((int)VOLUME);
	}

	/**
	 * Set the volume parameter
	 * @param volumePercent between 0 and 100
	 */
	public static void setVolume(int volumePercent) {
		VOLUME = volumePercent;

		overTone = generateTone(ARGS_OVER);
		connectionEstablishedTone = generateTone(ARGS_CONNECTION_ESTABLISHED);
		connectionLostTone = generateTone(ARGS_CONNECTION_LOST);
		// Any mode other than 0 or 1 selects the short variant.
		okayTone = generateTone(startOutgoingToneMode==START_OUTGOING_TONE_NORMAL?ARGS_OKAY:startOutgoingToneMode==START_OUTGOING_TONE_LONG?ARGS_OKAY_LONG:ARGS_OKAY_SHORT);
	
		errorTone = generateTone(ARGS_ERROR);

		startIncomingTone = generateTone(ARGS_INCOMING);
		// The stop tones share the overTone array rather than holding copies.
		stopIncomingTone = overTone;

		startOutgoingTone = okayTone;
		stopOutgoingTone = overTone;

		messageTone = generateTone(ARGS_MESSAGE);

		sessionTone = generateTone(ARGS_SESSION);

		sosTone = generateTone(ARGS_SOS);
		sosToneShort = generateTone(ARGS_SOS_SHORT);

	}
	/**
	 * Given pairs of time (in ms) and pitch (in Hz), this method generates
	 * a tone in little endian format.
	 * 
	 * @param args alternating durations in ms and pitches in Hz
	 * @return the byte array of the generated tone
	 */
	public static byte[] generateTone(int[] args) {
		if (args == null || args.length % 2 != 0) {
			throw new IllegalArgumentException("Input was null or illegal");
		}
		// Read on every call, so tones follow the current sampling rate.
		int samplingRate = CommonAudioFactory.getSamplingRate();
		// Integer division: 8000 Hz gives 8 samples per ms, while 44100 Hz truncates to 44.
		int samplesForTms = samplingRate / 1000;
		double volume = VOLUME / 100;
		// calculate number of samples needed for time
		int number_of_samples = 0;
		for (int i = 0; i < args.length; i += 2) {
			// Even indexes are durations; {100, 440} at 8000 Hz gives 800 samples, 1600 bytes.
			number_of_samples += args[i] * samplesForTms;
		}
		// create enough space for the data
		byte[] data = new byte[number_of_samples * 2];
		// create the buffer collecting the samples of all tones
		int counter = 0;
		for (int i = 0; i < args.length; i += 2) {
			// Phase restarts at zero for each segment because j restarts at 0.
			double pitchTimesPiTimesTwo = args[i + 1] * 2.0 * Math.PI / samplingRate;
			int maxTms = args[i] * samplesForTms;
			for (int j = 0; j < maxTms; j++) {
				// generate values
				int val = (int) (Short.MAX_VALUE * volume * Math.sin(j * pitchTimesPiTimesTwo));
				// Keeps samples within ±32767; at VOLUME 30 the peak is about 9830.
				int value = Math.max(Math.min(val, Short.MAX_VALUE), -Short.MAX_VALUE);
				// save on little endian format
				data[counter * 2] = (byte) (value >> 0);
				data[counter * 2 + 1] = (byte) (value >> 8);
				counter++;
			}
		}
		return data;
	}

	public static void printTone(int[] args) {
		byte[] pcm_data = ToneGenerator.generateTone(args);
		System.out.println("PCM Data for generated tones: (length:"+pcm_data.length+")");
		System.out.println("byte[] tone = new byte[]{");
		// Prints a Java array literal, 20 values per line, with commas after every value except
		// the last.
		for (int i = 0; i * 20 < pcm_data.length; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 20; j++) {
				int idx = i * 20 + j;
				if (idx >= pcm_data.length)
					break;
				sb.append(pcm_data[idx]);
				if (idx != pcm_data.length - 1)
					sb.append(",");
			}
			System.out.println("\t" + sb.toString());
		}
		System.out.println("};");
	}
	
	public static void main(String[] args) {
	}
}
