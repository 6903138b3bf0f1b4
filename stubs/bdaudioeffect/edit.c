/*
 * Stand-in for the vendor's closed native karaoke engine bdaudioeffect: the edit graph behind
 * SAMICoreKaraokeEdit's native_ methods. It previews and exports the recorded vocal, offset by
 * the record's time alignment, mixed with the BGM. A -50 dBFS gate stands in for the denoise
 * model; no effect runs, its preset is only kept.
 */
#include "bdaudioeffect.h"

typedef struct {
    player pl;
    track vocal, bgm;
    float vocal_db, bgm_db, vocal_norm_db, bgm_norm_db, offset_ms;
    int block, use_denoise, use_effect;
    char *denoise_model_path, *effect_path;
} edit;

#define EDIT(name) JNICALL Java_com_alroren_audiosdk_SAMICoreKaraokeEdit_native_1##name
#define G ((edit *) (intptr_t) p)

static void free_edit(edit *g) {
    free(g->vocal.data);
    free(g->bgm.data);
    free(g->denoise_model_path);
    free(g->effect_path);
    free(g);
}

/* The mix of n frames from frame `from` on: vocal(t - offset) x vocal gain + BGM(t) x BGM gain. */
static void mix(const edit *g, float *out, long from, long n) {
    float vocal_gain = db_gain(g->vocal_db + g->vocal_norm_db), bgm_gain = db_gain(g->bgm_db + g->bgm_norm_db);
    long offset = ms_to_frames(&g->pl, g->offset_ms);
    for (long i = 0; i < n; i++) {
        float vocal = sample(&g->vocal, from + i - offset);
        if (g->use_denoise && fabsf(vocal) < 0.0031623f) vocal = 0;
        out[i] = vocal * vocal_gain + sample(&g->bgm, from + i) * bgm_gain;
    }
}

JNIEXPORT jlong EDIT(init)(JNIEnv *env, jobject self, jobject setting) {
    if (!check_valid(env, setting)) return 0;
    edit *g = calloc(1, sizeof *g);
    char *vocal = field_str(env, setting, "vocal_path"), *bgm = field_str(env, setting, "bgm_path");
    char *result = field_str(env, setting, "record_result_path"), line[4096];
    g->pl.rate = field_int(env, setting, "sample_rate");
    g->block = field_int(env, setting, "max_block_samples");
    if (g->block <= 0) g->block = 1024;
    FILE *f = fopen(result, "r");
    int failed = !f || wav_read(bgm, &g->pl.rate, &g->bgm) || wav_read(vocal, &g->pl.rate, &g->vocal);
    float time_align_ms = 0;
    while (f && fgets(line, sizeof line, f)) sscanf(line, "time_align_ms=%f", &time_align_ms);
    g->offset_ms = -time_align_ms;
    if (f) fclose(f);
    free(vocal);
    free(bgm);
    free(result);
    if (failed) {
        free_edit(g);
        return 0;
    }
    return (jlong) (intptr_t) g;
}

JNIEXPORT jint EDIT(prepare)(JNIEnv *env, jobject self, jlong p) { return 0; }
JNIEXPORT jint EDIT(play)(JNIEnv *env, jobject self, jlong p) { G->pl.playing = 1; return 0; }
JNIEXPORT jint EDIT(pause)(JNIEnv *env, jobject self, jlong p) { G->pl.playing = 0; return 0; }

JNIEXPORT jint EDIT(seek)(JNIEnv *env, jobject self, jlong p, jfloat position_ms) {
    long pos = ms_to_frames(&G->pl, position_ms);
    G->pl.pos = pos > 0 ? pos : 0;
    return 0;
}

JNIEXPORT jint EDIT(stop)(JNIEnv *env, jobject self, jlong p) {
    G->pl.playing = 0;
    G->pl.pos = 0;
    return 0;
}

JNIEXPORT jint EDIT(release)(JNIEnv *env, jobject self, jlong p) {
    free_edit(G);
    return 0;
}

