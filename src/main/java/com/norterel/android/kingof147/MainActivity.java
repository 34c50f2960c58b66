/*
 * Runs the game's main activity on top of SimpleActivity. onCreate stores ad, font and localized
 * text properties on mMainApp, then creates the Facebook and in-app billing helpers and registers
 * itself with RemotePushService. Lifecycle callbacks keep FCMService's background flag and
 * IronSource in step with the activity, and forward activity results to both helpers. App start,
 * switch-out and each unpack stage send a pipe-delimited event line to kLogURL through
 * postHttpData, which posts on its own thread. The line carries device facts gathered once in
 * onCreate.
 */
package com.norterel.android.kingof147;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.iab.IAB;
import com.norterel.android.jgxcore.SimpleActivity;
import com.norterel.android.push.fcm.FCMService;
import com.norterel.android.push.fcm.RemotePushService;
import com.ironsource.mediationsdk.IronSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class MainActivity extends SimpleActivity {
	FacebookPlatform mFacebookPlatform = null;
	IAB mIAB = null;
	String mCpuName = "";
	String mOSVersion = "";

	/**
	 * Sent as the gameid form field with every log post.
	 */
	final String kGameId="106";
    final String kLogURL="http://log.studio.example:10051/log/jsError.jsp";
    /**
     * Handed to the IAB helper in onCreate.
     */
    final String kPayURL="http://pay.studio.example:10021/monitor/google";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All of these properties are stored on mMainApp ahead of super.onCreate.
		// AutoHideSplashScreen is the string "false", not a boolean.
		mMainApp.setProperty("AdMobAppId", "ca-app-pub-0000000000000000~0000000000");
		mMainApp.setProperty("AdMobInterstitialAdId", "ca-app-pub-0000000000000000/0000000000");
		mMainApp.setProperty("AdMobRewardedVideoAdId", "ca-app-pub-0000000000000000/0000000001");
		mMainApp.setProperty("FontName", "ARLRDBD.TTF");
		mMainApp.setProperty("AutoHideSplashScreen", "false");

		// The preparing and extracting texts are replaced with Traditional Chinese only when the
		// Language string resource reads exactly TW. A missing resource or any other exception
		// leaves the defaults in place.
		try {
			if(getResources().getText(R.string.Language).equals("TW"))
			{
				mMainApp.setProperty("Preparing", "正在準備遊戲數據……");
				mMainApp.setProperty("Extracting", "正在展開遊戲數據……");
				mMainApp.setProperty("ExtractError", "展開遊戲數據錯誤,請重試。");
			}
		} catch (Exception e) {
		}

		// Gathered before super.onCreate, so the device fields are already filled if any log
		// callback runs during the base class's onCreate.
		mCpuName = getCpuName();
		// Build.VERSION.SDK is the API level as a string, for example "26", and is logged as
		// OSVersion.
		mOSVersion = Build.VERSION.SDK;

		super.onCreate(savedInstanceState);

		// The helpers exist only from here on, and onResume, onPause and onActivityResult call
		// them without a null check.
		mFacebookPlatform = new FacebookPlatform(this);

		mIAB = new IAB(this, kPayURL);

		RemotePushService.setMainActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Ends the app's own process right after the base teardown, so anything else running in
        // that process stops with the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		mFacebookPlatform.onResume();
		// While this flag is false, FCMService only logs incoming messages and shows no
		// notification.
		FCMService.setAppBackground(false);
		IronSource.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFacebookPlatform.onPause();
		// From this point, incoming data messages become system notifications.
		FCMService.setAppBackground(true);
		IronSource.onPause(this);
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("gameid", kGameId));
        // Example: with OpenUDID "a b", VersionCode 12 and SDK "26", the line starts
        // |AppSwitchOut|OpenUDID=a%20b|VersionCode=12|OSVersion=26|. Encoding turns a pipe inside
        // a value into %7C, so the delimiters stay unambiguous. postHttpData then form-encodes the
        // whole line again.
        data.add(new BasicNameValuePair("error", String.format("|AppSwitchOut|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        // Losing window focus, for example to a dialog, also counts as background for push
        // notifications.
        FCMService.setAppBackground(!hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both helpers, whatever its requestCode.
		mFacebookPlatform.handleActivityResult(requestCode, resultCode, data);
		mIAB.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onAppStart() {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("gameid", kGameId));
        // This is the same line as the switch-out event, with the tag AppStart.
        data.add(new BasicNameValuePair("error", String.format("|AppStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, data);
    }

    @Override
    public void onUnpackStart() {
		// Each unpack stage is logged to Facebook and flushed at once, then posted to the log
		// server under the tag spelled UppackStart, UppackEnd or UppackFailed.
		mFacebookPlatform.logEvent1("UnpackStart");
		mFacebookPlatform.logFlush();
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("gameid", kGameId));
        data.add(new BasicNameValuePair("error", String.format("|UppackStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, data);
    }

    @Override
    public void onUnpackEnd() {
		mFacebookPlatform.logEvent1("UnpackEnd");
		mFacebookPlatform.logFlush();
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("gameid", kGameId));
        data.add(new BasicNameValuePair("error", String.format("|UppackEnd|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, data);
    }

    @Override
    public void onUnpackFailed(String reason) {
		mFacebookPlatform.logEvent1("UnpackFailed");
		mFacebookPlatform.logFlush();
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("gameid", kGameId));
        // Reason is appended after DeviceModel exactly as given, without going through
        // encodeURIComponent.
        data.add(new BasicNameValuePair("error", String.format("|UppackFailed|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|Reason=%s|", encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode, mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL), reason)));
        postHttpData(kLogURL, data);
    }

        /**
         * URLEncoder produces form encoding, so "+" is turned into %20 and the escaped ! ' ( ) ~
         * are restored. Example: "it's (a)" becomes "it%27s+%28a%29" from URLEncoder, then
         * "it's%20(a)". On any exception, including the NullPointerException URLEncoder raises for
         * null input, s itself is returned.
         */
        private String encodeURIComponent(String s)
    {
        String result = null;

        try
        {
            result = URLEncoder.encode(s, "UTF-8")
		.replaceAll("\\+",  "%20")
                .replaceAll("\\%21", "!")
                .replaceAll("\\%27", "'")
                .replaceAll("\\%28", "(")
                .replaceAll("\\%29", ")")
                .replaceAll("\\%7E", "~");
        }
        catch (Exception e)
        {
            result = s;
        }

        return result;
    }

    // Sends the request on a background thread: POST when params are given, GET otherwise.
    protected void postHttpData(final String url, final List<NameValuePair> params)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    int pos=url.indexOf("/", 7);
                    if(pos<0)
                        pos=url.length()-1;
                    String  domain = url.substring(7, pos);

                    HttpUriRequest httprequest;

                    if(params!=null)
                    {
                        HttpPost httppost = new HttpPost(url);
                        try
                        {
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                            httppost.setEntity(entity);
                        }
                        catch(Exception ex)
                        {
                            // If the form entity cannot be built, nothing is sent.
                            return;
                        }
                        httprequest=httppost;
                    }
                    else
                    {
                        httprequest=new HttpGet(url);
                    }

                    // The body is sent at once rather than after a 100-continue reply.
                    httprequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                    // Both headers ask caches and proxies not to answer from a stored copy.
                    httprequest.addHeader("Cache-Control", "no-cache");
                    httprequest.addHeader("Pragma", "no-cache");

                    // Each post has its own client, shut down once the answer is in.
                    DefaultHttpClient client = new DefaultHttpClient();
                    // The response is never read. Any exception ends the thread through the outer
                    // catch, without a retry.
                    client.execute(httprequest);
                    client.getConnectionManager().shutdown();

                }
                catch(Exception ex)
                {
                }
            }
        }).start();
    }


    /**
     * Returns the value of the first /proc/cpuinfo line that contains Hardware. Example:
     * "Hardware\t: XYZ" becomes "\t: XYZ" after the first eight characters are dropped, " XYZ"
     * after the colon, and "XYZ" once trimmed. If there is no such line or any read fails, the
     * result is "unknown".
     */
    private static String getCpuName() {
        String line="";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr);
            while ((line=reader.readLine()) != null) {
                int index=line.indexOf("Hardware");
                if(-1 == index) continue;
                line=line.substring(8);
                index=line.indexOf(':');
                if(-1 != index && line.length()>1)
					line=line.substring(index+1);
				line=line.trim();
				reader.close();
				return line;
            }
            reader.close();
        } catch (Exception e) {
        }
        return "unknown";
    }
}
