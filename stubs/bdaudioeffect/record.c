/*
 * Stand-in for the vendor's closed native karaoke engine bdaudioeffect: the record graph behind
 * SAMICoreKaraokeRecord's native_ methods. It plays the accompaniment or the original, mixes the
 * mic into the monitor, records the vocal and measures loudness, lag and level for real. No AEC,
 * pitch shift or scoring model runs: their settings are only kept.
 */
#include "bdaudioeffect.h"

typedef struct {
    player pl;
    track accompany, original;
    char *accompany_path, *original_path, *vocal_path, *aec_path, *time_align_path, *lyric_path, *midi_path;
    int bgm_mode, use_aec, bgm_pitch, score_mode, scoring, measuring;
    float vocal_db, bgm_db;
    FILE *vocal;
    float *mic;           /* pushed mic frames waiting for the next pull */
    long mic_n, pulled, pushed;
    double sum_square, peak;
    long measured;
    float last_score, score_sum;
    long scored;
} record;

#define REC(name) JNICALL Java_com_alroren_audiosdk_SAMICoreKaraokeRecord_native_1##name
#define G ((record *) (intptr_t) p)

static void finish_vocal(record *g) {
    if (g->vocal) wav_finish(g->vocal, g->pl.rate);
    g->vocal = NULL;
}

static void free_record(record *g) {
    finish_vocal(g);
    free(g->accompany.data);
    free(g->original.data);
    free(g->accompany_path);
    free(g->original_path);
    free(g->vocal_path);
    free(g->aec_path);
    free(g->time_align_path);
    free(g->lyric_path);
    free(g->midi_path);
    free(g->mic);
    free(g);
}

JNIEXPORT jlong REC(init)(JNIEnv *env, jobject self, jobject setting) {
    if (!check_valid(env, setting)) return 0;
    record *g = calloc(1, sizeof *g);
    g->accompany_path = field_str(env, setting, "accompany_path");
    g->original_path = field_str(env, setting, "original_path");
    g->pl.rate = field_int(env, setting, "sample_rate");
    g->use_aec = 1;
    if (wav_read(g->accompany_path, &g->pl.rate, &g->accompany) || wav_read(g->original_path, &g->pl.rate, &g->original)) {
        free_record(g);
        return 0;
    }
    return (jlong) (intptr_t) g;
}

JNIEXPORT jint REC(prepare)(JNIEnv *env, jobject self, jlong p) { return 0; }
JNIEXPORT jint REC(play)(JNIEnv *env, jobject self, jlong p) { G->pl.playing = 1; return 0; }
JNIEXPORT jint REC(pause)(JNIEnv *env, jobject self, jlong p) { G->pl.playing = 0; return 0; }

JNIEXPORT jint REC(seek)(JNIEnv *env, jobject self, jlong p, jfloat position_ms, jfloat count_down_ms) {
    long pos = ms_to_frames(&G->pl, position_ms - count_down_ms);
    G->pl.pos = pos > 0 ? pos : 0;
    return 0;
}

JNIEXPORT jint REC(stop)(JNIEnv *env, jobject self, jlong p) {
    G->pl.playing = 0;
    G->pl.pos = 0;
    finish_vocal(G);
    return 0;
}

JNIEXPORT jint REC(release)(JNIEnv *env, jobject self, jlong p) {
    free_record(G);
    return 0;
}

JNIEXPORT jfloat REC(getTotalDurationMs)(JNIEnv *env, jobject self, jlong p) { return frames_to_ms(&G->pl, G->accompany.n); }
JNIEXPORT jfloat REC(getCurrentPositionMs)(JNIEnv *env, jobject self, jlong p) { return frames_to_ms(&G->pl, G->pl.pos); }

