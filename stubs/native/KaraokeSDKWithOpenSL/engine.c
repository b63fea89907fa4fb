/*
 * Stand-in for libKaraokeSDKWithOpenSL.so, the playback engine behind
 * jp.calrania.sdk.player.CrMediaPlayer. The real library is an audio renderer with an OpenSL ES
 * output device, decoders, effects and a microphone; it can't be had, so this one keeps the
 * engine's logic without producing sound:
 * - one engine per process with the STOP/PLAY/PAUSE machine and the event queue that
 *   CrMediaPlayer's polling thread reads ({type, state, complete, error});
 * - a millisecond clock that follows seek and playback speed, and the end of the track taken
 *   from the file's own WAV header (16-bit PCM WAV is the only format it reads);
 * - every setting stored for its getter (effects, EQ and key change nothing);
 * - music meters, recordings, output captures and decodes made from the WAV's own samples.
 * There is no microphone, so the mic meters read 0 and a mic recording is silence.
 * No thread of its own: time is brought up to date whenever Java calls in (every 10 ms).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_jp_calrania_sdk_player_CrMediaPlayer_##name

enum { STOP, PLAY, PAUSE };                   /* CrMediaPlayer.PlaybackState ordinals */
enum { REC_OFF, REC_MIC, REC_MUSIC, REC_MIX }; /* CrMediaPlayer.RecTrackType ordinals */
enum { EV_STATE, EV_RECORDED, EV_PREPARED, EV_TRACKS };

#define CANCELED -2
#define ILLEGAL_MEDIA_TRACK 20000
#define RECORDER_WRITE_FAILED 30000
#define MIN_PLAY_MS 500 /* CrMusicPlayer takes a STOP sooner than this after start as unexpected */
#define FAIL_MS 600     /* an unplayable track is reported this long after its start */
#define CHUNK 4096      /* frames per read */
#define PATH 1024
#define MAX_IDS 16
#define QLEN 64

typedef struct {
    char path[PATH];
    int set, valid, channels, rate, block;
    long data_off, frames;
    double dur_ms;
} Track;

typedef struct {
    FILE *f;
    int type, channels, rate, err;
    long frames;
    double from_ms; /* song time written up to */
} Writer;

typedef struct {
    int id, alive, head, count;
    int items[QLEN][4];
} Queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Queue queues[MAX_IDS];
static int next_id;

static struct {
    int created, engine_on, state, mute, vocal_cancel, mic_on, reverb_type, key, indicator;
    int latency, scoring, sample_rate, block_size, mic_rate, mic_ch, decodes;
    float master, music_vol, mic_vol, mic_vol_rec, vocal_mix, mic_reverb, music_reverb, speed;
    float eq[10], eq_suppress, reverb[6];
    long long sync_offset;
    char temp_path[2][PATH];
    double pos, anchor, started; /* song ms at real ms `anchor`; real ms of the last start */
    Track music, karaoke, next;
    Writer rec, cap;
} E;

static double now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static const char *cstr(JNIEnv *env, jstring s, char *buf)
{
    const char *p;
    if (s == NULL) return NULL;
    p = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, PATH, "%s", p);
    (*env)->ReleaseStringUTFChars(env, s, p);
    return buf;
}

static uint32_t le(const unsigned char *p, int n)
{
    uint32_t v = 0;
    while (n--) v = (v << 8) | p[n];
    return v;
}

static void put_le(unsigned char *p, uint32_t v, int n)
{
    int i;
    for (i = 0; i < n; i++) p[i] = (unsigned char)(v >> (8 * i));
}

