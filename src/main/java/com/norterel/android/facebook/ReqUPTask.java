/*
 * Loads the current user's profile from the Graph API in the background and passes a flattened
 * JSON object to a callback. doInBackground asks for id, name, gender and a 320-pixel-wide
 * picture, then copies them into a new object whose picture URL sits under picurl. onPostExecute
 * forwards the string to the Delegate on the main thread.
 */
package com.norterel.android.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ReqUPTask extends AsyncTask<String, Void, String> {

  private final static String TAG = "Platform";

  private ProgressDialog progress;

  public static interface Delegate {
    void execute(String item);
  }

  private Delegate delegate = null;

  private String url = "https://graph.facebook.com/v2.8/me";

  public ReqUPTask(Activity activity, Delegate listener) {
    this.delegate = listener;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(String... params) {
    List<BasicNameValuePair> reqParams = new LinkedList<BasicNameValuePair>();
    reqParams.add(new BasicNameValuePair("limit", "2000"));
    reqParams.add(new BasicNameValuePair("access_token", params[0]));
    reqParams.add(new BasicNameValuePair("format", "json"));
    reqParams.add(new BasicNameValuePair("sdk", "android"));
    // Only this request sets a picture width; the friend tasks take the default size.
    reqParams.add(new BasicNameValuePair("fields", "id,name,picture.width(320),gender"));
    String paramStr = URLEncodedUtils.format(reqParams, "UTF-8");

    HttpGet getMethod = new HttpGet(url + "?" + paramStr);

    HttpClient httpClient = new DefaultHttpClient();

    String json = "";

    try {
      HttpResponse response = httpClient.execute(getMethod);
      Log.i(TAG, "resCode = " + response.getStatusLine().getStatusCode());
      String body = EntityUtils.toString(response.getEntity(), "UTF-8");

      JSONObject userprofile = new JSONObject(body);
      JSONObject ret = new JSONObject();
      ret.put("id", userprofile.getString("id"));
      ret.put("name", userprofile.getString("name"));
      // getString throws when gender is absent from the reply, so a profile without it yields the
      // empty string instead of partial data.
      ret.put("gender", userprofile.getString("gender"));
      JSONObject pic =  userprofile.getJSONObject("picture").getJSONObject("data");
      ret.put("picurl", pic.getString("url"));
      // Example: a reply with all four fields becomes one object with keys id, name, gender and
      // picurl, serialized to a single string.
      json = ret.toString();
    } catch (Exception e) {
    } finally {
      httpClient.getConnectionManager().shutdown();
    }

    return json;
  }

  @Override
  protected void onPostExecute(String result) {
    // A null result is forwarded as the empty string, the same value the background step returns
    // on failure.
    if (result == null) {
      delegate.execute("");
    } else {
      delegate.execute(result);
    }
  }
}
