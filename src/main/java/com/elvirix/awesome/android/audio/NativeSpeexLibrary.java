/*
 * Declares the JNI methods for a Speex encoder and decoder. Each New method returns a long handle
 * that the other methods take as their first argument, until the matching Delete releases it. The
 * callers load the native library.
 */
package com.elvirix.awesome.android.audio;

public class NativeSpeexLibrary {

	public native long encoderNew(int quality, int complexity);

	public native void encoderEncodeFrame(long object, short[] decoded);

	public native void encoderDelete(long object);

	public native void encoderStartBlock(long object);

	public native int encoderPackBytes(long object);

	public native void encoderGetBytes(long object, byte[] bytes2);

	public native long decoderNew();

	public native boolean decoderStartBlock(long object, byte[] data);

	public native int decoderReadFrame(long object, short[] decoded);

	public native void decoderLostFrame(long object, short[] decoded);
	
	public native void decoderDelete(long object);

	public NativeSpeexLibrary() throws Exception {
		super();
	}

}
