/*
 * Stand-in for the game's native engine (libiabplugin.so), which is not in this repository.
 * It exports every native method the Java code declares; each logs its call and arguments
 * through android.util.Log with the tag "engine" and returns 0 or null. It starts nothing.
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

JNIEXPORT void JNICALL Java_com_norterel_android_iab_IAB_nativeSetup(JNIEnv *env, jobject self) {
	logcall(env, "IAB.nativeSetup()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_iab_IAB_nativeOnPurchaseDone(JNIEnv *env, jobject self, jint status, jstring productId, jstring userData, jstring orderId) {
	const char *c_productId = str(env, productId);
	const char *c_userData = str(env, userData);
	const char *c_orderId = str(env, orderId);
	logcall(env, "IAB.nativeOnPurchaseDone(%d, \"%s\", \"%s\", \"%s\")", status, c_productId, c_userData, c_orderId);
	unstr(env, productId, c_productId);
	unstr(env, userData, c_userData);
	unstr(env, orderId, c_orderId);
}

JNIEXPORT void JNICALL Java_com_norterel_android_iab_IAB_nativeOnProductsInfo(JNIEnv *env, jobject self, jstring jsonstr) {
	const char *c_jsonstr = str(env, jsonstr);
	logcall(env, "IAB.nativeOnProductsInfo(\"%s\")", c_jsonstr);
	unstr(env, jsonstr, c_jsonstr);
}
