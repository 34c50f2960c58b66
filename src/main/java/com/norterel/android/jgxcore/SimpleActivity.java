/*
 * Hosts the app as a single activity that loads the jgxcore native library and passes its
 * lifecycle, activity and permission results, window focus and key events to one JNIApp. The
 * JNIApp listener callbacks are left empty.
 */
package com.norterel.android.jgxcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class SimpleActivity extends AppCompatActivity implements JNIApp.MainActivityListener {
	static {
		// Runs once when the class is loaded, before any instance exists, so the library is
		// present before onCreate runs.
		System.loadLibrary("jgxcore");
	}
	
	public JNIApp mMainApp = new JNIApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mMainApp.onCreate(this, this);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	mMainApp.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mMainApp.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mMainApp.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMainApp.onStop();
	}

	@Override
	protected void onResume() {
		// JNIApp hears of resume and pause before the framework's own handling, and of start and
		// stop after it.
		mMainApp.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMainApp.onPause();
		super.onPause();
	}

    @Override   
    public void onWindowFocusChanged(boolean hasFocus) {   
        super.onWindowFocusChanged(hasFocus);   
        mMainApp.onWindowFocusChanged(hasFocus);
    }  

	@Override
	protected void onDestroy() {
		// JNIApp is torn down before the activity itself is destroyed.
		mMainApp.onDestroy();
		super.onDestroy();
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// super is not called, so the activity's default key handling, such as Back, runs only if
    	// JNIApp does it; the returned value reports whether the key was consumed.
    	return mMainApp.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return mMainApp.onKeyUp(keyCode, event);
	}

    @Override
    public  boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	return mMainApp.onKeyLongPress(keyCode, event);
    }
    
	/**
	 * These listener hooks do nothing here; a subclass can override them.
	 */
	@Override
	public void onAppStart() {		
	}
	@Override
	public void onUnpackStart() {		
	}
	@Override
	public void onUnpackEnd() {		
	}
	@Override
	public void onUnpackFailed(String error) {
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new Intent so later getIntent calls see it instead of the one that started
		// the activity.
		setIntent(intent);
	}
}
