/*
 * Shows a web page in a full-screen translucent dialog that has a title bar, back, close and menu
 * buttons, and a WebView. The constructor only stores the URL. onCreate builds the views, wires
 * the buttons and WebView callbacks, and then loads that URL. While a page loads, a progress
 * spinner is shown and the title is cleared until the page's own title arrives. The menu can
 * reload the page, open the current URL in an outside viewer, or copy it to the clipboard.
 */
package com.norterel.android.jgxcore;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

public class WebDialog extends Dialog {
	
    private String mUrl;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private View mContent;
    private Button mClose;
    private Button mBack;
    private Button mMenu;
    private TextView mTitle;

	public WebDialog(Context context, String url) {
		// This theme gives a full-screen translucent window with no title bar. The layout inflated
		// in onCreate supplies the visible frame.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mUrl = url;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner is built before the WebView client that shows and dismisses it, so it exists
        // before the first page starts loading at the end of onCreate.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = LayoutInflater.from(getContext()).inflate(R.layout.webdialog, null);      
        addContentView(mContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        mBack = (Button) mContent.findViewById(R.id.wdBack);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back first walks the WebView history and closes the dialog only when there is no
                // history left. After any step back, the close button appears so the user can
                // leave without stepping back through every page.
                if( mWebView.canGoBack() ) {
                	mClose.setVisibility(View.VISIBLE);
                	mWebView.goBack();
                }else WebDialog.this.dismiss();
            }
        });
        mClose = (Button) mContent.findViewById(R.id.wdClose);
        // Stays hidden until the first back navigation reveals it.
        mClose.setVisibility(View.GONE);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebDialog.this.dismiss();
            }
        });
        
        mMenu = (Button) mContent.findViewById(R.id.wdMenu);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	PopupMenu popupMenu = new PopupMenu(WebDialog.this.getContext(), v);
            	popupMenu.setOnMenuItemClickListener(
            			new PopupMenu.OnMenuItemClickListener(){
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// These ids match the second argument of the add calls below: 0
								// reloads, 1 opens in a browser, 2 copies the URL.
								switch( item.getItemId() ) {
								case 0:
									mWebView.reload();
									break;
								case 1:
									// Starting the view intent can throw, for example when no app
									// handles the URL. The failure is only printed, and the click
									// still counts as handled.
									try {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
										WebDialog.this.getContext().startActivity(i);
									}catch( Exception e) {
										e.printStackTrace();
									}
									break;
								case 2:
									ClipboardManager cmb = (ClipboardManager) WebDialog.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setText(mWebView.getUrl()); 
									break;
								}
								return true;
							}
            			}
            	);
            	
            	// A new PopupMenu is created on each click, so its items are added again every
            	// time.
            	popupMenu.getMenu().add(0,0,0,
            			WebDialog.this.getContext().getText(R.string.Refresh));
            	popupMenu.getMenu().add(0,1,0,
            			WebDialog.this.getContext().getText(R.string.OpenInBrowser));
            	popupMenu.getMenu().add(0,2,0,
            			WebDialog.this.getContext().getText(R.string.CopyURLToClipboard));
            	popupMenu.show();
            }
        });
        
        mTitle = (TextView) mContent.findViewById(R.id.wdTitle);
        
        mWebView = (WebView) mContent.findViewById(R.id.wdWebView);

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Shows the page at 100 percent. Zoom is switched off below, so this scale holds.
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start shows the spinner and clears the old title until onReceivedTitle
                // supplies the new one.
                mSpinner.show();
                mTitle.setText("");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mSpinner.dismiss();
            }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle.setText(title);
            }
        });
        
        // The page loads last so that every client above is attached before any callback can fire.
        mWebView.loadUrl(mUrl);
        
    }

}
