/*
 * Stand-in for libffmpeg.so, the FFmpeg build shipped with the recognition SDK, which
 * FFmpegAudioDecoder loads before its plugin. Debian's libavformat, libavcodec, libswresample and
 * libavutil are that build here: this library only links them (see LIBS), and the decoding glue
 * is in libaudiodecoderplugin.so.
 */
#include <libavformat/avformat.h>

/* The FFmpeg version this library stands for. */
unsigned ffmpeg_version(void)
{
    return avformat_version();
}
