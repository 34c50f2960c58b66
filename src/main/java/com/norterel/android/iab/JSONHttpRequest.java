/*
 * Runs queued HTTP requests on background worker threads and hands each parsed JSON result back
 * through an Android Handler. request adds a stub to a shared FIFO queue, and every worker's run
 * loop removes one stub at a time under the queue's lock. The worker sends a GET, or a UTF-8 form
 * POST when params are given, and may send it through the system's default proxy. It parses the
 * body into the stub and posts a Message whose what code the handler turns into a listener
 * callback. mRunning stops all loops, and every worker shares one DefaultHttpClient.
 */
package com.norterel.android.iab;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable {

    private final String TAG = "JSONHttpRequest";
    public static boolean mDebug = false;
    /**
     * mDebug is static, so calling this on any instance turns logging on or off for every
     * instance.
     */
    public void setDebug(Boolean debug)
    {
        mDebug = debug;
    }

    /**
     * Carries one request's inputs and, once a worker is done with it, its parsed output. The
     * listener gets this same object back, so mUserData lets a caller tell its requests apart.
     */
    public class JSONHttpRequestStub
    {
        public String mURL = "";
        public List<NameValuePair> mParams = null;
        public Object mUserData = null;
        public JSONHttpRequestListener mListener = null;
        public JSONObject mJSONObject = null;
        public JSONArray mJSONArray = null;
    }

    /**
     * Workers always take from index 0, so requests start in the order they were queued.
     */
    private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
    private boolean mRunning = false;
    private DefaultHttpClient mDefaultHttpClient = null;
    private Context mContext = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * listener callbacks run there. That thread must therefore have a Looper, for example the main
     * thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(final Message msg)
        {
            JSONHttpRequestStub stub = (JSONHttpRequestStub)(msg.obj);
            // Workers post 1 for a 200 response, 0 for any other status and -1 for an exception.
            // Only 0 and -1 reach OnJSONRequestError.
            if (1 == msg.what)
            {
                if (null != stub.mListener)
                    stub.mListener.OnJSONRequestDone(stub);
            }
            else
            {
                if (null != stub.mListener)
                    stub.mListener.OnJSONRequestError(stub, msg.what);
            }
        }
    };
    public interface JSONHttpRequestListener
    {
        public void OnJSONRequestDone(JSONHttpRequestStub stub);
        public void OnJSONRequestError(JSONHttpRequestStub stub, int error);
        public void OnJSONRequestCancel(JSONHttpRequestStub stub);
    }


    /**
     * One worker thread, using a default client that is used only from that thread.
     */
    public JSONHttpRequest(Context ctx)
    {
        mContext = ctx;
        mRunning = true;
        mDefaultHttpClient = new DefaultHttpClient();
        new Thread(this).start();
    }
    /**
     * The client is rebuilt around a ThreadSafeClientConnManager, reusing the default client's
     * params and scheme registry, so pipe_count workers can call execute at the same time. A
     * pipe_count of 0 starts no worker, and queued requests then never run.
     */
    public JSONHttpRequest(Context ctx, int pipe_count)
    {
        mContext = ctx;
        mRunning = true;
        DefaultHttpClient client = new DefaultHttpClient();
        mDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(), client.getConnectionManager().getSchemeRegistry()), client.getParams());
        for (int i=0; i<pipe_count; i++)
            new Thread(this).start();
    }
    /**
     * A null params list selects GET. Any non-null list, even an empty one, selects POST. The
     * returned stub is the handle to pass to cancel.
     */
    public JSONHttpRequestStub request(String url, List<NameValuePair> params, JSONHttpRequestListener listener, Object userdata)
    {
        JSONHttpRequestStub stub = new JSONHttpRequestStub();
        stub.mListener = listener;
        stub.mURL = url;
        stub.mUserData = userdata;
        stub.mParams = params;
        synchronized (mRequestList)
        {
            mRequestList.add(stub);
        }
        return stub;
    }
    /**
     * A stub still queued is removed. A stub a worker has already taken keeps running, but its
     * listener is set to null, so the handler's null checks drop the result. OnJSONRequestCancel
     * runs on the caller's thread.
     */
    public void cancel(JSONHttpRequestStub stub)
    {
        synchronized (mRequestList)
        {
            mRequestList.removeElement(stub);
        }
        if (null != stub.mListener)
            stub.mListener.OnJSONRequestCancel(stub);
        stub.mListener = null;
    }
    /**
     * Each worker leaves its loop after the request it is working on. That request's result is
     * still posted, but nothing left in the queue runs.
     */
    public void close()
    {
        mRunning = false;
        mRequestList.clear();
    }
    public void run()
    {
        while (mRunning)
        {
            JSONHttpRequestStub stub = null;
            // The stub is read and removed under one lock, so two workers can never take the same
            // stub.
            synchronized (mRequestList)
            {
                if (!mRequestList.isEmpty())
                {
                    stub = mRequestList.firstElement();
                    mRequestList.remove(0);
                }
            }
            if (null != stub)
            {
                Message msg = new Message();
                try
                {
                    String url = stub.mURL;
                    // end of the host part, skipping "http://"
                    int index = stub.mURL.indexOf("/", 7);
                    if (index < 0)
                        index = stub.mURL.length();
                    String host = stub.mURL.substring(7, index);

                    String proxy_address = getProxy();
                    if (null != proxy_address && proxy_address.length() > 0)
                    {
                        url = "http://" + proxy_address + stub.mURL.substring(index);
                    }

                    if (mDebug)
                        Log.i(TAG, String.format("url : %s", url));

                    HttpUriRequest httprequest = null;
                    if (null == stub.mParams)
                    {
                        httprequest = new HttpGet(url);
                    }
                    else
                    {
                        httprequest = new HttpPost(url);
                        // Parameters are form-encoded as UTF-8.
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(stub.mParams, HTTP.UTF_8);
                        if (mDebug)
                        {
                            // UrlEncodedFormEntity is repeatable, so reading it here for the log
                            // still leaves the body for execute.
                            byte[] codes = EntityUtils.toByteArray(entity);
                            Log.i(TAG, String.format("post params : %s", new String(codes, "UTF-8")));
                        }
                        ((HttpPost) httprequest).setEntity(entity);
                    }
                    // Sends the body together with the headers instead of waiting for a 100
                    // Continue reply.
                    httprequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                    httprequest.addHeader("Cache-Control", "no-cache");
                    httprequest.addHeader("Pragma", "no-cache");
                    // When the request line names the proxy, X-Online-Host carries the real host
                    // taken from the URL. This header is added whenever getProxy returned
                    // non-null.
                    if (null != proxy_address)
                    {
                        httprequest.addHeader("X-Online-Host", host);
                        httprequest.addHeader("Accept", "*/*");
                    }

                    HttpResponse httpresponse = mDefaultHttpClient.execute(httprequest);
                    if (mDebug)
                        Log.i(TAG, String.format("responed code : %d", httpresponse.getStatusLine().getStatusCode()));
                    // The body is read fully whatever the status, both for the log and to use up
                    // the response entity. Any status other than 200, including 201 or 204, takes
                    // the error branch.
                    String jsoncode = new String(EntityUtils.toByteArray(httpresponse.getEntity()), "UTF-8");
                    if (HttpStatus.SC_OK == httpresponse.getStatusLine().getStatusCode())
                    {
                        if (mDebug)
                            Log.i(TAG, String.format("responed jsoncode : %s", jsoncode));
                        // nextValue returns the first top-level value. A body such as "[1,2]"
                        // fills mJSONArray, and "{}" fills mJSONObject. A bare string or number
                        // leaves both null but still reports 1.
                        Object json = new JSONTokener(jsoncode).nextValue();
                        if (json.getClass().equals(JSONObject.class))
                        {
                            stub.mJSONObject = (JSONObject)json;
                        }
                        else if (json.getClass().equals(JSONArray.class))
                        {
                            stub.mJSONArray = (JSONArray)json;
                        }

                        msg.what = 1;
                    }
                    else
                    {
                        if (mDebug)
                            Log.i(TAG, String.format("responed content : %s", jsoncode));
                        msg.what = 0;
                    }
                }
                catch (Exception e)
                {
                    // Any exception maps to -1, including network errors, bad JSON and a URL
                    // shorter than 7 characters, which fails in substring.
                    msg.what = -1;
                    e.printStackTrace();
                }
                // The message is posted on every path, so the listener always gets exactly one
                // outcome unless the request was cancelled.
                msg.obj = stub;
                handler.sendMessage(msg);
            }
            else
            {
                // Polls an empty queue every 100 ms, since nothing wakes the worker when request
                // adds a stub.
                try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Returns null whenever Wi-Fi is enabled and reports connection info. Otherwise it returns the
     * system default proxy host, with ":port" added unless the port is 80. Example: host "gw" and
     * port 8080 give "gw:8080", and port 80 gives "gw". It returns null when the default port is
     * not positive.
     */
    private String getProxy()
    {
        String proxy = null;
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (null != wm && wm.isWifiEnabled())
        {
            WifiInfo wi = wm.getConnectionInfo();
            if (null != wi)
                return proxy;
        }
        int port = Proxy.getDefaultPort();
        if (port > 0)
        {
            proxy = Proxy.getDefaultHost();
            if (80 != Proxy.getDefaultPort())
                proxy += ":" + Proxy.getDefaultPort();
        }
        return proxy;
    }
}
