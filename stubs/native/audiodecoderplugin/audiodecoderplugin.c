/*
 * Stand-in for libaudiodecoderplugin.so, the recognition SDK's JNI glue behind
 * com.miderio.android.player.ffmpeg.FFmpegAudioDecoder: decodes the audio stream of a media file
 * with Debian's libavformat/libavcodec and converts it with libswresample to the rate, channel
 * count and sample size (16 or 32 bits) asked by native_resample. Each packet's PCM goes into the
 * Java field audioBuffer (192000 bytes); the state is kept in the field native_context.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int out_rate, out_channels;
    enum AVSampleFormat out_format;
    int used;
    int64_t position_ms;
} Decoder;

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig);
}

static Decoder *get(JNIEnv *env, jobject self)
{
    return (Decoder *) (intptr_t) (*env)->GetLongField(env, self, field(env, self, "native_context", "J"));
}

/* (Re)builds the converter from the decoder's output to the requested format. */
static void setup_swr(Decoder *d)
{
    AVChannelLayout out_layout;
    swr_free(&d->swr);
    av_channel_layout_default(&out_layout, d->out_channels);
    swr_alloc_set_opts2(&d->swr, &out_layout, d->out_format, d->out_rate,
            &d->dec->ch_layout, d->dec->sample_fmt, d->dec->sample_rate, 0, NULL);
    swr_init(d->swr);
}

JNIEXPORT void JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1init(JNIEnv *env, jobject self)
{
    Decoder *d = calloc(1, sizeof(Decoder));
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    (*env)->SetLongField(env, self, field(env, self, "native_context", "J"), (jlong) (intptr_t) d);
}

JNIEXPORT void JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1open(JNIEnv *env, jobject self, jstring path)
{
    Decoder *d = get(env, self);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const AVCodec *codec = NULL;
    int ok = avformat_open_input(&d->fmt, p, NULL, NULL) == 0
            && avformat_find_stream_info(d->fmt, NULL) >= 0
            && (d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
            && (d->dec = avcodec_alloc_context3(codec)) != NULL
            && avcodec_parameters_to_context(d->dec, d->fmt->streams[d->stream]->codecpar) >= 0
            && avcodec_open2(d->dec, codec, NULL) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ok) {
        /* until native_resample says otherwise: the file's own rate and channels, 16-bit */
        d->out_rate = d->dec->sample_rate;
        d->out_channels = d->dec->ch_layout.nb_channels;
        d->out_format = AV_SAMPLE_FMT_S16;
        setup_swr(d);
    } else {
        jclass cls = (*env)->FindClass(env, "com/miderio/android/player/ffmpeg/AudioDecoder$AudioDecoderException");
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")));
    }
}

/* Decodes the next frame of the audio stream into audioBuffer; false at the end of the file. */
JNIEXPORT jboolean JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1processNextPacket(JNIEnv *env, jobject self)
{
    Decoder *d = get(env, self);
    int bytes_per_frame = av_get_bytes_per_sample(d->out_format) * d->out_channels;
    uint8_t *out;
    int got;
    AVRational tb = d->fmt->streams[d->stream]->time_base;

    while (avcodec_receive_frame(d->dec, d->frame) != 0) {
        if (av_read_frame(d->fmt, d->pkt) < 0) {
            /* end of file: drain the decoder once, then report the end */
            if (avcodec_send_packet(d->dec, NULL) != 0)
                return JNI_FALSE;
            continue;
        }
        if (d->pkt->stream_index == d->stream)
            avcodec_send_packet(d->dec, d->pkt);
        av_packet_unref(d->pkt);
    }
    out = malloc(192000);
    got = swr_convert(d->swr, &out, 192000 / bytes_per_frame,
            (const uint8_t **) d->frame->extended_data, d->frame->nb_samples);
    d->used = got > 0 ? got * bytes_per_frame : 0;
    (*env)->SetByteArrayRegion(env, (*env)->GetObjectField(env, self, field(env, self, "audioBuffer", "[B")),
            0, d->used, (const jbyte *) out);
    free(out);
    if (d->frame->best_effort_timestamp != AV_NOPTS_VALUE)
        d->position_ms = av_rescale_q(d->frame->best_effort_timestamp, tb, (AVRational) {1, 1000});
    av_frame_unref(d->frame);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1seekToMs(JNIEnv *env, jobject self, jlong ms)
{
    Decoder *d = get(env, self);
    int64_t ts = av_rescale_q(ms, (AVRational) {1, 1000}, d->fmt->streams[d->stream]->time_base);
    if (av_seek_frame(d->fmt, d->stream, ts, AVSEEK_FLAG_BACKWARD) < 0)
        return JNI_FALSE;
    avcodec_flush_buffers(d->dec);
    d->position_ms = ms;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1getCurrentPositionMs(JNIEnv *env, jobject self)
{
    return get(env, self)->position_ms;
}

JNIEXPORT jlong JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1getDurationMs(JNIEnv *env, jobject self)
{
    return get(env, self)->fmt->duration / (AV_TIME_BASE / 1000);
}

/* format is the sample size in bits, 16 or 32, as FileResync passes it */
JNIEXPORT void JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1resample(JNIEnv *env, jobject self,
        jint rate, jint channels, jint format)
{
    Decoder *d = get(env, self);
    d->out_rate = rate;
    d->out_channels = channels;
    d->out_format = format == 32 ? AV_SAMPLE_FMT_S32 : AV_SAMPLE_FMT_S16;
    setup_swr(d);
}

JNIEXPORT jint JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1getAudioBufferUsed(JNIEnv *env, jobject self)
{
    return get(env, self)->used;
}

JNIEXPORT void JNICALL
Java_com_miderio_android_player_ffmpeg_FFmpegAudioDecoder_native_1release(JNIEnv *env, jobject self)
{
    Decoder *d = get(env, self);
    if (d) {
        swr_free(&d->swr);
        avcodec_free_context(&d->dec);
        avformat_close_input(&d->fmt);
        av_packet_free(&d->pkt);
        av_frame_free(&d->frame);
        free(d);
        (*env)->SetLongField(env, self, field(env, self, "native_context", "J"), 0);
    }
}
