/*
 * Part of the native engine stand-in: logs a call through android.util.Log with the tag "engine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logcall(JNIEnv *env, const char *fmt, ...) {
	char buf[8192];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) { (*env)->ExceptionClear(env); return; }
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, buf));
}

static const char *str(JNIEnv *env, jstring s) {
	return s == NULL ? "(null)" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void unstr(JNIEnv *env, jstring s, const char *c) {
	if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jsize len(JNIEnv *env, jarray a) {
	return a == NULL ? -1 : (*env)->GetArrayLength(env, a);
}
