/*
 * Requests the user's invitable friends from the Graph API on a background thread and returns them
 * to a callback as a compact JSON array. A token passed to execute becomes the access_token query
 * parameter. Each element of the reply's data array is reduced to id, name and picurl.
 * onPostExecute, run on the main thread, hands the string to the Delegate supplied at
 * construction.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ReqIFTask extends AsyncTask<String, Void, String> {

  private final static String TAG = "Platform";

  private ProgressDialog progress;

  public static interface Delegate {
    void execute(String item);
  }

  private Delegate delegate = null;

  private String url = "https://graph.facebook.com/v2.8/me/invitable_friends";

  public ReqIFTask(Activity activity, Delegate listener) {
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
    // Reads params[0] before the try block, so the task must be started with the token as its
    // first argument.
    reqParams.add(new BasicNameValuePair("access_token", params[0]));
    reqParams.add(new BasicNameValuePair("format", "json"));
    reqParams.add(new BasicNameValuePair("sdk", "android"));
    // Unlike the friends request, no fields parameter is sent, so the parse below depends on the
    // reply carrying picture by default.
    String paramStr = URLEncodedUtils.format(reqParams, "UTF-8");

    HttpGet getMethod = new HttpGet(url + "?" + paramStr);
    HttpClient httpClient = new DefaultHttpClient();
    String json = "";

    try {
      HttpResponse response = httpClient.execute(getMethod);
      Log.i(TAG, "resCode = " + response.getStatusLine().getStatusCode());
      String body = EntityUtils.toString(response.getEntity(), "UTF-8");

      JSONObject root = new JSONObject(body);
      JSONArray friends = new JSONArray();
      JSONArray data    = root.getJSONArray("data");
      for (int i = 0; i < data.length(); i++) {
        JSONObject friend = new JSONObject();
        JSONObject item = (JSONObject)data.get(i);
        friend.put("id", item.getString("id"));
        friend.put("name", item.getString("name"));
        JSONObject picture = item.getJSONObject("picture").getJSONObject("data");
        // One entry lacking picture.data.url, id or name throws and drops the whole array, leaving
        // the empty string.
        friend.put("picurl", picture.get("url"));
        friends.put(friend);
      }
      json = friends.toString();
    } catch (Exception e) {
    } finally {
      // Shuts the client down on both paths so its connections are released.
      httpClient.getConnectionManager().shutdown();
    }
    return json;
  }

  @Override
  protected void onPostExecute(String result) {
    if (result == null) {
      delegate.execute("");
    } else {
      delegate.execute(result);
    }
  }
}