/* Reads the fmt and data chunks of a WAV file; only 16-bit PCM, mono or stereo, is playable. */
static void load_track(Track *t, const char *path)
{
    unsigned char h[12], c[8], fmt[16];
    long body, len = 0, end;
    int fmt_ok = 0;
    FILE *f;

    memset(t, 0, sizeof *t);
    if (path == NULL) return;
    t->set = 1;
    snprintf(t->path, PATH, "%s", path);
    if ((f = fopen(path, "rb")) == NULL) return;
    if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        while (fread(c, 1, 8, f) == 8) {
            uint32_t size = le(c + 4, 4);
            body = ftell(f);
            if (!memcmp(c, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                int format = le(fmt, 2);
                t->channels = le(fmt + 2, 2);
                t->rate = le(fmt + 4, 4);
                fmt_ok = (format == 1 || format == 0xFFFE) && le(fmt + 14, 2) == 16
                        && t->channels >= 1 && t->channels <= 2 && t->rate > 0;
            } else if (!memcmp(c, "data", 4)) {
                t->data_off = body;
                len = size;
                break;
            }
            if (fseek(f, body + size + (size & 1), SEEK_SET)) break;
        }
        /* a cut-off file plays what it holds */
        fseek(f, 0, SEEK_END);
        end = ftell(f);
        if (t->data_off > 0 && len > end - t->data_off) len = end - t->data_off;
    }
    fclose(f);
    t->valid = fmt_ok && t->data_off > 0;
    if (t->valid) {
        t->block = t->channels * 2;
        t->frames = len / t->block;
        t->dur_ms = t->frames * 1000.0 / t->rate;
    }
}

static int read_frames(const Track *t, long first, int n, short *out)
{
    int got = 0;
    FILE *f;
    if (first < 0 || first >= t->frames) return 0;
    if (n > t->frames - first) n = (int)(t->frames - first);
    if ((f = fopen(t->path, "rb")) == NULL) return 0;
    if (!fseek(f, t->data_off + first * t->block, SEEK_SET)) got = (int)fread(out, t->block, n, f);
    fclose(f);
    return got;
}

static float gain(void)
{
    return E.mute ? 0 : E.master * E.music_vol;
}

static int write_header(FILE *f, int channels, int rate, uint32_t bytes)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + bytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2);
    put_le(h + 22, channels, 2);
    put_le(h + 24, rate, 4);
    put_le(h + 28, rate * channels * 2, 4);
    put_le(h + 32, channels * 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, bytes, 4);
    return fwrite(h, 1, 44, f) != 44;
}

/* Opens a 16-bit WAV writer; the format is that of the music track, or the engine's rate. */
static int writer_open(Writer *w, const char *path, int type, const Track *fmt)
{
    memset(w, 0, sizeof *w);
    if (path == NULL || (w->f = fopen(path, "wb")) == NULL) return -1;
    w->type = type;
    w->channels = fmt->valid ? fmt->channels : 2;
    w->rate = fmt->valid ? fmt->rate : E.sample_rate;
    w->from_ms = E.pos;
    w->err = write_header(w->f, w->channels, w->rate, 0);
    return 0;
}

static void writer_put(Writer *w, const short *s, int frames)
{
    if (fwrite(s, 2 * w->channels, frames, w->f) != (size_t)frames) w->err = 1;
    w->frames += frames;
}

/* Writes the final sizes into the header; returns nonzero if any write failed. */
static int writer_close(Writer *w)
{
    if (w->f == NULL) return 0;
    if (fseek(w->f, 0, SEEK_SET)
            || write_header(w->f, w->channels, w->rate, (uint32_t)(w->frames * 2 * w->channels)))
        w->err = 1;
    if (fclose(w->f)) w->err = 1;
    w->f = NULL;
    return w->err;
}

/* Writes what was played from the writer's last song time up to to_ms: the music at the output
 * volume, or silence for the (absent) microphone. */
static void feed(Writer *w, double to_ms)
{
    short buf[CHUNK * 2];
    long f, end;
    int n, got, i, same;
    float g = gain();

    if (w->f == NULL) return;
    f = (long)(w->from_ms * w->rate / 1000);
    end = (long)(to_ms * w->rate / 1000);
    same = w->type != REC_MIC && E.music.valid
            && E.music.channels == w->channels && E.music.rate == w->rate;
    w->from_ms = to_ms;
    for (; f < end; f += n) {
        n = end - f > CHUNK ? CHUNK : (int)(end - f);
        got = same ? read_frames(&E.music, f, n, buf) : 0;
        for (i = 0; i < got * w->channels; i++) buf[i] = (short)(buf[i] * g);
        memset(buf + got * w->channels, 0, (size_t)(n - got) * w->channels * 2);
        writer_put(w, buf, n);
    }
}

static void writers_from(double ms)
{
    E.rec.from_ms = E.cap.from_ms = ms;
}

