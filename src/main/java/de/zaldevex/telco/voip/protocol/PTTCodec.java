package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTCodec implements NoObfuscate {

	public static final int CODEC_SPEEX = 0;
	public static final int CODEC_AMR = 1;

	/**
	 * Speex carries "" as its params, so this entry equals DEFAULT_CODEC.
	 */
	public static final PTTCodec[] ALL_CODECS = { new PTTCodec(CODEC_SPEEX), new PTTCodec( CODEC_AMR, "1")};

	public static final PTTCodec DEFAULT_CODEC = new PTTCodec(CODEC_SPEEX, "");

	public int codecNo;
	public String codecParams;

	public PTTCodec(int val, String params) {
		codecNo = val;
		codecParams = params;
	}

	public PTTCodec(int val) {
		codecNo = val;
		codecParams = "";
	}

	/**
	 * Hashes the concatenated text: AMR with "1" gives "11", and null params give e.g. "0null".
	 * Equal codecs always produce the same text.
	 */
	public int hashCode() {
		return (codecNo + codecParams).hashCode();
	}

	public boolean equals(Object obj) {
		// first check class instance
		if (obj instanceof PTTCodec == false)
			return false;

		// check codec First
		if (codecNo != ((PTTCodec) obj).codecNo)
			return false;
		// now check params
		if (codecParams != null) {
			// Null params only equal null params, never "".
			if (((PTTCodec) obj).codecParams != null) {
				return codecParams.equals(((PTTCodec) obj).codecParams);
			}
			// somerthing wrong, since codiParam of obj is null
			return false;
		}

		// codecParams of this is null, check if codecparams of obj is null
		if (((PTTCodec) obj).codecParams == null)
			return true;
		// something is wrong, since codiParam of obj is not null
		return false;
	}
}
