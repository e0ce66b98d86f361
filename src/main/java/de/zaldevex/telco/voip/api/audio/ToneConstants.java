/*
 * Holds the tone sequences for signalling events, each stored as a flat array of duration and
 * frequency pairs.
 */
package de.zaldevex.telco.voip.api.audio;

/**
 * Tone sequences as pairs of duration in ms and frequency in Hz (0 = pause).
 */
public interface ToneConstants {
    int[] ARGS_OVER = new int[]{75, 0, 75, 1760, 75, 1176};
    int[] ARGS_CONNECTION_ESTABLISHED = new int[]{100, 880, 100, 1176, 100, 1760};
    /**
     * Plays the frequencies of the established sequence in reverse order; both sequences last 300
     * ms in total.
     */
    int[] ARGS_CONNECTION_LOST = new int[]{100, 1760, 100, 1176, 100, 880};
    /**
     * The three okay tones share 880 Hz and differ only in duration: 50, 150 and 350 ms.
     */
    int[] ARGS_OKAY = new int[]{150, 880};
    int[] ARGS_OKAY_SHORT = new int[]{50, 880};
    int[] ARGS_OKAY_LONG = new int[]{350, 880};
    int[] ARGS_ERROR = new int[]{150, 1760, 75, 0, 150, 1760};
    int[] ARGS_INCOMING = new int[]{75, 1176, 75, 0, 75, 1176, 75, 0};
    int[] ARGS_MESSAGE = new int[]{75, 1760, 75, 0, 150, 1760, 75, 0, 75, 1760, 150, 0, 75, 1760, 75, 0,
            150, 1760, 75, 0, 75, 1760};
    int[] ARGS_SESSION = new int[]{75, 880, 75, 1176, 75, 1760, 150, 1760, 75, 1176, 75, 0, 75, 880,
            75, 1176, 75, 1760, 150, 1760, 75, 1176};
    int[] ARGS_SOS = new int[]{50, 720, 75, 465, 75, 780, 75, 940, 75, 1150, 100, 1300, 200, 1570, 1300, 75};
    /**
     * The same as ARGS_SOS without its final pair.
     */
    int[] ARGS_SOS_SHORT = new int[]{50, 720, 75, 465, 75, 780, 75, 940, 75, 1150, 100, 1300, 200, 1570};
}
