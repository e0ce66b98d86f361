package org.brivarel.speex;

/**
 * Speex encoder of the JSpeex library (org.xiph.speex) that also takes mode 4, the narrowband
 * mode of this API.
 */
public class SpeexEncoder extends org.xiph.speex.SpeexEncoder {

    /** Mode 4 is narrowband, 160-sample frames at 8 kHz; 0 to 2 are passed on unchanged. */
    public static final int NARROWBAND = 4;

    public boolean init(int mode, int quality, int sampleRate, int channels) {
        return super.init(mode == NARROWBAND ? 0 : mode, quality, sampleRate, channels);
    }
}
