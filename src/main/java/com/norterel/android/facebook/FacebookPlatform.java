package com.norterel.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook for the engine: SDK set-up (app id from the manifest's com.facebook.sdk.ApplicationId),
 * app events, login, and the user profile, friends and invitable friends from ReqUPTask, ReqFLTask
 * and ReqIFTask. The engine calls login() and the request methods on its GL thread; they run on the
 * UI thread, and each ends in exactly one native callback.
 */
public class FacebookPlatform {

  private final static String TAG = "Platform";

  /** Status values passed to nativeOnLogin: 1 logged in, 0 cancelled, -1 error. */
  public final static int LOGIN_SUCCESS = 1;
  public final static int LOGIN_CANCEL  = 0;
  public final static int LOGIN_ERROR   = -1;

  static {
    System.loadLibrary("jgxcore");
  }

  private Activity activity = null;
  private CallbackManager callbackManager = null;
  private AppEventsLogger logger = null;

  public FacebookPlatform(Activity activity) {
    this.activity = activity;

    // Reads the app id from the manifest; throws FacebookException when it is missing.
    FacebookSdk.sdkInitialize(activity.getApplicationContext());
    logger = AppEventsLogger.newLogger(activity);

    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult result) {
        Log.i(TAG, "login success");
        nativeOnLogin(LOGIN_SUCCESS, result.getAccessToken().getToken());
      }

      @Override
      public void onCancel() {
        Log.i(TAG, "login cancelled");
        nativeOnLogin(LOGIN_CANCEL, "");
      }

      @Override
      public void onError(FacebookException error) {
        Log.i(TAG, "login error: " + error);
        nativeOnLogin(LOGIN_ERROR, "");
      }
    });

    nativeSetup();
  }

  public void onResume() {
    // With automatic app event logging (the default) the SDK only logs that this is not needed.
    AppEventsLogger.activateApp(activity);
  }

  public void onPause() {
    AppEventsLogger.deactivateApp(activity);
  }

  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  public void logEvent1(String name) {
    logger.logEvent(name);
  }

  public void logFlush() {
    logger.flush();
  }

  // Called by the engine (GL thread).

  public void login() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
        } catch (FacebookException e) {
          // e.g. FacebookActivity cannot be started; the callback is not called then.
          Log.i(TAG, "login failed: " + e);
          nativeOnLogin(LOGIN_ERROR, "");
        }
      }
    });
  }

  public void requestUserProfile() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String token = getToken();
        if (token.length() == 0) {
          nativeOnUserProfile("");
          return;
        }
        new ReqUPTask(activity, new ReqUPTask.Delegate() {
          @Override
          public void execute(String item) {
            nativeOnUserProfile(item);
          }
        }).execute(token);
      }
    });
  }

  public void requestFriends() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String token = getToken();
        if (token.length() == 0) {
          nativeOnFriends("");
          return;
        }
        new ReqFLTask(activity, new ReqFLTask.Delegate() {
          @Override
          public void execute(String item) {
            nativeOnFriends(item);
          }
        }).execute(token);
      }
    });
  }

  public void requestInvitableFriends() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String token = getToken();
        if (token.length() == 0) {
          nativeOnInvitableFriends("");
          return;
        }
        new ReqIFTask(activity, new ReqIFTask.Delegate() {
          @Override
          public void execute(String item) {
            nativeOnInvitableFriends(item);
          }
        }).execute(token);
      }
    });
  }

  /** The current access token, or "" when nobody is logged in. */
  private String getToken() {
    try {
      String token = new Session(activity).getAccessToken();
      return token == null ? "" : token;
    } catch (Exception e) {
      // Session throws NullPointerException when there is no current token.
      return "";
    }
  }

  private native void nativeSetup();
  private native void nativeOnLogin(int status, String token);
  private native void nativeOnUserProfile(String json);
  private native void nativeOnFriends(String json);
  private native void nativeOnInvitableFriends(String json);
}
