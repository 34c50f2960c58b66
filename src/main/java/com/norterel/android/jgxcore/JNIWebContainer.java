package com.norterel.android.jgxcore;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

/**
 * Web容器Java代理对象
 */

public class JNIWebContainer {

    /**
     * Sent back with every message so native code knows which container it came from.
     */
    int mId;
    JNIApp mApp;
    WebView mWebView;

    /**
     * 构造函数
     * @param app App参考
     * @param id 网页容器id
     */
    public JNIWebContainer(JNIApp app, int id) {
        mApp = app;
        mId = id;
        mApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(mApp.mMainActivity);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        boolean ret = false;
                        if (url.startsWith("bridge://") == true) {
                            ret = true;
                            mApp.mGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        onMessage(mId, URLDecoder.decode(url.substring(9), "utf-8"));
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        return ret;
                    }
                    @Override
                    public void onPageFinished(WebView view,String url) {
                        super.onPageFinished(view,url);
                        mApp.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // Load results go out as small JSON objects with an event field,
                                // on the same channel as bridge messages.
                                onMessage(mId, "{\"event\":\"LoadFinish\"}");
                            }
                        });
                    }
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        mApp.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(mId, "{\"event\":\"LoadFail\"}");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 加载URL
     * @param url 地址
     */
    public void load(final String url) {
        mApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * 执行js脚本
     * @param code js脚本
     */
    public void runScript(final String code) {
        mApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the script by loading a javascript: URL into the current page.
                mWebView.loadUrl(String.format("javascript:%s", code));
            }
        });
    }

    /**
     * 释放: 在UI线程销毁WebView, 之后不再有事件到达native
     */
    public void free() {
        mApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.destroy();
            }
        });
    }

    /**
     * 消息接口
     * @param id 网页容器id
     * @param message 消息内容
     */
    private native void onMessage(int id, String message);

}
