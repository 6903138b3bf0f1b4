/*
 * Stand-in for the vendor's closed native karaoke engine bdaudioeffect: the WAV, mixing and JNI
 * helpers that its record and edit graphs share (see bdaudioeffect.h).
 */
#include "bdaudioeffect.h"

static uint32_t get(const unsigned char *b, int bytes) {
    uint32_t v = 0;
    while (bytes--) v = v << 8 | b[bytes];
    return v;
}

static void put(FILE *f, uint32_t v, int bytes) {
    for (; bytes--; v >>= 8) fputc(v & 255, f);
}

int wav_read(const char *path, int *rate, track *t) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return ERR_FILE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    unsigned char *b = malloc(size > 0 ? size : 1);
    size = fread(b, 1, size > 0 ? size : 0, f);
    fclose(f);
    int err = ERR_FILE, format = 0, channels = 0, file_rate = 0, bits = 0;
    long len;
    for (long at = 12; size >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4) && at + 8 <= size;
         at += 8 + ((len + 1) & ~1L)) {
        len = get(b + at + 4, 4);
        if (!memcmp(b + at, "fmt ", 4) && len >= 16 && at + 24 <= size) {
            format = get(b + at + 8, 2);
            channels = get(b + at + 10, 2);
            file_rate = get(b + at + 12, 4);
            bits = get(b + at + 22, 2);
        } else if (!memcmp(b + at, "data", 4) && format == 1 && bits == 16 && channels > 0 && file_rate > 0) {
            long frames = (len < size - at - 8 ? len : size - at - 8) / (2 * channels);
            if (*rate <= 0) *rate = file_rate;
            t->n = (long) ((double) frames * *rate / file_rate);
            t->data = malloc((t->n > 0 ? t->n : 1) * sizeof(float));
            for (long i = 0; i < t->n; i++) {
                const unsigned char *frame = b + at + 8 + (long) ((double) i * file_rate / *rate) * 2 * channels;
                float sum = 0;
                for (int c = 0; c < channels; c++) sum += (int16_t) get(frame + 2 * c, 2) / 32768.f;
                t->data[i] = sum / channels;
            }
            err = 0;
            break;
        }
    }
    free(b);
    return err;
}

FILE *wav_create(const char *path) {
    FILE *f = path ? fopen(path, "wb") : NULL;
    if (f) fseek(f, 44, SEEK_SET);
    return f;
}

void wav_append(FILE *f, const float *x, long n) {
    for (long i = 0; i < n; i++) {
        float v = x[i] > 1 ? 1 : x[i] < -1 ? -1 : x[i];
        put(f, (uint16_t) (int16_t) lrintf(v * 32767), 2);
    }
}

void wav_finish(FILE *f, int rate) {
    uint32_t data = ftell(f) - 44;
    rewind(f);
    fwrite("RIFF", 1, 4, f);
    put(f, 36 + data, 4);
    fwrite("WAVEfmt ", 1, 8, f);
    put(f, 16, 4);
    put(f, 1, 2);
    put(f, 1, 2);
    put(f, rate, 4);
    put(f, rate * 2, 4);
    put(f, 2, 2);
    put(f, 16, 2);
    fwrite("data", 1, 4, f);
    put(f, data, 4);
    fclose(f);
}

float sample(const track *t, long i) {
    return i >= 0 && i < t->n ? t->data[i] : 0;
}

float db_gain(float db) {
    return powf(10, db / 20);
}

long ms_to_frames(const player *pl, float ms) {
    return lroundf(ms * pl->rate / 1000);
}

float frames_to_ms(const player *pl, long frames) {
    return frames * 1000.f / pl->rate;
}

char *jstr_dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *signature) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, signature);
}

char *field_str(JNIEnv *env, jobject o, const char *name) {
    return jstr_dup(env, (*env)->GetObjectField(env, o, field(env, o, name, "Ljava/lang/String;")));
}

jint field_int(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, field(env, o, name, "I"));
}

jfloat field_float(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetFloatField(env, o, field(env, o, name, "F"));
}

int check_valid(JNIEnv *env, jobject setting) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, setting), "checkValid", "()Z");
    return (*env)->CallBooleanMethod(env, setting, method);
}

int keep_path(JNIEnv *env, jstring path, char **kept) {
    char *copy = jstr_dup(env, path);
    FILE *f = copy ? fopen(copy, "rb") : NULL;
    if (copy && !f) {
        free(copy);
        return ERR_FILE;
    }
    if (f) fclose(f);
    free(*kept);
    *kept = copy;
    return 0;
}

void write_channels(JNIEnv *env, jobjectArray out, const float *mono, jint n) {
    for (jsize c = 0; c < (*env)->GetArrayLength(env, out); c++) {
        jfloatArray channel = (*env)->GetObjectArrayElement(env, out, c);
        (*env)->SetFloatArrayRegion(env, channel, 0, n, mono);
        (*env)->DeleteLocalRef(env, channel);
    }
}
