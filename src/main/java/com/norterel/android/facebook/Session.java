/*
 * Reads the application id from the Context's app metadata and the token string of the SDK's
 * current access token.
 */
package com.norterel.android.facebook;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.internal.Utility;

public class Session {

  private Context context = null;

  public Session(Context context) {
    this.context = context;
  }

  public String getApplicationId() {
    return Utility.getMetadataApplicationId(this.context);
  }

  public String getAccessToken() {
    return AccessToken.getCurrentAccessToken().getToken();
  }

}
