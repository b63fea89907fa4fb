/*
 * Stand-in for libspeex_sh.so, the Speex library shipped with the recognition SDK: JNI glue for
 * com.miderio.android.libspeex.SpeexEncoder and SpeexResampler over Debian's libspeex and
 * libspeexdsp, which do the real encoding and resampling. Each object's native state is kept in
 * its Java field "long native_context". PCM crosses as byte arrays of 16-bit little-endian samples.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>
#include <speex/speex_resampler.h>

typedef struct {
    void *state;
    SpeexBits bits;
    int frame_size;
} Encoder;

typedef struct {
    SpeexResamplerState *state;
    spx_uint32_t channels;
} Resampler;

static jfieldID context_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "native_context", "J");
}

static void *get_context(JNIEnv *env, jobject self)
{
    return (void *) (intptr_t) (*env)->GetLongField(env, self, context_field(env, self));
}

static void set_context(JNIEnv *env, jobject self, void *context)
{
    (*env)->SetLongField(env, self, context_field(env, self), (jlong) (intptr_t) context);
}

/* Little-endian bytes to host samples, whatever the host's byte order. */
static void to_samples(const jbyte *bytes, spx_int16_t *samples, int count)
{
    for (int i = 0; i < count; i++)
        samples[i] = (spx_int16_t) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
}

static void to_bytes(const spx_int16_t *samples, jbyte *bytes, int count)
{
    for (int i = 0; i < count; i++) {
        bytes[2 * i] = (jbyte) (samples[i] & 0xff);
        bytes[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xff);
    }
}

JNIEXPORT void JNICALL
Java_com_miderio_android_libspeex_SpeexEncoder_native_1init(JNIEnv *env, jobject self, jint mode, jint quality)
{
    Encoder *enc = calloc(1, sizeof(Encoder));
    int q = quality;
    enc->state = speex_encoder_init(speex_lib_get_mode(mode));
    speex_encoder_ctl(enc->state, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(enc->state, SPEEX_GET_FRAME_SIZE, &enc->frame_size);
    speex_bits_init(&enc->bits);
    set_context(env, self, enc);
}

JNIEXPORT jint JNICALL
Java_com_miderio_android_libspeex_SpeexEncoder_native_1getFrameSize(JNIEnv *env, jobject self)
{
    return ((Encoder *) get_context(env, self))->frame_size;
}

/* Encodes one frame from pcm_in and returns the number of bytes written to speex_out. */
JNIEXPORT jint JNICALL
Java_com_miderio_android_libspeex_SpeexEncoder_native_1encodeFrame(JNIEnv *env, jobject self,
        jbyteArray pcm_in, jbyteArray speex_out)
{
    Encoder *enc = get_context(env, self);
    spx_int16_t samples[enc->frame_size];
    int n = (*env)->GetArrayLength(env, pcm_in) / 2;
    int out_len = (*env)->GetArrayLength(env, speex_out);
    jbyte *in = (*env)->GetByteArrayElements(env, pcm_in, NULL);
    jbyte *out;
    int written;

    if (n > enc->frame_size)
        n = enc->frame_size;
    for (int i = n; i < enc->frame_size; i++)
        samples[i] = 0;
    to_samples(in, samples, n);
    (*env)->ReleaseByteArrayElements(env, pcm_in, in, JNI_ABORT);

    speex_bits_reset(&enc->bits);
    speex_encode_int(enc->state, samples, &enc->bits);
    out = (*env)->GetByteArrayElements(env, speex_out, NULL);
    written = speex_bits_write(&enc->bits, (char *) out, out_len);
    (*env)->ReleaseByteArrayElements(env, speex_out, out, 0);
    return written;
}

JNIEXPORT void JNICALL
Java_com_miderio_android_libspeex_SpeexEncoder_native_1release(JNIEnv *env, jobject self)
{
    Encoder *enc = get_context(env, self);
    if (enc) {
        speex_bits_destroy(&enc->bits);
        speex_encoder_destroy(enc->state);
        free(enc);
        set_context(env, self, NULL);
    }
}

JNIEXPORT void JNICALL
Java_com_miderio_android_libspeex_SpeexResampler_native_1init(JNIEnv *env, jobject self,
        jint channels, jint in_rate, jint out_rate, jint quality)
{
    Resampler *rs = calloc(1, sizeof(Resampler));
    int err = 0;
    rs->channels = channels;
    rs->state = speex_resampler_init(channels, in_rate, out_rate, quality, &err);
    set_context(env, self, rs);
}

/* Resamples interleaved frames from in into out and returns the number of frames written. */
JNIEXPORT jint JNICALL
Java_com_miderio_android_libspeex_SpeexResampler_native_1process(JNIEnv *env, jobject self,
        jbyteArray in, jint in_frames, jbyteArray out, jint out_frames)
{
    Resampler *rs = get_context(env, self);
    spx_uint32_t channels = rs->channels;
    spx_uint32_t in_len, out_len;
    spx_int16_t *in_samples, *out_samples;
    jbyte *bytes;

    in_len = in_frames;
    out_len = out_frames;
    if (in_len * channels * 2 > (spx_uint32_t) (*env)->GetArrayLength(env, in))
        in_len = (*env)->GetArrayLength(env, in) / 2 / channels;
    if (out_len * channels * 2 > (spx_uint32_t) (*env)->GetArrayLength(env, out))
        out_len = (*env)->GetArrayLength(env, out) / 2 / channels;

    in_samples = malloc((in_len * channels + 1) * sizeof(spx_int16_t));
    out_samples = malloc((out_len * channels + 1) * sizeof(spx_int16_t));
    bytes = (*env)->GetByteArrayElements(env, in, NULL);
    to_samples(bytes, in_samples, in_len * channels);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);

    speex_resampler_process_interleaved_int(rs->state, in_samples, &in_len, out_samples, &out_len);

    bytes = (*env)->GetByteArrayElements(env, out, NULL);
    to_bytes(out_samples, bytes, out_len * channels);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    free(in_samples);
    free(out_samples);
    return out_len;
}

JNIEXPORT void JNICALL
Java_com_miderio_android_libspeex_SpeexResampler_native_1release(JNIEnv *env, jobject self)
{
    Resampler *rs = get_context(env, self);
    if (rs) {
        speex_resampler_destroy(rs->state);
        free(rs);
        set_context(env, self, NULL);
    }
}
