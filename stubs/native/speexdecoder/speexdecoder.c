/*
 * Part of the stand-in for the music recognition service (see
 * stubs/host/com/dradania/gmixapp/host/RecognitionServer.java): decodes a request body as the
 * app sends it, the 80-byte Speex stream header followed by frames that each carry a big-endian
 * 16-bit length, with Debian's libspeex.
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>
#include <speex/speex_header.h>

#define HEADER_SIZE 80

/* Returns the decoded 16-bit samples and puts the sample rate in rate_out[0], or returns null
 * when the body is not a header followed by whole frames. */
JNIEXPORT jshortArray JNICALL
Java_com_dradania_gmixapp_host_RecognitionServer_decode(JNIEnv *env, jclass cls,
        jbyteArray body, jint length, jintArray rate_out)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, body, NULL);
    unsigned char *b = (unsigned char *) bytes;
    SpeexHeader *header = NULL;
    jshortArray result = NULL;
    int pos, count = 0;

    if (length >= HEADER_SIZE)
        header = speex_packet_to_header((char *) bytes, HEADER_SIZE);
    if (header != NULL && header->mode >= 0 && header->mode <= 1) {
        /* count the frames first; the last one must end exactly where the body ends */
        for (pos = HEADER_SIZE; pos + 2 <= length; count++)
            pos += 2 + (b[pos] << 8 | b[pos + 1]);
        if (pos == length) {
            void *state = speex_decoder_init(speex_lib_get_mode(header->mode));
            SpeexBits bits;
            int frame_size, i;
            spx_int16_t *pcm;
            jint rate = header->rate;

            speex_decoder_ctl(state, SPEEX_GET_FRAME_SIZE, &frame_size);
            pcm = malloc(sizeof(spx_int16_t) * frame_size * (count + 1));
            speex_bits_init(&bits);
            for (pos = HEADER_SIZE, i = 0; i < count; i++) {
                int len = b[pos] << 8 | b[pos + 1];
                speex_bits_read_from(&bits, (char *) b + pos + 2, len);
                speex_decode_int(state, &bits, pcm + i * frame_size);
                pos += 2 + len;
            }
            speex_bits_destroy(&bits);
            speex_decoder_destroy(state);
            result = (*env)->NewShortArray(env, frame_size * count);
            (*env)->SetShortArrayRegion(env, result, 0, frame_size * count, pcm);
            (*env)->SetIntArrayRegion(env, rate_out, 0, 1, &rate);
            free(pcm);
        }
    }
    if (header != NULL)
        speex_header_free(header);
    (*env)->ReleaseByteArrayElements(env, body, bytes, JNI_ABORT);
    return result;
}