/* Queues an event for every live CrMediaPlayer id; a full queue drops its oldest item. */
static void push(int type, int state, int complete, int error)
{
    int i, *it;
    for (i = 0; i < MAX_IDS; i++) {
        Queue *q = &queues[i];
        if (!q->alive) continue;
        if (q->count == QLEN) {
            q->head = (q->head + 1) % QLEN;
            q->count--;
        }
        it = q->items[(q->head + q->count++) % QLEN];
        it[0] = type;
        it[1] = state;
        it[2] = complete;
        it[3] = error;
    }
}

static Queue *live_queue(int id)
{
    Queue *q = &queues[(unsigned)id % MAX_IDS];
    return (q->alive && q->id == id) ? q : NULL;
}

static int track_count(void)
{
    return E.music.set + E.karaoke.set + E.next.set;
}

static void stop_with(int complete, int error)
{
    E.state = STOP;
    E.pos = 0;
    writers_from(0);
    push(EV_STATE, STOP, complete, error);
    if (E.rec.f) push(EV_RECORDED, 0, 0, writer_close(&E.rec) ? RECORDER_WRITE_FAILED : 0);
}

/* Brings the clock up to now: the song advances at the playback speed, what was played goes to
 * the recording and the capture, and the end of the track stops (or moves to the next track). */
static void update(void)
{
    double now = now_ms(), len;
    if (E.state != PLAY) return;
    if (!E.music.valid) {
        if (now - E.started >= FAIL_MS) stop_with(0, ILLEGAL_MEDIA_TRACK);
        return;
    }
    E.pos += (now - E.anchor) * E.speed;
    E.anchor = now;
    len = E.music.dur_ms;
    if (E.pos < len) {
        feed(&E.rec, E.pos);
        feed(&E.cap, E.pos);
        return;
    }
    feed(&E.rec, len);
    feed(&E.cap, len);
    if (E.next.valid) {
        E.pos -= len;
        E.music = E.next;
        memset(&E.next, 0, sizeof E.next);
        writers_from(0);
        push(EV_TRACKS, track_count(), 0, 0);
        return;
    }
    E.pos = len;
    if (now - E.started >= MIN_PLAY_MS) stop_with(1, 0);
}

static void reset_settings(void)
{
    update();
    E.master = E.music_vol = E.mic_vol = E.mic_vol_rec = E.speed = 1.0f;
    E.vocal_mix = E.mic_reverb = E.music_reverb = E.eq_suppress = 0;
    E.key = E.reverb_type = E.mute = E.vocal_cancel = E.mic_on = 0;
    E.latency = 0;
    E.sync_offset = 0;
    memset(E.eq, 0, sizeof E.eq);
    memset(E.reverb, 0, sizeof E.reverb);
}

/* Peak of one channel over the 50 ms that just played, at the output volume. */
static float music_level(int ch)
{
    short buf[CHUNK * 2];
    long end;
    int n, got, i, peak = 0;
    float v;

    update();
    if (E.state != PLAY || !E.music.valid) return 0;
    n = E.music.rate / 20 > CHUNK ? CHUNK : E.music.rate / 20;
    end = (long)(E.pos * E.music.rate / 1000);
    got = read_frames(&E.music, end > n ? end - n : 0, n, buf);
    if (ch >= E.music.channels) ch = 0;
    for (i = 0; i < got; i++) {
        int s = abs(buf[i * E.music.channels + ch]);
        if (s > peak) peak = s;
    }
    v = peak / 32768.0f * gain();
    return v > 1 ? 1 : v;
}

#define LOCKED(type, expr) { type r; pthread_mutex_lock(&lock); r = (expr); pthread_mutex_unlock(&lock); return r; }
#define LOCKED_DO(stmts) { pthread_mutex_lock(&lock); stmts; pthread_mutex_unlock(&lock); }
#define GET(jtype, name, expr) JNIEXPORT jtype FN(name)(JNIEnv *env, jclass c) LOCKED(jtype, expr)
#define SET(jtype, name, field) JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jtype v) LOCKED_DO(E.field = v)

