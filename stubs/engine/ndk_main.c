/*
 * Stand-in for libndk_main, the native game engine that MainActivity drives over JNI.
 * The engine itself is not rebuilt: each call prints one line with its arguments, so a run
 * shows what reached the engine, and is kept so that a test can read the calls back through
 * jp.belnevan.box.Engine.calls() and clear them with Engine.clear().
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *calls = NULL;
static size_t used = 0, size = 0;

static void record(const char *format, ...) {
  char line[256];
  va_list args;
  va_start(args, format);
  int n = vsnprintf(line, sizeof line, format, args);
  va_end(args);
  if (n < 0) return;
  if (n >= (int) sizeof line) n = sizeof line - 1;
  printf("%s\n", line);
  fflush(stdout);
  if (used + n + 2 > size) {
    size = (used + n + 2) * 2;
    calls = realloc(calls, size);
  }
  memcpy(calls + used, line, n);
  used += n;
  calls[used++] = '\n';
  calls[used] = '\0';
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_MainActivity_ndkActivity(JNIEnv *env, jobject self, jint type, jint param) {
  record("ndkActivity %d %d", type, param);
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_MainActivity_ndkTouchEvent(JNIEnv *env, jobject self, jint action, jint pointerId, jfloat x, jfloat y) {
  record("ndkTouchEvent %d %d %.1f %.1f", action, pointerId, x, y);
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_MainActivity_ndkKeyEvent(JNIEnv *env, jobject self, jint code, jint event, jint param) {
  record("ndkKeyEvent %d %d %d", code, event, param);
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_MainActivity_ndkAcceleEvent(JNIEnv *env, jobject self, jlong nano_time, jfloat x, jfloat y, jfloat z) {
  record("ndkAcceleEvent %lld %.2f %.2f %.2f", (long long) nano_time, x, y, z);
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_MainActivity_ndkGLRenderer(JNIEnv *env, jobject self, jint type, jint param) {
  record("ndkGLRenderer %d %d", type, param);
}

JNIEXPORT jstring JNICALL Java_jp_belnevan_box_Engine_calls(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, calls ? calls : "");
}

JNIEXPORT void JNICALL Java_jp_belnevan_box_Engine_clear(JNIEnv *env, jclass cls) {
  used = 0;
  if (calls) calls[0] = '\0';
}