JNIEXPORT jfloat EDIT(getTotalDurationMs)(JNIEnv *env, jobject self, jlong p) { return frames_to_ms(&G->pl, G->bgm.n); }
JNIEXPORT jfloat EDIT(getCurrentPositionMs)(JNIEnv *env, jobject self, jlong p) { return frames_to_ms(&G->pl, G->pl.pos); }

JNIEXPORT jint EDIT(pullAudioData)(JNIEnv *env, jobject self, jlong p, jobjectArray out_data, jint num_samples) {
    if (num_samples < 0) return ERR_PARAM;
    float *out = calloc(num_samples + 1, sizeof(float));
    if (G->pl.playing) {
        mix(G, out, G->pl.pos, num_samples);
        G->pl.pos += num_samples;
    }
    write_channels(env, out_data, out, num_samples);
    free(out);
    return 0;
}

JNIEXPORT jint EDIT(exportAudioDataToAudioFile)(JNIEnv *env, jobject self, jlong p, jstring result_file_path,
                                                jfloat start_time_ms, jfloat end_time_ms, jobject progress_callback) {
    edit *g = G;
    char *name = jstr_dup(env, result_file_path);
    FILE *f = wav_create(name);
    free(name);
    if (!f) return ERR_FILE;
    long start = ms_to_frames(&g->pl, start_time_ms), end = ms_to_frames(&g->pl, end_time_ms);
    if (end <= start || end > g->bgm.n) end = g->bgm.n;
    long total = end > start ? end - start : 0, done = 0;
    jmethodID progress = progress_callback ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress_callback),
                                                                 "progressCallback", "(F)V") : NULL;
    float *out = malloc(g->block * sizeof(float));
    do {
        long n = total - done < g->block ? total - done : g->block;
        mix(g, out, start + done, n);
        wav_append(f, out, n);
        done += n;
        if (progress) (*env)->CallVoidMethod(env, progress_callback, progress, total ? (float) done / total : 1.f);
    } while (done < total);
    free(out);
    wav_finish(f, g->pl.rate);
    return 0;
}

JNIEXPORT jint EDIT(setDenoiseModelPath)(JNIEnv *env, jobject self, jlong p, jstring path) {
    return keep_path(env, path, &G->denoise_model_path);
}

JNIEXPORT jint EDIT(setUseDenoise)(JNIEnv *env, jobject self, jlong p, jboolean use_denoise) {
    G->use_denoise = use_denoise;
    return 0;
}

/* That track's further gain: target - source dB, at most -peak dB. */
static float loudnorm_db(JNIEnv *env, jobject property) {
    float gain = field_float(env, property, "target_lufs") - field_float(env, property, "source_lufs");
    float most = -field_float(env, property, "source_peak");
    return gain < most ? gain : most;
}

JNIEXPORT jint EDIT(setBGMLoudnormInfo)(JNIEnv *env, jobject self, jlong p, jobject bgm_loudnorm) {
    G->bgm_norm_db = loudnorm_db(env, bgm_loudnorm);
    return 0;
}

JNIEXPORT jint EDIT(setVocalLoudnormInfo)(JNIEnv *env, jobject self, jlong p, jobject vocal_loudnorm) {
    G->vocal_norm_db = loudnorm_db(env, vocal_loudnorm);
    return 0;
}

JNIEXPORT jint EDIT(updateEffectFilePath)(JNIEnv *env, jobject self, jlong p, jstring preset_path) {
    return keep_path(env, preset_path, &G->effect_path);
}

JNIEXPORT jint EDIT(setUseEffect)(JNIEnv *env, jobject self, jlong p, jboolean use_effect) {
    G->use_effect = use_effect;
    return 0;
}

JNIEXPORT jint EDIT(updateVocalVolume)(JNIEnv *env, jobject self, jlong p, jfloat value_db) {
    G->vocal_db = value_db;
    return 0;
}

JNIEXPORT jint EDIT(updateBGMVolume)(JNIEnv *env, jobject self, jlong p, jfloat value_db) {
    G->bgm_db = value_db;
    return 0;
}

JNIEXPORT jint EDIT(setVocalOffsetMs)(JNIEnv *env, jobject self, jlong p, jfloat vocal_offset_ms) {
    G->offset_ms = vocal_offset_ms;
    return 0;
}
