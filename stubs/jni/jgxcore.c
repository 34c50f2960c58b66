/*
 * Stand-in for the game's native engine (libjgxcore.so), which is not in this repository.
 * It exports every native method the Java code declares; each logs its call and arguments
 * through android.util.Log with the tag "engine" (engine_log.h) and returns 0 or null.
 * It starts nothing.
 */
#include "engine_log.h"

JNIEXPORT void JNICALL Java_com_norterel_android_facebook_FacebookPlatform_nativeSetup(JNIEnv *env, jobject self) {
	logcall(env, "FacebookPlatform.nativeSetup()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_facebook_FacebookPlatform_nativeOnLogin(JNIEnv *env, jobject self, jint status, jstring token) {
	const char *c_token = str(env, token);
	logcall(env, "FacebookPlatform.nativeOnLogin(%d, \"%s\")", status, c_token);
	unstr(env, token, c_token);
}

JNIEXPORT void JNICALL Java_com_norterel_android_facebook_FacebookPlatform_nativeOnUserProfile(JNIEnv *env, jobject self, jstring json) {
	const char *c_json = str(env, json);
	logcall(env, "FacebookPlatform.nativeOnUserProfile(\"%s\")", c_json);
	unstr(env, json, c_json);
}

JNIEXPORT void JNICALL Java_com_norterel_android_facebook_FacebookPlatform_nativeOnFriends(JNIEnv *env, jobject self, jstring json) {
	const char *c_json = str(env, json);
	logcall(env, "FacebookPlatform.nativeOnFriends(\"%s\")", c_json);
	unstr(env, json, c_json);
}

JNIEXPORT void JNICALL Java_com_norterel_android_facebook_FacebookPlatform_nativeOnInvitableFriends(JNIEnv *env, jobject self, jstring json) {
	const char *c_json = str(env, json);
	logcall(env, "FacebookPlatform.nativeOnInvitableFriends(\"%s\")", c_json);
	unstr(env, json, c_json);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeInit(JNIEnv *env, jobject self, jint w, jint h, jint ori, jstring dataDir, jint densityDpi, jint cpuspeed, jint uitop) {
	const char *c_dataDir = str(env, dataDir);
	logcall(env, "JNIApp.nativeInit(%d, %d, %d, \"%s\", %d, %d, %d)", w, h, ori, c_dataDir, densityDpi, cpuspeed, uitop);
	unstr(env, dataDir, c_dataDir);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeFree(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeFree()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeDraw(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeDraw()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeUpdate(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeUpdate()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeKeyEvent(JNIEnv *env, jobject self, jint type, jint code) {
	logcall(env, "JNIApp.nativeKeyEvent(%d, %d)", type, code);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativePenEvent(JNIEnv *env, jobject self, jint touchid, jint evtype, jint x, jint y, jint size) {
	logcall(env, "JNIApp.nativePenEvent(%d, %d, %d, %d, %d)", touchid, evtype, x, y, size);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnPause(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeOnPause()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnResume(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeOnResume()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnLineInput(JNIEnv *env, jobject self, jint code, jstring text) {
	const char *c_text = str(env, text);
	logcall(env, "JNIApp.nativeOnLineInput(%d, \"%s\")", code, c_text);
	unstr(env, text, c_text);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnCameraPreviewFrame(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jint orientation) {
	logcall(env, "JNIApp.nativeOnCameraPreviewFrame(byte[%d], %d, %d, %d)", len(env, data), width, height, orientation);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnAdRewarded(JNIEnv *env, jobject self, jfloat amount) {
	logcall(env, "JNIApp.nativeOnAdRewarded(%g)", amount);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnAdInterstitialAdEvent(JNIEnv *env, jobject self, jint event) {
	logcall(env, "JNIApp.nativeOnAdInterstitialAdEvent(%d)", event);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnAdVideoAdEvent(JNIEnv *env, jobject self, jint event) {
	logcall(env, "JNIApp.nativeOnAdVideoAdEvent(%d)", event);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnKeyBoardShowUp(JNIEnv *env, jobject self, jint height, jint time) {
	logcall(env, "JNIApp.nativeOnKeyBoardShowUp(%d, %d)", height, time);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnKeyBoardHideDown(JNIEnv *env, jobject self, jint time) {
	logcall(env, "JNIApp.nativeOnKeyBoardHideDown(%d)", time);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnKeyBoardSize(JNIEnv *env, jobject self, jint height, jint type) {
	logcall(env, "JNIApp.nativeOnKeyBoardSize(%d, %d)", height, type);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnEditBoxSize(JNIEnv *env, jobject self, jint width, jint height) {
	logcall(env, "JNIApp.nativeOnEditBoxSize(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnFileOpened(JNIEnv *env, jobject self, jstring path, jint len) {
	const char *c_path = str(env, path);
	logcall(env, "JNIApp.nativeOnFileOpened(\"%s\", %d)", c_path, len);
	unstr(env, path, c_path);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnHoverEditEvent(JNIEnv *env, jobject self, jint action, jstring text, jint cursor) {
	const char *c_text = str(env, text);
	logcall(env, "JNIApp.nativeOnHoverEditEvent(%d, \"%s\", %d)", action, c_text, cursor);
	unstr(env, text, c_text);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeAccEvent(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z) {
	logcall(env, "JNIApp.nativeAccEvent(%g, %g, %g)", x, y, z);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnMoviePlayDone(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeOnMoviePlayDone()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnMovieTouched(JNIEnv *env, jobject self) {
	logcall(env, "JNIApp.nativeOnMovieTouched()");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeOnRecordDone(JNIEnv *env, jobject self, jint status, jstring path) {
	const char *c_path = str(env, path);
	logcall(env, "JNIApp.nativeOnRecordDone(%d, \"%s\")", status, c_path);
	unstr(env, path, c_path);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeAddProperty(JNIEnv *env, jobject self, jstring key, jstring value) {
	const char *c_key = str(env, key);
	const char *c_value = str(env, value);
	logcall(env, "JNIApp.nativeAddProperty(\"%s\", \"%s\")", c_key, c_value);
	unstr(env, key, c_key);
	unstr(env, value, c_value);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeLocationOnEvent(JNIEnv *env, jobject self, jint status) {
	logcall(env, "JNIApp.nativeLocationOnEvent(%d)", status);
}

JNIEXPORT jint JNICALL Java_com_norterel_android_jgxcore_JNIAudio_nativeFillBuffer(JNIEnv *env, jobject self, jbyteArray buffer) {
	logcall(env, "JNIAudio.nativeFillBuffer(byte[%d])", len(env, buffer));
	return 0;
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIDataChannel_nativeOnStateChange(JNIEnv *env, jobject self, jlong cobj, jint state) {
	logcall(env, "JNIDataChannel.nativeOnStateChange(%lld, %d)", (long long)cobj, state);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIDataChannel_nativeOnRecvData(JNIEnv *env, jobject self, jlong cobj, jbyteArray data, jint size) {
	logcall(env, "JNIDataChannel.nativeOnRecvData(%lld, byte[%d], %d)", (long long)cobj, len(env, data), size);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIHttpHub_nativeHttpStubOpen(JNIEnv *env, jobject self, jint jnipvt) {
	logcall(env, "JNIHttpHub.nativeHttpStubOpen(%d)", jnipvt);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIHttpHub_nativeHttpStubDone(JNIEnv *env, jobject self, jint jnipvt) {
	logcall(env, "JNIHttpHub.nativeHttpStubDone(%d)", jnipvt);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIHttpHub_nativeHttpStubError(JNIEnv *env, jobject self, jint jnipvt) {
	logcall(env, "JNIHttpHub.nativeHttpStubError(%d)", jnipvt);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIHttpHub_nativeHttpStubCancel(JNIEnv *env, jobject self, jint jnipvt) {
	logcall(env, "JNIHttpHub.nativeHttpStubCancel(%d)", jnipvt);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIMusicPlayer_nativeMusicPlayDone(JNIEnv *env, jobject self, jstring url) {
	const char *c_url = str(env, url);
	logcall(env, "JNIMusicPlayer.nativeMusicPlayDone(\"%s\")", c_url);
	unstr(env, url, c_url);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIStream_nativeSetAssetManager(JNIEnv *env, jclass cls, jobject assetmanager) {
	logcall(env, "JNIStream.nativeSetAssetManager(%s)", assetmanager ? "AssetManager" : "null");
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIWebContainer_onMessage(JNIEnv *env, jobject self, jint id, jstring message) {
	const char *c_message = str(env, message);
	logcall(env, "JNIWebContainer.onMessage(%d, \"%s\")", id, c_message);
	unstr(env, message, c_message);
}

JNIEXPORT void JNICALL Java_com_norterel_android_push_fcm_RemotePushService_nativeOnPushToken(JNIEnv *env, jclass cls, jstring token) {
	const char *c_token = str(env, token);
	logcall(env, "RemotePushService.nativeOnPushToken(\"%s\")", c_token);
	unstr(env, token, c_token);
}