JNIEXPORT jint REC(pushMicAudioData)(JNIEnv *env, jobject self, jlong p, jobjectArray in_data, jint num_channels,
                                     jint num_samples, jboolean interleaved) {
    record *g = G;
    if (num_channels <= 0 || num_samples < 0) return ERR_PARAM;
    long n = num_samples, count = interleaved ? n * num_channels : n;
    float *block = calloc(n + 1, sizeof(float)), *channel = malloc((count + 1) * sizeof(float));
    for (int c = 0; c < (interleaved ? 1 : num_channels); c++) {
        jfloatArray array = (*env)->GetObjectArrayElement(env, in_data, c);
        (*env)->GetFloatArrayRegion(env, array, 0, count, channel);
        (*env)->DeleteLocalRef(env, array);
        for (long i = 0; i < count; i++) block[interleaved ? i / num_channels : i] += channel[i] / num_channels;
    }
    free(channel);
    double block_square = 0;
    for (long i = 0; i < n; i++) {
        block_square += block[i] * block[i];
        if (g->measuring && fabsf(block[i]) > g->peak) g->peak = fabsf(block[i]);
    }
    if (g->measuring) {
        g->sum_square += block_square;
        g->measured += n;
    }
    if (g->scoring && n > 0) {
        float score = (10 * log10(block_square / n) + 60) * 100 / 60;
        g->last_score = score > 100 ? 100 : score > 0 ? score : 0;
        g->score_sum += g->last_score;
        g->scored++;
    }
    if (g->vocal) wav_append(g->vocal, block, n);
    g->mic = realloc(g->mic, (g->mic_n + n + 1) * sizeof(float));
    memcpy(g->mic + g->mic_n, block, n * sizeof(float));
    g->mic_n += n;
    g->pushed += n;
    free(block);
    return 0;
}

JNIEXPORT jint REC(pullAudioData)(JNIEnv *env, jobject self, jlong p, jobjectArray out_data, jint num_samples) {
    record *g = G;
    if (num_samples < 0) return ERR_PARAM;
    float *mix = calloc(num_samples + 1, sizeof(float));
    long used = num_samples < g->mic_n ? num_samples : g->mic_n;
    if (g->pl.playing) {
        const track *bgm = g->bgm_mode ? &g->original : &g->accompany;
        float bgm_gain = db_gain(g->bgm_db), vocal_gain = db_gain(g->vocal_db);
        for (long i = 0; i < num_samples; i++)
            mix[i] = sample(bgm, g->pl.pos + i) * bgm_gain + (i < used ? g->mic[i] * vocal_gain : 0);
        g->pl.pos += num_samples;
        g->pulled += num_samples;
    }
    g->mic_n -= used;
    memmove(g->mic, g->mic + used, g->mic_n * sizeof(float));
    write_channels(env, out_data, mix, num_samples);
    free(mix);
    return 0;
}

JNIEXPORT jint REC(setAECParam)(JNIEnv *env, jobject self, jlong p, jstring path) {
    return keep_path(env, path, &G->aec_path);
}

JNIEXPORT jint REC(setTimeAlignParam)(JNIEnv *env, jobject self, jlong p, jstring path) {
    return keep_path(env, path, &G->time_align_path);
}

JNIEXPORT jint REC(setOutVocalFileParam)(JNIEnv *env, jobject self, jlong p, jstring path) {
    char *name = jstr_dup(env, path);
    FILE *f = wav_create(name);
    if (!f) {
        free(name);
        return ERR_FILE;
    }
    finish_vocal(G);
    free(G->vocal_path);
    G->vocal_path = name;
    G->vocal = f;
    return 0;
}

JNIEXPORT jint REC(setSingScoreParam)(JNIEnv *env, jobject self, jlong p, jint score_mode, jstring lyric_path,
                                      jstring midi_path) {
    int err = keep_path(env, lyric_path, &G->lyric_path);
    if (!err) err = keep_path(env, midi_path, &G->midi_path);
    if (err) return err;
    G->score_mode = score_mode;
    G->scoring = 1;
    G->last_score = G->score_sum = G->scored = 0;
    return 0;
}

JNIEXPORT jint REC(openVocalLoudnessExtractor)(JNIEnv *env, jobject self, jlong p) {
    G->measuring = 1;
    G->sum_square = G->peak = G->measured = 0;
    return 0;
}

