package com.norterel.android.push.fcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Gets this device's push token from Firebase and hands it to the engine through
 * nativeOnPushToken: the token, or "" when Firebase cannot give one.
 */
public class RemotePushService {
    static {
        System.loadLibrary("jgxcore");
    }

    public static void setMainActivity(Activity activity) {
        try {
            // No manifest merging here, so FirebaseInitProvider may not have run. initializeApp
            // reads google_app_id etc. from resources and returns null without them.
            if (FirebaseApp.getApps(activity).isEmpty()) {
                FirebaseApp.initializeApp(activity);
            }
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(activity, new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Log.i("RemotePushService", "token received");
                        nativeOnPushToken(task.getResult().getToken());
                    } else {
                        Log.w("RemotePushService", "getInstanceId failed", task.getException());
                        nativeOnPushToken("");
                    }
                }
            });
        } catch (Exception e) {
            Log.w("RemotePushService", "Firebase unavailable", e);
            nativeOnPushToken("");
        }
    }

    private static native void nativeOnPushToken(String token);
}
