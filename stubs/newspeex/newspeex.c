/*
 * Stands in for the Android app's native Speex library "newspeex" (not in the tree): the JNI
 * natives of com.elvirix.awesome.android.audio.NativeSpeexLibrary over the system's libspeex.
 * Narrowband only (8 kHz, 160-sample frames); a block (packet) holds several frames.
 * The Maven build compiles it with gcc into ${buildDir}/native/libnewspeex.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

#define FRAME_SIZE 160

typedef struct {
	void *state;
	SpeexBits bits;
} Codec;

#define CODEC(handle) ((Codec *) (intptr_t) (handle))
#define JNI(name) Java_com_elvirix_awesome_android_audio_NativeSpeexLibrary_##name

static jlong codec_new(void *state) {
	Codec *c = malloc(sizeof(Codec));
	if (!c || !state) {
		free(c);
		return 0;
	}
	c->state = state;
	speex_bits_init(&c->bits);
	return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL JNI(encoderNew)(JNIEnv *env, jobject self, jint quality, jint complexity) {
	void *state = speex_encoder_init(&speex_nb_mode);
	int q = quality, cx = complexity;
	if (state) {
		speex_encoder_ctl(state, SPEEX_SET_QUALITY, &q);
		speex_encoder_ctl(state, SPEEX_SET_COMPLEXITY, &cx);
	}
	jlong handle = codec_new(state);
	if (!handle && state)
		speex_encoder_destroy(state);
	return handle;
}

/* Starts a new block: the frames encoded from now on go into one packet. */
JNIEXPORT void JNICALL JNI(encoderStartBlock)(JNIEnv *env, jobject self, jlong handle) {
	if (handle)
		speex_bits_reset(&CODEC(handle)->bits);
}

JNIEXPORT void JNICALL JNI(encoderEncodeFrame)(JNIEnv *env, jobject self, jlong handle, jshortArray decoded) {
	spx_int16_t pcm[FRAME_SIZE];
	if (!handle)
		return;
	(*env)->GetShortArrayRegion(env, decoded, 0, FRAME_SIZE, pcm);
	if ((*env)->ExceptionCheck(env))
		return;
	speex_encode_int(CODEC(handle)->state, pcm, &CODEC(handle)->bits);
}

/* Ends the block with a terminator and returns its size in bytes. */
JNIEXPORT jint JNICALL JNI(encoderPackBytes)(JNIEnv *env, jobject self, jlong handle) {
	if (!handle)
		return 0;
	speex_bits_insert_terminator(&CODEC(handle)->bits);
	return speex_bits_nbytes(&CODEC(handle)->bits);
}

JNIEXPORT void JNICALL JNI(encoderGetBytes)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes) {
	if (!handle)
		return;
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *out = (*env)->GetByteArrayElements(env, bytes, NULL);
	if (!out)
		return;
	speex_bits_write(&CODEC(handle)->bits, (char *) out, len);
	(*env)->ReleaseByteArrayElements(env, bytes, out, 0);
}

JNIEXPORT void JNICALL JNI(encoderDelete)(JNIEnv *env, jobject self, jlong handle) {
	if (!handle)
		return;
	speex_encoder_destroy(CODEC(handle)->state);
	speex_bits_destroy(&CODEC(handle)->bits);
	free(CODEC(handle));
}

JNIEXPORT jlong JNICALL JNI(decoderNew)(JNIEnv *env, jobject self) {
	void *state = speex_decoder_init(&speex_nb_mode);
	int enh = 1;
	if (state)
		speex_decoder_ctl(state, SPEEX_SET_ENH, &enh);
	jlong handle = codec_new(state);
	if (!handle && state)
		speex_decoder_destroy(state);
	return handle;
}

/* Takes one packet; its frames are then read with decoderReadFrame. */
JNIEXPORT jboolean JNICALL JNI(decoderStartBlock)(JNIEnv *env, jobject self, jlong handle, jbyteArray data) {
	if (!handle)
		return JNI_FALSE;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	if (!in)
		return JNI_FALSE;
	speex_bits_read_from(&CODEC(handle)->bits, (char *) in, len);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	return JNI_TRUE;
}

/*
 * Decodes the next frame of the block into decoded; returns 0, or < 0 when the block has no
 * frame left (-1) or is corrupt (-2). Zero bits padding the last byte, as packets from the
 * Java encoder end, are not a frame.
 */
JNIEXPORT jint JNICALL JNI(decoderReadFrame)(JNIEnv *env, jobject self, jlong handle, jshortArray decoded) {
	spx_int16_t pcm[FRAME_SIZE];
	if (!handle)
		return -1;
	SpeexBits *bits = &CODEC(handle)->bits;
	int left = speex_bits_remaining(bits);
	if (left >= 5 && left < 8 && speex_bits_peek_unsigned(bits, 5) == 0)
		return -1;
	int res = speex_decode_int(CODEC(handle)->state, bits, pcm);
	if (res < 0)
		return res;
	(*env)->SetShortArrayRegion(env, decoded, 0, FRAME_SIZE, pcm);
	return 0;
}

/* Fills decoded with one frame of concealment for a lost frame. */
JNIEXPORT void JNICALL JNI(decoderLostFrame)(JNIEnv *env, jobject self, jlong handle, jshortArray decoded) {
	spx_int16_t pcm[FRAME_SIZE];
	if (!handle)
		return;
	speex_decode_int(CODEC(handle)->state, NULL, pcm);
	(*env)->SetShortArrayRegion(env, decoded, 0, FRAME_SIZE, pcm);
}

JNIEXPORT void JNICALL JNI(decoderDelete)(JNIEnv *env, jobject self, jlong handle) {
	if (!handle)
		return;
	speex_decoder_destroy(CODEC(handle)->state);
	speex_bits_destroy(&CODEC(handle)->bits);
	free(CODEC(handle));
}
