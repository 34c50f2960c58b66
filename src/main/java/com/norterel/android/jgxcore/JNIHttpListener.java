package com.norterel.android.jgxcore;

/**
 * Called from JNIHttpHub.Update or a thread's cancel. The shown callers ignore the return value.
 */
public interface JNIHttpListener {
	int OnHttpOpen(JNIHttpStub httpStub); //Before send
	int OnHttpDone(JNIHttpStub httpStub); //After send OK, respond data ready. httpStub.getStatusCode() for statuscode
	int OnHttpError(JNIHttpStub httpStub); //request failed
	int OnHttpCancel(JNIHttpStub httpStub); //canceled
}