JNIEXPORT jint REC(getLoudnessOverallFeatures)(JNIEnv *env, jobject self, jlong p, jfloatArray global_lufs,
                                               jfloatArray global_peak) {
    if (!G->measuring) return ERR_STATE;
    float lufs = -0.691 + 10 * log10(G->sum_square / G->measured), peak = 20 * log10(G->peak);
    (*env)->SetFloatArrayRegion(env, global_lufs, 0, 1, &lufs);
    (*env)->SetFloatArrayRegion(env, global_peak, 0, 1, &peak);
    return 0;
}

JNIEXPORT jint REC(getTimeAlignResultMs)(JNIEnv *env, jobject self, jlong p, jfloatArray result) {
    float lag = frames_to_ms(&G->pl, G->pulled - G->pushed);
    (*env)->SetFloatArrayRegion(env, result, 0, 1, &lag);
    return 0;
}

static jint put_score(JNIEnv *env, record *g, jobject info, float score) {
    if (!g->scoring) return ERR_STATE;
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "score", "F"), score);
    return 0;
}

JNIEXPORT jint REC(getRealTimeScoreInfo)(JNIEnv *env, jobject self, jlong p, jobject info) {
    return put_score(env, G, info, G->last_score);
}

JNIEXPORT jint REC(getOverallScoreInfo)(JNIEnv *env, jobject self, jlong p, jobject info) {
    return put_score(env, G, info, G->scored ? G->score_sum / G->scored : 0);
}

JNIEXPORT jint REC(updateMonitorVocalVolume)(JNIEnv *env, jobject self, jlong p, jfloat value_db) {
    G->vocal_db = value_db;
    return 0;
}

JNIEXPORT jint REC(updateMonitorBGMVolume)(JNIEnv *env, jobject self, jlong p, jfloat value_db) {
    G->bgm_db = value_db;
    return 0;
}

JNIEXPORT jint REC(switchBGMMode)(JNIEnv *env, jobject self, jlong p, jint mode) {
    if (mode != 0 && mode != 1) return ERR_PARAM;
    G->bgm_mode = mode;
    return 0;
}

JNIEXPORT jint REC(setUseAEC)(JNIEnv *env, jobject self, jlong p, jboolean use_aec) {
    G->use_aec = use_aec;
    return 0;
}

JNIEXPORT jint REC(updateBGMPitch)(JNIEnv *env, jobject self, jlong p, jint value_semitone) {
    G->bgm_pitch = value_semitone;
    return 0;
}

#define S(path) ((path) ? (path) : "")

JNIEXPORT jint REC(writeRecordInfoToFile)(JNIEnv *env, jobject self, jlong p, jstring file_path) {
    record *g = G;
    char *name = jstr_dup(env, file_path);
    FILE *f = name ? fopen(name, "w") : NULL;
    free(name);
    if (!f) return ERR_FILE;
    fprintf(f, "accompany_path=%s\noriginal_path=%s\nvocal_path=%s\naec_path=%s\ntime_align_path=%s\n"
               "lyric_path=%s\nmidi_path=%s\n", S(g->accompany_path), S(g->original_path), S(g->vocal_path),
            S(g->aec_path), S(g->time_align_path), S(g->lyric_path), S(g->midi_path));
    fprintf(f, "sample_rate=%d\nduration_ms=%.3f\nposition_ms=%.3f\nbgm_mode=%d\nuse_aec=%d\nbgm_pitch=%d\n"
               "monitor_vocal_db=%.3f\nmonitor_bgm_db=%.3f\ntime_align_ms=%.3f\n", g->pl.rate,
            frames_to_ms(&g->pl, g->accompany.n), frames_to_ms(&g->pl, g->pl.pos), g->bgm_mode, g->use_aec,
            g->bgm_pitch, g->vocal_db, g->bgm_db, frames_to_ms(&g->pl, g->pulled - g->pushed));
    fclose(f);
    return 0;
}
