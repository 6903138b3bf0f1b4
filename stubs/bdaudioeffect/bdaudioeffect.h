/*
 * Stand-in for the vendor's closed native karaoke engine bdaudioeffect: what its record graph
 * (record.c) and edit graph (edit.c) share. It reads and writes 16-bit PCM WAV files and mixes
 * for real; the engine's models (AEC, pitch shift, scoring, denoise, effects) are not rebuilt.
 */
#ifndef BDAUDIOEFFECT_H
#define BDAUDIOEFFECT_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The stand-in's own error codes. */
enum { ERR_PARAM = 1, ERR_FILE = 2, ERR_STATE = 3 };

/* A track's samples, averaged to mono, at the graph's rate. */
typedef struct { float *data; long n; } track;

/* The transport that both graphs hold first: position in frames, and whether the clock runs. */
typedef struct { int rate; long pos; int playing; } player;

/* Reads a WAV into t at *rate, which takes the file's rate when it is 0 or less; 0 on success. */
int wav_read(const char *path, int *rate, track *t);
FILE *wav_create(const char *path);
void wav_append(FILE *f, const float *x, long n);
/* Writes the mono header at rate and closes the file. */
void wav_finish(FILE *f, int rate);

/* Silence outside the track. */
float sample(const track *t, long i);
float db_gain(float db);
long ms_to_frames(const player *pl, float ms);
float frames_to_ms(const player *pl, long frames);

char *jstr_dup(JNIEnv *env, jstring s);
char *field_str(JNIEnv *env, jobject o, const char *name);
jint field_int(JNIEnv *env, jobject o, const char *name);
jfloat field_float(JNIEnv *env, jobject o, const char *name);
/* The setting's own checkValid(). */
int check_valid(JNIEnv *env, jobject setting);
/* Keeps a copy of the path in *kept: null keeps none, else the file must be readable. */
int keep_path(JNIEnv *env, jstring path, char **kept);
/* Copies the mono block into each channel of out. */
void write_channels(JNIEnv *env, jobjectArray out, const float *mono, jint n);

#endif
