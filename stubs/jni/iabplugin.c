/*
 * Stand-in for the game's native engine (libiabplugin.so), which is not in this repository.
 * It exports every native method the Java code declares; each logs its call and arguments
 * through android.util.Log with the tag "engine" (engine_log.h) and returns 0 or null.
 * It starts nothing.
 */
#include "engine_log.h"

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