JNIEXPORT jint FN(createSDK)(JNIEnv *env, jclass c, jint version, jstring model, jint rate, jint block, jint keyhash)
{
    pthread_mutex_lock(&lock);
    if (!E.created) {
        memset(&E, 0, sizeof E);
        E.created = E.engine_on = 1;
        E.sample_rate = rate > 0 ? rate : 44100;
        E.block_size = block;
        reset_settings();
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void FN(destroySDK)(JNIEnv *env, jclass c)
{
    int i;
    pthread_mutex_lock(&lock);
    writer_close(&E.rec);
    writer_close(&E.cap);
    E.state = STOP;
    E.created = 0;
    for (i = 0; i < MAX_IDS; i++) queues[i].alive = 0;
    pthread_mutex_unlock(&lock);
}

SET(jboolean, setEngineStateJNI, engine_on)
GET(jboolean, getEngineStateJNI, (jboolean)E.engine_on)

static jboolean set_track(JNIEnv *env, Track *t, jstring path)
{
    char buf[PATH];
    jboolean ok;
    pthread_mutex_lock(&lock);
    update();
    load_track(t, cstr(env, path, buf));
    if (t == &E.music) {
        E.pos = 0;
        E.anchor = now_ms();
        writers_from(0);
    }
    ok = t->valid || !t->set;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(setMusicURIJNI)(JNIEnv *env, jclass c, jstring p) { return set_track(env, &E.music, p); }
JNIEXPORT jboolean FN(setKaraokeURIJNI)(JNIEnv *env, jclass c, jstring p) { return set_track(env, &E.karaoke, p); }
JNIEXPORT jboolean FN(setNextMusicURIJNI)(JNIEnv *env, jclass c, jstring p) { return set_track(env, &E.next, p); }

JNIEXPORT void FN(playAllJNI)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    update();
    if (E.state != PLAY) {
        E.state = PLAY;
        E.anchor = E.started = now_ms();
        writers_from(E.pos);
        push(EV_STATE, PLAY, 0, 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(pauseAllJNI)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    update();
    if (E.state == PLAY) {
        E.state = PAUSE;
        push(EV_STATE, PAUSE, 0, 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(stopAllJNI)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    update();
    if (E.state != STOP) stop_with(0, 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(seekAllJNI)(JNIEnv *env, jclass c, jlong ms)
{
    jboolean ok;
    pthread_mutex_lock(&lock);
    update();
    E.pos = ms < 0 ? 0 : (double)ms;
    if (E.music.valid && E.pos > E.music.dur_ms) E.pos = E.music.dur_ms;
    E.anchor = now_ms();
    writers_from(E.pos);
    ok = (jboolean)E.music.valid;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(resetAllJNI)(JNIEnv *env, jclass c) LOCKED(jboolean, (reset_settings(), JNI_TRUE))

JNIEXPORT void FN(setEqualizerJNI)(JNIEnv *env, jclass c, jfloatArray a)
{
    jsize n = (*env)->GetArrayLength(env, a);
    LOCKED_DO((*env)->GetFloatArrayRegion(env, a, 0, n < 10 ? n : 10, E.eq))
}

SET(jfloat, setEqVolSuppressJNI, eq_suppress)
JNIEXPORT jboolean FN(setMicSampleRateJNI)(JNIEnv *env, jclass c, jint v) LOCKED(jboolean, v > 0 ? (E.mic_rate = v, 1) : 0)
JNIEXPORT jboolean FN(setMicChJNI)(JNIEnv *env, jclass c, jint v) LOCKED(jboolean, v == 1 || v == 2 ? (E.mic_ch = v, 1) : 0)
JNIEXPORT jboolean FN(setOutBufferBlockSizeJNI)(JNIEnv *env, jclass c, jint v) LOCKED(jboolean, v > 0 ? (E.block_size = v, 1) : 0)
JNIEXPORT jboolean FN(setSampleRateJNI)(JNIEnv *env, jclass c, jint v) LOCKED(jboolean, v > 0 ? (E.sample_rate = v, 1) : 0)
JNIEXPORT jboolean FN(setMicStateJNI)(JNIEnv *env, jclass c, jboolean v) LOCKED(jboolean, E.mic_on = v)
GET(jboolean, getMicStateJNI, (jboolean)E.mic_on)

SET(jfloat, setMasterVolumeJNI, master)
SET(jfloat, setMicVolumeJNI, mic_vol)
SET(jfloat, setMusicVolumeJNI, music_vol)
SET(jboolean, setMuteJNI, mute)
SET(jboolean, setVocalCancelingJNI, vocal_cancel)
SET(jfloat, setVocalMixLevelJNI, vocal_mix)

JNIEXPORT void FN(setReverbJNI)(JNIEnv *env, jclass c, jfloat size, jfloat time, jfloat damp, jfloat er, jfloat rev, jfloat level)
    LOCKED_DO(E.reverb[0] = size; E.reverb[1] = time; E.reverb[2] = damp; E.reverb[3] = er; E.reverb[4] = rev; E.reverb[5] = level)

JNIEXPORT void FN(setReverbTypeJNI)(JNIEnv *env, jclass c, jint v) LOCKED_DO(if (v >= 0 && v <= 3) E.reverb_type = v)
SET(jfloat, setMicReverbLevelJNI, mic_reverb)
SET(jfloat, setMusicReverbLevelJNI, music_reverb)
GET(jfloat, getMasterVolumeJNI, E.master)
GET(jfloat, getMicVolumeJNI, E.mic_vol)
GET(jfloat, getMusicVolumeJNI, E.music_vol)
GET(jint, getSampleRateJNI, E.sample_rate)
GET(jfloat, getVocalMixLevelJNI, E.vocal_mix)
GET(jboolean, getVocalCancelingJNI, (jboolean)E.vocal_cancel)
GET(jint, getReverbTypeJNI, E.reverb_type)
GET(jfloat, getMicReverbLevelJNI, E.mic_reverb)
GET(jfloat, getMusicReverbLevelJNI, E.music_reverb)
SET(jint, setKeyOffsetJNI, key)
GET(jint, getKeyOffsetJNI, E.key)

/* The clock is brought up to now at the old speed before the new one applies. */
JNIEXPORT void FN(setPlaybackSpeedJNI)(JNIEnv *env, jclass c, jfloat v) LOCKED_DO(update(); E.speed = v)
GET(jfloat, getPlaybackSpeedJNI, E.speed)
SET(jboolean, setIndicatorJNI, indicator)
GET(jlong, getCurrentTimeJNI, (update(), (jlong)E.pos))
SET(jint, setLatencyOffsetJNI, latency)
GET(jint, getLatencyOffsetJNI, E.latency)
GET(jboolean, isPlayingJNI, (update(), E.state == PLAY))

/* Arms a recording into the cache file: it takes what plays from now on and is finished, with a
 * recording event, when playback stops. OFF cancels one under way. */
JNIEXPORT void FN(standbyRecordingJNI)(JNIEnv *env, jclass c, jint type, jstring path)
{
    char buf[PATH];
    pthread_mutex_lock(&lock);
    update();
    if (E.rec.f && type == REC_OFF) push(EV_RECORDED, 0, 0, writer_close(&E.rec) ? RECORDER_WRITE_FAILED : CANCELED);
    writer_close(&E.rec);
    if (type != REC_OFF && writer_open(&E.rec, cstr(env, path, buf), type, &E.music))
        push(EV_RECORDED, 0, 0, RECORDER_WRITE_FAILED);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(setTempFilePathJNI)(JNIEnv *env, jclass c, jstring mic, jstring root)
    LOCKED_DO(cstr(env, mic, E.temp_path[0]); cstr(env, root, E.temp_path[1]))

GET(jboolean, getRecordingStateJNI, (update(), E.rec.f != NULL))
GET(jfloat, getMicVolumeWhileRecordingJNI, E.mic_vol_rec)
SET(jfloat, setMicVolumeWhileRecordingJNI, mic_vol_rec)
GET(jfloat, getMicIndicatorLevelJNI, 0)
GET(jfloat, getMicHoldIndicatorLevelJNI, 0)
GET(jint, getMicHoldIndicatorTimeJNI, 0)
GET(jfloat, getMusicIndicatorLevelLJNI, music_level(0))
GET(jfloat, getMusicIndicatorLevelRJNI, music_level(1))
SET(jboolean, standbyScoringJNI, scoring)
GET(jboolean, getScoringStateJNI, (jboolean)E.scoring)
GET(jfloat, getScoreJNI, 0)
GET(jfloat, getUnscorableIntervalJNI, 0)

/* The track is read when it is set, so preparing only reports whether it can be played. */
JNIEXPORT void FN(prepareToPlayJNI)(JNIEnv *env, jclass c)
    LOCKED_DO(push(EV_PREPARED, 0, 0, E.music.valid ? 0 : ILLEGAL_MEDIA_TRACK))
JNIEXPORT void FN(cancelPrepareToPlayJNI)(JNIEnv *env, jclass c) {}

JNIEXPORT jint FN(assignCBItemIdJNI)(JNIEnv *env, jclass c)
{
    Queue *q;
    pthread_mutex_lock(&lock);
    q = &queues[next_id % MAX_IDS];
    memset(q, 0, sizeof *q);
    q->id = next_id++;
    q->alive = 1;
    pthread_mutex_unlock(&lock);
    return q->id;
}

/* Negative once the engine is destroyed, which ends the Java polling thread. */
JNIEXPORT jint FN(getCBItemCountJNI)(JNIEnv *env, jclass c, jint id)
{
    Queue *q;
    int n = -1;
    pthread_mutex_lock(&lock);
    if ((q = live_queue(id)) != NULL) {
        update();
        n = q->count;
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jboolean FN(getCBItemJNI)(JNIEnv *env, jclass c, jint id, jintArray a)
{
    Queue *q;
    jboolean got = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if ((q = live_queue(id)) != NULL) {
        update();
        if (q->count > 0) {
            (*env)->SetIntArrayRegion(env, a, 0, 4, q->items[q->head]);
            q->head = (q->head + 1) % QLEN;
            q->count--;
            got = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    return got;
}

GET(jint, getStateJNI, (update(), E.state))
GET(jint, getTrackCountJNI, track_count())
GET(jint, getDecodeCountJNI, E.decodes)

/* Without a microphone no pitch is ever valid: all fields 0, no music scales. */
JNIEXPORT jboolean FN(fillScoringDisplayInfoJNI)(JNIEnv *env, jclass c, jshortArray a)
{
    jshort zero[5] = { 0 };
    jboolean on;
    pthread_mutex_lock(&lock);
    on = (jboolean)E.scoring;
    pthread_mutex_unlock(&lock);
    if (on) (*env)->SetShortArrayRegion(env, a, 0, 5, zero);
    return on;
}

SET(jlong, setSyncOffsetJNI, sync_offset)

/* Writes the whole track as a plain 16-bit PCM WAV (the track index is ignored: a WAV holds one). */
JNIEXPORT jboolean FN(decodeTrackToPcmJNI)(JNIEnv *env, jclass c, jstring src, jstring dest, jint index)
{
    char sbuf[PATH], dbuf[PATH];
    short buf[CHUNK * 2];
    Track t;
    Writer w;
    long f;
    int got = 1, ok = 0;

    pthread_mutex_lock(&lock);
    load_track(&t, cstr(env, src, sbuf));
    if (t.valid && !writer_open(&w, cstr(env, dest, dbuf), REC_MUSIC, &t)) {
        for (f = 0; f < t.frames && got > 0; f += got) {
            got = read_frames(&t, f, CHUNK, buf);
            writer_put(&w, buf, got);
        }
        ok = !writer_close(&w) && f >= t.frames;
        E.decodes += ok;
    }
    pthread_mutex_unlock(&lock);
    return (jboolean)ok;
}

/* Captures the output (srcType as in recording: 1 mic, 2 music, 3 mix) into a WAV until stopped. */
JNIEXPORT void FN(startWriteToFileJNI)(JNIEnv *env, jclass c, jstring fn, jint type, jint simple)
{
    char buf[PATH];
    pthread_mutex_lock(&lock);
    update();
    writer_close(&E.cap);
    writer_open(&E.cap, cstr(env, fn, buf), type, &E.music);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(stopWriteToFileJNI)(JNIEnv *env, jclass c) LOCKED_DO(update(); writer_close(&E.cap))

/* Pitch-detection test over a raw mic file: there is no pitch detector here. */
JNIEXPORT void FN(debugTestPDJNI)(JNIEnv *env, jclass c, jstring raw, jstring dest) {}
