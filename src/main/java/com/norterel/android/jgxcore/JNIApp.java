/*
 * Bridges an Android activity and a native engine. onCreate builds the view tree and creates the
 * GL view on a later layout pass. The first initApp call then picks a data directory, creates
 * helper objects, sends device properties to native code, unpacks a bundled cache archive and
 * calls nativeInit. Once bInited is set, update, draw and the input methods forward work to native
 * code, and callbacks from other threads reach the GL thread through mGLView.queueEvent. The
 * remaining methods mostly hand work to helper objects for dialogs, music, ads, camera, location,
 * AR and audio recording.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance is shared with most helpers, which receive it in their constructors and read its
 * public fields such as mMainActivity, mGLView and mTempDir.
 */
public class JNIApp {

	/**
	 * Set in onCreate. Nearly every method dereferences it, so onCreate must run before any other
	 * call.
	 */
	public Activity mMainActivity = null;
	public JNIEvent mEvent=null;
	public JNIAudio mAudio = null;
	public JNIMusicPlayer mMusicPlayer = null;
	public JNIMoviePlayer mMoviePlayer = null;
	public JNIDialog mDialog = null;
	public JNIGraphUtils mGraphUtils = null;
	public JNIHttpHub mHttpHub = null;
	public JNIAdSystem mAdSystem = null;
	public JNILocation mLocation = null;
	public JNICamera mCamera = null;
	/**
	 * Recorded on every initApp call, even after initialization has finished, so these always hold
	 * the last size passed in.
	 */
	public int mScreenWidth = 0;
	public int mScreenHeight = 0;
	public LocalPushNotification mLocalPushNotification = null;
	
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	public RelativeLayout mMainLayout = null;
	public FrameLayout mGameFrame = null;
	public ImageView mBackGround = null;
	public GLView mGLView = null;
	/**
	 * Gates update, draw and the input forwarders. initApp sets it only when extractCacheFile
	 * reports no failure, and freeApp clears it.
	 */
	public boolean bInited = false;
	/**
	 * Set by exitApp from any thread. update checks it after the native step and then calls
	 * freeApp, which clears it again.
	 */
	public  boolean bQuit = false;
	public int mVersionCode = 0;
	/**
	 * Stays 0 unless the CPU hardware string contains the substring tested in initApp, in which
	 * case it is 100. It is passed unchanged to nativeInit.
	 */
	public int mCpuSpeed = 0;
	/**
	 * Read from the getSecurity store under the key "udid". When it is absent, a value is obtained
	 * or generated and stored, so it stays the same across launches while that store file
	 * survives.
	 */
	public String mOpenUDID = "";
	/**
	 * Top of the window's visible frame, measured on the first layout pass. 0 means the layout
	 * fills the screen. A positive value is passed to nativeInit and makes hideSystemUI keep the
	 * status bar visible.
	 */
	private int mUITop = 0;
	/**
	 * Becomes true after the one layout pass that found a top inset and returned early. The next
	 * pass then creates the GL view without measuring again.
	 */
	private boolean mShouldCreateGLView = false;
	private boolean mWindowFocused = false;
	/**
	 * Read from the AutoHideSplashScreen property in onCreate. When false, message 4 leaves the
	 * splash image in place and only hideSplashScreen removes it.
	 */
	private boolean mAutoHideSplashScreen = true;
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Hashtable, so single get and put calls are synchronized. It holds settings such as FontName
	 * and AutoHideSplashScreen and the texts Preparing, Extracting and ExtractError. Each entry
	 * only has effect if set before onCreate or initApp reads it.
	 */
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();	
	public File mTempDir;
	private String mFilePath = "";
	/**
	 * Volatile because onOpenOrTakeDone writes it on one thread while update reads and clears it
	 * on another.
	 */
	private volatile boolean mReceiveFileOpened = false;
	/**
	 * Starts at 1.0, so a full battery is reported until the first sticky battery broadcast is
	 * read.
	 */
	private float mBatteryLevel = 1.0f;
	/**
	 * True from message 0 until message 3. While it is set, the delayed runnable in hideSystemUI
	 * applies no flags.
	 */
	private boolean mExtracting = false;
	public File mCacheDir;	
	public Photo mPhoto;
	
	/**
	 * Handles unpack progress on the looper of the thread that constructed this object. Codes: 0
	 * shows progress with no count, 1 shows progress with arg1 as the file total, 2 sets the
	 * progress to arg1, 3 dismisses the dialog, 4 removes the splash image, and 5 shows the error
	 * dialog.
	 */
	private Handler extractfile = new Handler() {

		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
			{
				// Set here on the handler thread, not in extractCacheFile, so a hideSystemUI
				// runnable queued after this message on the same looper sees it.
				mExtracting = true;
				String text = mProperties.get("Preparing");
				if( null != text ) {
					mDialog.showProgressDialog(text, -1);
				}
				else {
					mDialog.showProgressDialog("Preparing files...", -1);
				}
			}break;
			case 1:
			{
				String text = mProperties.get("Extracting");
				if( null != text ) {
					mDialog.showProgressDialog(text, msg.arg1);
				}
				else {
					mDialog.showProgressDialog("Extracting files...", msg.arg1);
				}
			}break;
			case 2:
			{
				mDialog.setProgressValue(msg.arg1);
			}break;
			case 3:
			{
				// The dialog is dismissed and mExtracting cleared before hideSystemUI is called,
				// because the delayed runnable checks the flag when it runs and would otherwise
				// skip the immersive flags.
				mDialog.dimissProgressDialog();
				mExtracting = false;
				hideSystemUI();
			}break;
			case 4:
			{
				// With auto-hide off, the splash image stays over the game frame until
				// hideSplashScreen is called.
				if( mBackGround != null && mAutoHideSplashScreen ) {
					mMainLayout.removeView(mBackGround);  
				    mBackGround = null;
				}				
			}break;
			case 5:
			{
				// A text supplied through the ExtractError property replaces the built-in English
				// message.
				String text = mProperties.get("ExtractError");
				if( null == text ) {
					text = "Extracting failed, please release some storage space and try again.";
				}
				LinearLayout layout = new LinearLayout(mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView content = new TextView(mMainActivity);
				content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				content.setText(text);
				layout.addView(content);
				// The Exit button has no listener of its own. It only dismisses the dialog, and
				// the dismiss listener below ends the app for every kind of dismissal, including
				// the back key.
				AlertDialog dlg = new AlertDialog.Builder(mMainActivity)  
	                .setTitle("")   
		            .setView(layout)  
			        .setPositiveButton("Exit",   
				        null)  
	                .create(); 
	        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
	        	{
					@Override
					public void onDismiss(DialogInterface dialog) {
						exitApp();
					}
	        	});			  
		        dlg.show();
		        
			}break;
			}
		}};	
		
	 /**
	  * Message 1 requests sensor portrait and message 2 requests sensor landscape, matching the
	  * ori codes of setOrientation. Any other code does nothing.
	  */
	 private Handler mOrientationHandler = new Handler() {

	        public void handleMessage(Message msg) {
	            switch(msg.what){
	            case 1:
	                mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	                break;
	            case 2:
	                mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	                break;
	            }
	        }	        
	 };

    /**
     * Called on the thread that runs initApp. onAppStart comes first. onUnpackStart and then
     * exactly one of onUnpackFailed or onUnpackEnd follow only when an actual unpack of the
     * archive begins.
     */
    public interface MainActivityListener {
        void onAppStart();
        void onUnpackStart();
        void onUnpackFailed(String reason);
        void onUnpackEnd();
    } 
	
	MainActivityListener mMainActivityListener = null;
    Timer mTimer = null;
    /**
     * createAR adds to this list and stopAR removes from it. update calls updateAR on every entry,
     * so an AR object keeps receiving updates until stopAR is called.
     */
    Vector<JNIAR> mLivingARs = new Vector<JNIAR>();
    
    /**
     * ori is 1 for the portrait family and 2 for the landscape family. uitop is the measured top
     * inset, 0 when the layout is full screen.
     */
    public native void nativeInit(int w, int h, int ori, String dataDir,int densityDpi,int cpuspeed,int uitop);
	public native void nativeFree();
	public native void nativeDraw();
	public native void nativeUpdate();
	public native void nativeKeyEvent(int type , int code);
	public native void nativePenEvent(int touchid, int evtype, int x, int y, int size);
	public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnLineInput(int code , String text);
	public native void nativeOnCameraPreviewFrame(byte[] data, int width, int height, int orientation);
	public native void nativeOnAdRewarded(float amount);
	public native void nativeOnAdInterstitialAdEvent(int event);
	public native void nativeOnAdVideoAdEvent(int event);
	public native void nativeOnKeyBoardShowUp(final int height,final int time);
	public native void nativeOnKeyBoardHideDown(int time);
	public native void nativeOnKeyBoardSize(int height, int type);
	public native void nativeOnEditBoxSize(int width, int height);
	public native void nativeOnFileOpened(String path,int len);
	public native void nativeOnHoverEditEvent(int action, String text, int cursor);
	public native void nativeAccEvent(double x, double y, double z);
	public native void nativeOnMoviePlayDone();
	public native void nativeOnMovieTouched();
	public native void nativeOnRecordDone(int status, String path);
	public native void nativeAddProperty(String key,String value);
    /**
     * Holds the requested rate between AudioRecorder_Start and the permission callback, which runs
     * later on the UI thread.
     */
    private int mAudioRecordRate = 0;
	
	public JNIApp() {
		
	}
		
	public String getProperty(String key) {
		return mProperties.get(key);
	}

	public void setProperty(String key, String value) {
		mProperties.put(key, value);
	}
	
	/**
	 * Does the full setup once. Later calls only refresh mScreenWidth and mScreenHeight. If
	 * extraction fails, bInited stays false and a later call runs the whole block again.
	 */
	public void initApp(int w,int h) { 
		mScreenWidth = w;
		mScreenHeight = h;
		if( !bInited ) {
			File dir = null;			
			File filesdir = mMainActivity.getFilesDir();
			if( !filesdir.exists() ) {
				filesdir.mkdirs();
			}
			// Marker file in internal storage. Once it exists and is readable, the internal files
			// directory is used even when external storage is available, so a choice made on an
			// earlier launch holds on later ones.
			File flagfile = new File(filesdir, "usefilesdir.dat");
			if( flagfile.exists() && flagfile.canRead() ) {
				dir = mMainActivity.getFilesDir();				
			}
			if( null == dir ) {			
				try {					
					// getExternalFilesDir can return null, for example when shared storage is not
					// mounted. That null, like a thrown exception, leads to the internal fallback
					// below.
					dir = mMainActivity.getExternalFilesDir(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if( null == dir ) {
                dir = mMainActivity.getFilesDir ();
                try {
					// Writing the marker makes the internal fallback permanent for later launches.
					// A failure to create it is ignored, so the choice is simply made again next
					// time.
					flagfile.createNewFile();                	
                } catch (Exception e) {
				}
			}			
			if( !dir.exists() ) {
				dir.mkdirs();
			}
			// extractCacheFile unpacks into the cache subdirectory, and recordings go into the
			// temp subdirectory.
			mCacheDir = new File(dir, "cache");
			mCacheDir.mkdirs();
			mTempDir = new File(dir, "temp");
			mTempDir.mkdirs();
			mHttpHub = new JNIHttpHub(this);
			mHttpHub.initThread(3);
			mGraphUtils = new JNIGraphUtils(mMainActivity);
			mLocation = new JNILocation(this);
			mCamera = new JNICamera(this);
			// Hands the asset manager to the native stream layer before nativeInit runs.
			JNIStream.nativeSetAssetManager( mMainActivity.getAssets() );
			// set default font
			String fontname = getProperty("FontName");	    
		    // An empty or missing FontName keeps the default typeface. A font that fails to load
		    // is logged and the default is kept.
		    if( !TextUtils.isEmpty(fontname) ) {
		    	try{
		    	    mGraphUtils.setFontFace(Typeface.createFromAsset(mMainActivity.getAssets(), fontname));  
		    	} catch (Exception e) {
		 	        e.printStackTrace();
		 	    }
		    }   
		    
		    // try to get devid
		    int sdkversion = Integer.parseInt(Build.VERSION.SDK);
		    // Below API 23 the MAC address and device ID are read and sent. From API 23 on, both
		    // properties are sent as empty strings and the udid is only ever generated.
		    if( sdkversion < Build.VERSION_CODES.M ) {
		    
		    	String macaddr = null;
				WifiManager wm = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			    if( wm != null && wm.getConnectionInfo() != null ) {
			        try {
			    	    macaddr = wm.getConnectionInfo().getMacAddress();			    
			        } catch (Exception e) {			    
			        }
			     }
				if( !TextUtils.isEmpty(macaddr) ) {
					nativeAddProperty("MACADDR",macaddr);
				}
			       
				//got the device id
				String did = null;
				try {
					TelephonyManager tel = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			        if ( null != tel ) {
					    did = tel.getDeviceId();	
				    }
				 } catch (Exception e) {
			     }  
				
				// IMEI falls back to the MAC address when no device ID is available. With neither,
				// the property is not sent on this path.
				if( !TextUtils.isEmpty(did) ) {
					nativeAddProperty("IMEI",did);
				}
				else if( !TextUtils.isEmpty(macaddr) ) {
					nativeAddProperty("IMEI",macaddr);
				}
				
				// getSecurity returns null both when the key is absent and when reading fails. In
				// either case an identifier is obtained or generated and written back.
				mOpenUDID = getSecurity("udid");	
				if( null == mOpenUDID ) {
					OpenUDID.syncContext(mMainActivity.getApplicationContext());
					mOpenUDID = OpenUDID.getOpenUDIDInContext();
					if( TextUtils.isEmpty(mOpenUDID) ) {
						mOpenUDID = OpenUDID.generateOpenUDID();
					}
					setSecurity("udid", mOpenUDID);
				}
				nativeAddProperty("OpenUDID",mOpenUDID);
				
		    }
		    else
		    {
		    	nativeAddProperty("IMEI","");
				nativeAddProperty("MACADDR","");
				
				mOpenUDID = getSecurity("udid");	
				if( null == mOpenUDID ) {
					mOpenUDID = OpenUDID.generateOpenUDID();	
					setSecurity("udid", mOpenUDID);
				}
				nativeAddProperty("OpenUDID",mOpenUDID);
		    }
		    
			// get system version
			nativeAddProperty("DeviceID", String.format("%d", sdkversion));
			// get package name
			String packagename = mMainActivity.getPackageName();
			nativeAddProperty("Identifier", packagename);
			// get app version
			try {
				nativeAddProperty("AppVersion", mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionName);
			} 
			catch (Exception e) {
				nativeAddProperty("AppVersion", "0");
			}
			// HasCamera is added only when at least one camera exists. Native code sees no
			// property at all otherwise, not a "no" value.
			if( Camera.getNumberOfCameras() > 0 ) {
				nativeAddProperty("HasCamera", "yes");
			}
			// get device model
			nativeAddProperty("DeviceModel", Build.MODEL);	
			// get version code
			try {
				PackageInfo pi = mMainActivity.getPackageManager().getPackageInfo(packagename,0);
				mVersionCode = pi.versionCode;
				nativeAddProperty("AppVersionCode", String.valueOf(mVersionCode));
			} catch (Exception e) {
				nativeAddProperty("AppVersionCode", "0");
			}
			// cpu info
			String cpuinfo = getCpuName();
			if( !TextUtils.isEmpty(cpuinfo) ) {
				nativeAddProperty("CPUInfo", cpuinfo);
				// mCpuSpeed must be set here, before extractCacheFile and nativeInit, because
				// nativeInit receives it.
				if( -1 != cpuinfo.indexOf("Hisilicon Kirin")) {
					mCpuSpeed = 100;
				}
			}
			
			if( mMainActivityListener != null ) { mMainActivityListener.onAppStart();};

			// extractCacheFile returns true only when unpacking failed. Native init is then
			// skipped, bInited stays false, and the error dialog ends the app.
			if( !extractCacheFile() ) {
			    // Portrait, sensor portrait and reverse portrait pass ori 1; the three landscape
			    // variants pass 2. Any other requested orientation reaches none of these calls,
			    // yet bInited is still set below.
			    if( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 1, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
			    else if( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 1, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
			    else if( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 2, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
			    else if( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 1, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
			    else if( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 2, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
			    else if( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ) {
			    	nativeInit(w, h, 2, dir.getAbsolutePath(), mDisplayMetrics.densityDpi,mCpuSpeed,mUITop);
			    }
				bInited = true;
			}			
		}		
	}		
	
	/**
	 * Frees native state first, then stops the HTTP worker threads, then clears both flags so a
	 * later initApp runs the full setup again.
	 */
	public void freeApp() {
		nativeFree();
		mHttpHub.freeThreads();
		bQuit = false;
		bInited = false;
	}
	
	/**
	 * Order per call: queued input events, HTTP results, music completion, a pending opened file,
	 * each live AR object, the native update, then the quit check. Checking bQuit last lets that
	 * pass's native update finish before native state is freed.
	 */
	public void update() {
		if( bInited ) {		    
			mEvent.DispatchEvent();
			mHttpHub.Update();
			mMusicPlayer.checkDone();
			if( mReceiveFileOpened ) {
				// The flag is cleared before the path is read, so a file opened during this pass
				// raises the flag again and is delivered on the next pass.
				mReceiveFileOpened = false;
				try {
					File file = new File(mFilePath);
					// File.length returns 0 for a missing file. The long result is narrowed to int
					// for the native call.
					nativeOnFileOpened(mFilePath,(int)file.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for(JNIAR ar : mLivingARs) {
				ar.updateAR();
			}
			nativeUpdate();		
			if( bQuit ) {
				freeApp();
			}
		}		
	}
	public void draw() {
		if( bInited ) {
			nativeDraw();
		}	
	}
	public void onKeyEvent(int evtype, int keycode) {
		if( bInited ) {
			nativeKeyEvent( evtype, keycode );
		}
	}
	public void onPenEvent(int touchid, int evtype, int x, int y, int size) {
		if( bInited ) {
			nativePenEvent(touchid , evtype, x , y ,size);
		}
	}
		
	public void onAccEvent(double x,double y, double z) {
		if( bInited ) {
			nativeAccEvent(x,y,z);
		}
	}
	
	/**
	 * Calls native code directly on the caller's thread. onResume instead queues the same native
	 * call onto the GL thread.
	 */
	public void onEGLResume() {
	    nativeOnResume();		
	}
	
	public void onEGLPause() {
	    nativeOnPause();		
	}
	
	public void onLineInput(int mode, String text) {
	    nativeOnLineInput(mode, text);		
	}
	
	public void onOpenOrTakeDone(String filepath) {
		// The path is stored first, so the GL thread never sees the flag with the old path.
		mFilePath = filepath;
		// update consumes this flag on its next pass.
		mReceiveFileOpened = true;		
	}
	
	/**
	 * Runs the native call later on the GL thread through queueEvent. Before the GL view exists
	 * the event is dropped. The keyboard, edit box, ad, camera, record and location callbacks
	 * below follow the same pattern.
	 */
	public void onHoverEditEvent(final int event, final String text, final int cursor) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnHoverEditEvent(event,  text, cursor);
				}});
		}
	}
	
	public void OnKeyBoardShowUp(final int height,final int animationtime) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnKeyBoardShowUp(height, animationtime);
				}});
		}
	}
	
	public void OnKeyBoardSize(final int height, final int type) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnKeyBoardSize(height, type);
				}});
		}
	}

    /**
     * Applies the immersive flags 200 ms later on the UI thread. It does nothing while files are
     * unpacking, before the GL view exists, or below API 19. Each call replaces the last Timer,
     * and its thread, with a new one.
     */
    public void hideSystemUI() {
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mExtracting is checked when the runnable runs, 200 ms after the call,
                        // not when hideSystemUI is called.
                        if( !mExtracting ) {
                            if ( (mGLView!=null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ) {
                                // With no measured top inset, the status bar is hidden too. With
                                // an inset, FULLSCREEN is left out so the status bar stays visible
                                // over the space the layout reserved.
                                if ( mUITop == 0) {
                                    mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                                }
                                else {
                                    mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                                }
                            }
                        }
                    }
                });
            }
        }, 200);
    }
	
	public void OnKeyBoardHideDown(final int animationtime) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnKeyBoardHideDown(animationtime);
				}});
		}
	}
	
	public void OnEditBoxSize(final int width, final int height) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnEditBoxSize(width, height);
				}});
		}
	}
	
	public void OnAdRewarded(final float amount) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnAdRewarded(amount);
				}});
		}
	}
	
	public void OnAdInterstitialAdEvent(final int event) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnAdInterstitialAdEvent(event);
				}});
		}
	}
	
	public void OnAdVideoAdEvent(final int event) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnAdVideoAdEvent(event);
				}});
		}
	}	

	/**
	 * Builds a RelativeLayout holding a FrameLayout for the game and, on top, the splash image,
	 * then creates the helpers. The GL view is created later, in the layout listener.
	 */
	public void onCreate(final Activity activity,MainActivityListener listener) {
		mMainActivity = activity;
		mMainActivityListener = listener;
        PermissionHelper.setup(activity);
        // Read before the layout is built, so this property must be set before onCreate.
        String autohide = getProperty("AutoHideSplashScreen");
        if( !TextUtils.isEmpty(autohide) ) {
            mAutoHideSplashScreen = Boolean.valueOf(autohide);
        }
		mMainLayout = new RelativeLayout(mMainActivity);
	    mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        if ( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT ) {
            mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
	    mGameFrame = new FrameLayout(mMainActivity);
	    mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    // Runs on each layout pass until mGLView exists and does nothing afterwards. On the first
	    // pass, a visible-frame top above 0 is stored in mUITop, translucent bars are switched on,
	    // and the method returns. The next pass then creates the view. For example, a top of 63 px
	    // gives mUITop 63, and the GL view appears one pass later. With a top of 0, the view is
	    // created on the first pass.
	    mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				if (mGLView==null) {
					if(!mShouldCreateGLView) {
						Rect rectangle = new Rect();
				        mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
				        if ( rectangle.top > 0 ) {
					        mUITop = rectangle.top;
					        if ( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT ) {
                                mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                                mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					        }
					        if ( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP ) {
                                mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                mMainActivity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
		                    }
					        mShouldCreateGLView = true;
					        return;
					    }
					}
					mGLView = new GLView(JNIApp.this);
					mGLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Index 0 places the GL view beneath any other children of the game frame,
					// such as views that helpers add later.
					mGameFrame.addView(mGLView, 0);
				}
			}
	    });
	    mMainLayout.addView(mGameFrame);

		// Added after the game frame and brought to front, so the splash image covers the GL view
		// until message 4 or hideSplashScreen removes it.
		setupBackGround();
		mMainActivity.setContentView(mMainLayout);
		mEvent = new JNIEvent(this);
		mAudio = new JNIAudio();
		mMusicPlayer = new JNIMusicPlayer(this);
		mMoviePlayer = new JNIMoviePlayer(this);
		mDialog = new JNIDialog(this);
		mPhoto = new Photo(this);
		mAdSystem = new JNIAdSystem(this);
		mLocalPushNotification = new LocalPushNotification(mMainActivity);
		// Fills mDisplayMetrics, whose densityDpi initApp passes to nativeInit. initApp must
		// therefore follow onCreate.
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	}
	
	public void onDestroy() {
		// Cleared before the notification helper is freed. The same flag is also cleared in
		// exitApp and when focus is lost.
		AlarmReceiver.mAppRunning = false;		
		mLocalPushNotification.free();
	}
	
	public void onStart() {
		
	}
	
	public void onStop() {
		
	}
	
	/**
	 * The GL view is resumed first, and the native resume is queued so it runs on the GL thread
	 * after that.
	 */
	public void onResume() {
		if( mGLView != null ) {
			mGLView.onResume();
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnResume();
				}});	
		}
		if( mAdSystem != null ) {
			mAdSystem.onResume();
		}			
	}
	
	public void onPause() {
		// The dialog helper is paused before the GL view and the ads.
		if( mDialog != null ) {
			mDialog.onPause();
		}
		if( mGLView != null ) {
			mGLView.onPause();
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnPause();
				}});	
		}			
		if( mAdSystem != null ) {
			mAdSystem.onPause();
		}			
	}
	
	/**
	 * Acts only when focus actually changes, so repeated calls with the same value are ignored.
	 * Gaining focus resumes audio, music, GL rendering and ads, and hides the system UI again.
	 * Losing focus pauses the same parts in the same order.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    if( mWindowFocused != hasFocus ) {
	        if( hasFocus ) {
	    	    if( mAudio != null ) {
	    		    mAudio.onResume();
	    	        }
	            if( mMusicPlayer != null ) {
                    mMusicPlayer.onResume();
                }
	    		AlarmReceiver.mAppRunning = true;
	            if( mGLView != null ) {
	        	    // This is separate from the onResume and onPause lifecycle pause and is driven
	        	    // only by window focus.
	        	    mGLView.pauseOnMainThread(false);
	            }
	            
                if( mAdSystem != null ) {
                    mAdSystem.onResume();
                }
                hideSystemUI();
	        }
	        else {
	        	if( mAudio != null ) {
	    		    mAudio.onPause();
	    	    }
	            if( mMusicPlayer != null ) {
                    mMusicPlayer.onPause();
                }
	    	    AlarmReceiver.mAppRunning = false;
	            if( mGLView != null ) {
	        	    mGLView.pauseOnMainThread(true);
	            }
	                
	            if( mAdSystem != null ) {
	        	    mAdSystem.onPause();
	            }	        
	        }
	        mWindowFocused = hasFocus;
	    }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( mPhoto != null ) {
			mPhoto.onActivityResult(requestCode, resultCode, data);
		}			
	}
	
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		return mEvent.onKeyDown(keyCode, event);	
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
            // The volume keys can bring back the system bars, so immersive mode is requested again
            // after either key is released.
            if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
                hideSystemUI();
            }
    		return mEvent.onKeyUp(keyCode, event);
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {		
		return mEvent.onKeyLongPress(keyCode, event);		
	}
	
	public boolean onTouchEvent(MotionEvent event) {		
		return mEvent.onTouchEvent(event);		
	}		
	
	/**
	 * Safe to call from any thread here because finish is posted to the UI thread. Native state is
	 * freed later, by the next update that sees bQuit.
	 */
	public void exitApp() {
		AlarmReceiver.mAppRunning = false;		
		bQuit = true;
		mMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				mMainActivity.finish();
			}});		
	}	
	
	/**
	 * Opens any URI with ACTION_VIEW. A failure, such as no activity handling the scheme, is
	 * logged and otherwise ignored.
	 */
	public void shellExec(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mMainActivity.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUpdateSpeed(int time) {
		if( mGLView != null ) {
			mGLView.setUpdateSpeed(time);
		}			
	}
	
	/**
	 * ori 1 asks for portrait and ori 2 for landscape. The call returns early when the current
	 * request is already in that family. Example: ori 2 while the request is PORTRAIT sends
	 * message 2, which sets SENSOR_LANDSCAPE. ori 2 while it is REVERSE_LANDSCAPE does nothing.
	 * Other ori values pass both checks, so the handler ignores the message but the GL view is
	 * still notified.
	 */
	public void setOrientation(int ori) {
        if( 1 == ori && ( mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) ) {
            return;
        }
        if( 2==ori && ( mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) ) {
            return;
        }

        mOrientationHandler.sendEmptyMessage(ori);
        if( mGLView != null ) {
                mGLView.onOrientationChanged();
        }
	}
	
	public Object getGraphUtils() {
		return mGraphUtils;
	}
	
	public Object getAppContext() {
		return mMainActivity.getApplicationContext();
	}

	public void startAudioDevice() {
		mAudio.startDevice();
	}

	public void stopAudioDevice() {
		mAudio.stopDevice();
	}

	public void resetAudioDevice(int samplerate, int sampleprebuffer, int isstereo) {
		mAudio.reset(samplerate, sampleprebuffer, isstereo);
	}
	
	public int playMusic(String url, int offset, int loopcount) {
		return mMusicPlayer.play(url, offset, loopcount);
	}
	
	public void pauseMusic() {
		mMusicPlayer.pause();
	}
	
	public void resumeMusic() {
		mMusicPlayer.resume();
	}
	
	public void stopMusic() {
		mMusicPlayer.stop();
	}
	
	public void setMusicVolume(int volume) {
		mMusicPlayer.setVolume(volume);
	}

	/**
	 * Returns whatever object the HTTP hub creates for the request.
	 */
	public Object httpRequest(String url,int cobj,int priority,int async,int flag) {
		return  mHttpHub.request(url, cobj, async, priority, flag);
	}

	public void setHttpProxy(String value) {
	}

	public void startAcc() {
		mEvent.startAcc();
	}

	public void stopAcc() {
		mEvent.stopAcc();
	}
	
	public float getBatteryLevel() {
		// The battery's sticky broadcast holds the current level; without one the last level stays.
		Intent battery = mMainActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			// Level divided by scale. For example, level 45 with scale 100 gives 0.45. A missing
			// scale extra counts as 100, and a missing level counts as 0.
			mBatteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (float)battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}
		return mBatteryLevel;
	}

	public int getNetworkType() {
		WifiManager wm = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    // Returns 2 whenever Wi-Fi is switched on, even if it is not connected, and 1 in every
	    // other case.
	    if( wm != null && wm.isWifiEnabled() ) {
	    	return 2;
	    }
		return 1;
	}
	
	public String getLanguage() {
		try {
			// A string resource named Language in the app package overrides the device locale.
			// Without one, the result is the locale's toString, such as "en_US".
			int id = mMainActivity.getResources().getIdentifier("Language", "string", mMainActivity.getPackageName());
			if( id != 0 ) {
				return mMainActivity.getResources().getString(id);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    Locale locale = Locale.getDefault();
	    return locale.toString();
	}
	
	public String getCountryCode() {
		Locale locale = Locale.getDefault();
	    return locale.getCountry();			
	}
	
	/**
	 * Returns the first available locale whose country matches name, ignoring case, so "fr"
	 * matches a locale with country FR. Any unmatched name falls back to the default locale, whose
	 * own country name is then shown.
	 */
	private Locale getLocaleByName(String name)
	{
	    Locale[] locales = Locale.getAvailableLocales();  
	    for (Locale temp : locales) {
	        if (temp.getCountry().equalsIgnoreCase(name)) {
	            return temp;
	        }
	    }
	    return Locale.getDefault();
	}
	
	/**
	 * Shows the name of the country of code in the default locale's language.
	 */
	public String getCountryDisplayName(String code) {		
		Locale loc = Locale.getDefault();	    
		return getLocaleByName(code).getDisplayCountry(loc);
	}
	
	public int isSupportAR() {
		return JNIAR.isSupport(mMainActivity);
	}
	
	/**
	 * Registers the new object so update drives it. Only stopAR unregisters it.
	 */
	public Object createAR() {
		JNIAR ar = new JNIAR(mMainActivity);
		mLivingARs.add(ar);
		return ar;
	}
	
	public void startAR(Object obj,int texid,int width,int height) {
		JNIAR ar = (JNIAR)obj;
		ar.start(texid, width, height);
	}
	
	public void stopAR(Object obj) {
		JNIAR ar = (JNIAR)obj;
		ar.stop();
		mLivingARs.remove(ar);
	}
	
	public int updateAR(Object obj) {
		JNIAR ar = (JNIAR)obj;
		return ar.update();
	}
	
	public float[] getViewMatrix(Object obj) {
		JNIAR ar = (JNIAR)obj;
		return ar.getViewMatrix();
	}
	
	public float[] getProjMatrix(Object obj) {
		JNIAR ar = (JNIAR)obj;
		return ar.getProjMatrix();
	}
	
	public float[] getTexCoord(Object obj) {
		JNIAR ar = (JNIAR)obj;
		return ar.getTexCoord();
	}
	
	public Object createWebContainer(int cobj) {
		return new JNIWebContainer(this, cobj);
	}
	
	public  void webContainerLoad(Object obj, String url) {
		((JNIWebContainer)obj).load(url);
	}
	
	public  void freeWebContainer(Object obj) {
		((JNIWebContainer)obj).free();
	}

	/**
	 * Stores the value through a JNIDomain backed by a fixed file in the internal files directory,
	 * with 0L and false passed as the extra arguments. It returns 0 even when the write throws.
	 */
	public int setSecurity(String key, String value) {
		try {
			JNIDomain domain = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));			
			domain.setCookie(key, value,0L,false);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}	
	
	/**
	 * Returns null when the key is absent or reading the store fails, which initApp treats as "no
	 * udid yet".
	 */
	public String getSecurity(String key) {
		try {
			JNIDomain domain = new JNIDomain(new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat"));			
			return domain.getCookie(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes to preferences named group.<groupname> inside the com.norterel.shareddata package
	 * context. Returns -1 when that context or its preferences cannot be opened.
	 */
	public int setSharedData(String groupname,String key, String value) {
		try {
	        Context c = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
	        SharedPreferences pref = c.getSharedPreferences(String.format("group.%s", groupname), Context.MODE_WORLD_READABLE);
	        SharedPreferences.Editor edit = pref.edit();
	        edit.putString(key, value);
	        edit.commit();			
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Opens the same package context and group preferences as setSharedData. It returns null for a
	 * missing key and for any failure to open the context.
	 */
	public String getSharedData(String groupname,String key) {
		try {
	        Context c = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
	        SharedPreferences pref = c.getSharedPreferences(String.format("group.%s", groupname), Context.MODE_WORLD_READABLE);
	        return pref.getString(key, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Codes: 0 vibrates for 200 ms, 1 for 10 ms, 2 for 50 ms, and 3 plays a pattern of 0 ms wait,
	 * 10 ms on, 30 ms off, 10 ms on, without repeating (-1). Any other code does nothing, as does
	 * a missing VIBRATE permission.
	 */
	public void vibrate(int interval) {
		try {
			if( PermissionHelper.checkPermissions(new String[]{"android.permission.VIBRATE"}) ) {
			    Vibrator vibrator=(Vibrator)mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
			    switch( interval ) {
			    case 0:
			    	vibrator.vibrate(200);
			    	break;
			    case 1:
			    	vibrator.vibrate(10);
			    	break;
			    case 2:
			    	vibrator.vibrate(50);
			    	break;
			    case 3:
			    	vibrator.vibrate(new long[]{0,10,30,10},-1);
			    	break;
			    }
			}			
		} catch (Exception e) {
		}
	}
	
	public void vibrateEx(int time,float tension) {
		try {
			if( PermissionHelper.checkPermissions(new String[]{"android.permission.VIBRATE"}) ) {
			    Vibrator vibrator=(Vibrator)mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
			    // Scales time by tension: 100 ms at tension 1.5 becomes 100 + 50 = 150 ms. The
			    // added part is truncated toward zero, so 100 ms at 0.995 stays 100. Any result of
			    // 0 or less, such as tension 0, skips vibrating.
			    time = time + (int)(time*(tension-1.0));
			    if( time > 0 ) {
			        vibrator.vibrate(time);
			    }
			}			
		} catch (Exception e) {
		}
	}

	public int isAppInstalled(String urlscheme) {
		try {
		    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(urlscheme+"://"));
		    List<ResolveInfo> list = mMainActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		    if( list.size() > 0 ) {
			    return 1;
		    }			
		} catch (Exception e) {
		}
		return 0;
	}
	
	public void initAd() {
		mAdSystem.initAd();		
	}
	
	public void freeAd() {
		mAdSystem.freeAd();	
	}
	
	public void showAd(int top,int pos) {
		mAdSystem.showAd(top, pos);
	}
	
	public void hideAd() {
		mAdSystem.hideAd();
	}
	
	public void getAdSize(int[] size) {
		mAdSystem.getAdSize(size);
	}
	
	public void popupAd() {
		mAdSystem.popupAd();
	}
	
	public void showRewardedVideo() {
		mAdSystem.showRewardedVideo();
	}
	
	public int hasRewardedVideo() {
		return mAdSystem.hasRewardedVideo();
	}
	
	public void startLineInput(int mode, String title, String btntext1,
			String btntext2) {
		mDialog.startLineInput(mode, title, btntext1, btntext2);
	}

	public void stopLineInput() {
		mDialog.stopLineInput();
	}

	public void showAlertDialog(String title, String btntext) {
		mDialog.alert(title, btntext);
	}
	
	public int showConfirmDialog(String title, String btntext1, String btntext2) {
		return mDialog.confirm(title, btntext1, btntext2);
	}
	
	public String showPromptDialog(String title, String value, String btntext1, String btntext2) {
		return mDialog.prompt(title, value, btntext1, btntext2);
	}
	
	public int showMenu(String title, Object[] list, String canneltext) {		
		return mDialog.menu(title, list, canneltext);
	}
	
	/**
	 * Returns 0 whether or not sending succeeded, because exceptions are swallowed.
	 */
	public int sendSMS(String dest, String text) {
		try {
			SmsManager smsmanager = SmsManager.getDefault();
			smsmanager.sendTextMessage(dest, null, text, null, null);			
		} catch (Exception e) {
		}
		return 0;
	}

	public int pickDate(String mode, int[] outdate, int year, int month, int day,
			int minyear, int minmonth, int minday) {
		return mDialog.pickDate(mode, outdate, year, month, day, minyear, minmonth, minday);
	}
	
	public int pickTime(String mode, int[] outtime) {
		return mDialog.pickTime(mode, outtime);
	}	
	
	public void takePhoto(String savepath, int type, int w, int h, int edit) {
		mPhoto.takePhoto(savepath, type, w, h, edit);
	}
		
	public void openFile() {
		mDialog.openFile();
	}	
		
	public int login(String title, String uidtext, String pwdtext, Object[] uidpwd,
			String btntext1, String btntext2) {		
		return mDialog.login(title, uidtext, pwdtext, uidpwd, btntext1, btntext2);
	}
	
	public void openWebDialog(String url) {
		mDialog.openWebDialog(url);
	}
	
	/**
	 * The permission request runs on the UI thread. Only after all three permissions are granted
	 * is the file copied into a GameImages folder on external storage, named IMG_ plus a
	 * yyyyMMdd_HHmmss timestamp. A media-scan broadcast is then sent so galleries list it.
	 */
	public void saveImageToGallery(final String path) {
		mMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PermissionHelper.requestPermissions(new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					new PermissionHelper.PermissionCallback() {
						@Override
						public void onPermissionResult(boolean granted) {
							if( granted ) {
								try
								{
									File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "GameImages");									
									if (!mediaStorageDir.exists()) {
										mediaStorageDir.mkdirs();
									}
									String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
									File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");      
									JNIOSKit.copyFile(path, mediaFile.getAbsolutePath());
									mMainActivity.sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
													.parse("file://"
															+ mediaFile.getAbsolutePath()))); 
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
					}
				);

			}});

	}

	/**
	 * Needs no permission request here. It inserts a MediaStore row for the existing file, always
	 * labelled video/mp4, using the raw column names, then asks the media scanner to scan the
	 * path.
	 */
	public void saveVideoToGallery(final String path) {
		mMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File file = new File(path);
					long time = System.currentTimeMillis();
			        ContentValues values = new ContentValues();
			        values.put("title", file.getName());
			        values.put("_display_name", file.getName());
			        values.put("mime_type", "video/mp4");
			        values.put("datetaken", Long.valueOf(time));
			        values.put("date_modified", Long.valueOf(time));
			        values.put("date_added", Long.valueOf(time));
			        values.put("_data", file.getAbsolutePath());
			        values.put("_size", Long.valueOf(file.length()));
			        mMainActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			        mMainActivity.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
							.parse("file://"
									+ path))); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}
	
	public void hoverEditStart(String text, 
			                   int x, int y, int w, int h, 
			                   int px,int py, 
			                   int cursor, int fontsize,
			                   int minheight,
			                   int password,
			                   int ah, int av,
			                   int multiline,
			                   int returntype,
			                   int autoresize,
			                   int maxlines,
			                   int emoji,
			                   int returnkeytype,
			                   int limit,
			                   int selectall,
			                   float tr,float tg,float tb,float ta) {
		mDialog.hoverEditStart(text, 
							   x,y,w,h, 
							   px,py, 
							   cursor, fontsize, 
							   minheight,password,
							   ah,av,multiline,returntype,
							   autoresize,
							   maxlines,
							   emoji,
                               returnkeytype,
                               limit,
                               selectall,
							   tr,tg,tb,ta);		
	}
		
	public String hoverEditEnd(int[] outcursorpos) {
		// Edit-box input may have shown the system bars, so immersive mode is requested again
		// before the text is returned.
		hideSystemUI();
		return mDialog.hoverEditEnd(outcursorpos);
	}
	
	public void hoverAdjustPos(int x, int y) {
		mDialog.hoverAdjustPos(x, y);		
	}
	
	public void hoverSetText(String text, int cursor) {
		mDialog.hoverSetText(text, cursor);		
	}

	public Object createDataChannel(int cobj) {
		return new JNIDataChannel(cobj);
	}
	
	public String getPasteboardValue() {
		try {
		    ClipboardManager cmb = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
		    // An empty clipboard returns null from getText. toString then throws, and the catch
		    // turns that into a null result.
		    return cmb.getText().toString();
		 } catch (Exception e) {
			 return null;
		 }  
	}
	
	public void setPasteboardValue(String value) {
		try {
		    ClipboardManager cmb = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
		    cmb.setText(value);
		 } catch (Exception e) {
		 } 
	}

    public void scheduleLocalByDate(int y,int m,int d,int h,int mi,int s,String todo,String msg,
                                    String desc,String userdata) {
        mLocalPushNotification.scheduleLocal(y, m, d, h, mi, s, todo, msg, desc, userdata);
    }
	
	public void scheduleLocalByInterval(int interval,String todo,String msg,String desc,String userdata) {
        mLocalPushNotification.scheduleLocal(interval, todo, msg, desc, userdata);
	}
	
	public void cancelLocal(String todo) {
        mLocalPushNotification.cancelLocal(todo);
	}
	
	public void cancelAllLocal() {
        mLocalPushNotification.cancelAllLocal();
	}

	public void playMovie(String path,int offset,int x,int y,int w,int h) {
		mMoviePlayer.play(path, offset, x, y, w, h);
	}
	
	public void stopMovie() {
		mMoviePlayer.stop();
	}

	/**
	 * Encodes one UTF-16 unit as GBK and packs the bytes into a char. A one-byte result is cast
	 * directly. Two bytes are packed low byte first, so bytes 0xB0 then 0xA1 give 0xA1B0. Any
	 * exception yields 0.
	 */
	public char unicode16ToGBK(char str) {  
		char gbstr = 0;
	    try {  
	        String ch = String.valueOf(str);  
	        byte[] bb = ch.getBytes("GBK");  
	        if(1 == bb.length){
	        	gbstr = (char)bb[0];
	        }
	        else if(2 == bb.length){        	
	        	// low byte first, high byte second
	        	gbstr = (char)((bb[0] & 0xFF) | ((bb[1] & 0xFF) << 8));
	        } 
	        return gbstr;   
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    return gbstr;
	}
	
	public void showSplashScreen() {
        // Does nothing when auto-hide is on or a splash image is already showing. Otherwise it
        // reloads Default.png on the UI thread and lays it over everything.
        if( !mAutoHideSplashScreen ) {
            if( mBackGround == null ) {
                mMainActivity.runOnUiThread(new Runnable()  {
                    public void run() {
                        Drawable backgroundimage = null;
                        AssetManager assets = mMainActivity.getAssets();
                        InputStream is = null;
                        try  {
                            is = assets.open("Default.png");
                            backgroundimage = Drawable.createFromStream(is, null);
                        } catch (Exception e)  {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {is.close();} catch (Exception ex) {ex.printStackTrace();}
                            }
                        }
                        if( backgroundimage != null ) {
                            mBackGround = new ImageView(mMainActivity);
                            mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            mBackGround.setImageDrawable(backgroundimage);
                            mBackGround.setScaleType(ImageView.ScaleType.FIT_XY);
                            mMainLayout.addView(mBackGround);
                            mBackGround.bringToFront();
                        }
                    }
                });
            }
        }		
	}
	
	public void hideSplashScreen() {
		// Posted to the UI thread, so it can be called from any thread. It does nothing when no
		// splash image is present.
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if( mBackGround != null ) {
        			mMainLayout.removeView(mBackGround);  
        			mBackGround = null;				
        		}				
			}});
	}
	
	public void cameraStart(final int position) {
		// Start, stop and autofocus changes run on the UI thread. The size getters below read the
		// camera helper directly on the caller's thread.
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mCamera.start(position);
			}});
	}

	public void cameraStop() {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mCamera.stop();
			}});
	}

	public void cameraSetAutoFocus(final int autoforus) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mCamera.setAutoFocus(autoforus);
			}});
	}
	
	public int cameraWidth() {
		return mCamera.cameraWidth();
	}
	
	public int cameraHeight() {
		return mCamera.cameraHeight();
	}
	
	/**
	 * The frame array is captured by reference and read when the GL thread runs the event, not
	 * when it is queued.
	 */
	public void onCameraPreviewFrame(final byte[] data, final int width, final int height,final int orientation) {
		if( mGLView != null ) {
			mGLView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeOnCameraPreviewFrame(data,width,height,orientation);
				}});
		}		
	}
	
	/**
	 * Returns the value of the first /proc/cpuinfo line containing Hardware. It drops the first 8
	 * characters, keeps the text after the colon and trims it, so "Hardware\t: XYZ123" gives
	 * "XYZ123". Returns null when no such line exists or reading fails.
	 */
	static public String getCpuName() { 
	      try {
		      FileReader fr = new FileReader("/proc/cpuinfo");
		      BufferedReader br = new BufferedReader(fr);
		      String text;
		      while ((text = br.readLine()) != null) {
		      	int pos = text.indexOf("Hardware");
		      	if( -1 != pos ) {
		      		text = text.substring(8);
		      		pos = text.indexOf(':');
		      		if( -1 != pos && text.length() > 1 ) {
		      			text = text.substring(pos+1);
			      	}
			      	br.close();
			      	return text.trim();		      			      		
		      	}
		      }
		      br.close();
	      } 
	      catch (Exception ex) {
	      }
	      return null; 
	}
	
    /**
     * When Default.png is missing or cannot be decoded, mBackGround stays null, so the later
     * removal steps have nothing to do.
     */
    private void setupBackGround() {
    	Drawable backgroundimage = null;
        AssetManager assets = mMainActivity.getAssets();
        InputStream is = null;
        try  {
            is = assets.open("Default.png");
            backgroundimage = Drawable.createFromStream(is, null);
        } catch (Exception e)  {
        	e.printStackTrace();
        } finally {
            if (is != null) {
                try {is.close();} catch (Exception ex) {ex.printStackTrace();}
            }
        }
        if( backgroundimage != null ) {
            mBackGround = new ImageView(mMainActivity);
            mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mBackGround.setImageDrawable(backgroundimage);
            mBackGround.setScaleType(ImageView.ScaleType.FIT_XY);
            mMainLayout.addView(mBackGround);
            mBackGround.bringToFront();
        }
    }
    
    /**
     * Returns true only when unpacking failed. It counts the non-directory entries in a first pass
     * over cache.zip, then extracts them into mCacheDir in a second pass, posting progress to the
     * extractfile handler. It runs on initApp's thread, so the handler's dialog updates are
     * processed only when that thread's looper gets to them.
     */
    private boolean extractCacheFile() {
    	String cachefilepath = "cache.zip";
    	boolean extractfailed = false;
    	String failedreason = "";
    	// The version marker ties the unpack to the app's versionCode. For example, versionCode 12
    	// gives v12.dat, so a new versionCode unpacks again.
    	File vf = new File(mCacheDir, String.format("v%d.dat", mVersionCode));
		if( vf.exists() ) {
		    // Already unpacked for this version, so only the splash image is removed.
		    extractfile.sendEmptyMessage(4);
		    return extractfailed;
		}
		InputStream is = null;
    	try
    	{
    		is = mMainActivity.getAssets().open(cachefilepath);
    	}
    	catch (Exception e1)
    	{
    		// No bundled archive means nothing to unpack and no failure. No marker is written, so
    		// the open is tried again on every launch.
    		return extractfailed;
		}
		
    	if( is != null  ) {
    		try
    		{
				if( mMainActivityListener != null ) { mMainActivityListener.onUnpackStart();};
    			extractfile.sendEmptyMessage(0);
    			// get file count
    			int total = 0;
    			ZipInputStream zis = new ZipInputStream(is);
    			if( zis != null ) {
    				for(ZipEntry ze=zis.getNextEntry();ze!=null;ze=zis.getNextEntry()) {
    					if( !ze.isDirectory() ) {
    					    total++;
    					}
    				}
    				zis.close();
    			}   			
    			is.close();	   
    			// Message 3 ends the counting dialog, and message 1 opens the counted one with
    			// total as its maximum.
    			extractfile.sendEmptyMessage(3);
    			extractfile.obtainMessage(1, total, 0).sendToTarget();
    			int count = 0;
    			is = mMainActivity.getAssets().open(cachefilepath);
    			if( is != null ) {
    				byte[] buffer = new byte[1024];
    				zis = new ZipInputStream(is);
    				if( zis != null ) {
    					for(ZipEntry ze=zis.getNextEntry();ze!=null;ze=zis.getNextEntry()) {
							String name = ze.getName();
							File file = new File(mCacheDir,name);
							// Directory entries only create folders. A file is written only if its
							// folder already exists, so a file whose folder has no earlier entry
							// makes the stream open throw, and the whole unpack counts as failed.
							if( ze.isDirectory() ) {
								if( !file.exists() ) {
									file.mkdirs();
								}
								continue;
							}
    						if( file.exists() ) {
    							// Removes any file left from a previous or interrupted unpack
    							// before it is rewritten.
    							file.delete();
    						}
    						FileOutputStream fos = new FileOutputStream(file);
    						int bytesRead = 0;
    						while((bytesRead=zis.read(buffer, 0, buffer.length))>-1) {
    							fos.write(buffer, 0, bytesRead);
    						}
    						fos.close();
    						count++;
    						// arg1 carries the running count of files written. For example, the
    						// 5th file of 20 sets the progress to 5.
    						extractfile.obtainMessage(2, count, 0).sendToTarget();
    						
     					}
    					zis.close();
    				}
    				is.close();
    			}
    			// The marker is written only after every entry has been written. An unpack
    			// interrupted part way leaves no marker and starts over on the next launch.
    			vf.createNewFile();
    		}
    		catch (Exception e)
    		{
    			extractfailed = true;
    			// The full stack trace text becomes the reason passed to onUnpackFailed.
    			StringWriter sw = new StringWriter();  
    		    e.printStackTrace(new PrintWriter(sw, true));  
                failedreason = sw.toString();  
    		}
    		// Both outcomes dismiss the dialog and remove the splash image (subject to auto-hide).
    		// Failure then shows the error dialog, whose dismissal ends the app.
    		extractfile.sendEmptyMessage(3);
    		extractfile.sendEmptyMessage(4);
    		if( extractfailed ) {
    			extractfile.sendEmptyMessage(5);
    			if( mMainActivityListener != null ) { mMainActivityListener.onUnpackFailed(failedreason);};
    		}
    		else
    		{
    			if( mMainActivityListener != null ) { mMainActivityListener.onUnpackEnd();};
    		}
    	}
    	return extractfailed;
    }
    
    RecordTask mRecordTask = null;
    /**
     * Records mono 16-bit PCM from the microphone into a WAV file in mTempDir on a background
     * thread. The header is written with zero sizes and patched when recording ends. Exactly one
     * AudioRecorder_OnRecordDone call is made per task.
     */
    class RecordTask extends AsyncTask<Void, Integer, Void>
    {
        private AudioRecord mAudioRecord = null;
        private int mAudioRecordRate = 0;
        private byte[] mBuffer = null;
        private int mPayloadSize = 0;
        private File mOutputFile = null;
        private RandomAccessFile mRandomAccessFile = null;
        private boolean mIsRecording = false;
        private boolean mAudioRecordNotifyDone = false;

        /**
         * AsyncTask.execute may run only once per instance, so each recording needs a new
         * RecordTask, which doAudioRecorderStart creates.
         */
        public void start(int rate) {
            mAudioRecordRate = rate;
            mIsRecording = true;
            execute();            
        }

        /**
         * Only clears the loop flag. The loop ends after the current read returns, and
         * doInBackground then finalizes the file and reports.
         */
        public void stop() {
            mIsRecording = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The name uses the milliseconds modulo 100000, so a clock ending in 12345 gives
                // record12345.wav. An older file with the same name is deleted first.
                mOutputFile = new File(mTempDir, String.format("record%d.wav",System.currentTimeMillis()%100000L));
                if( mOutputFile.exists() ) {
                    mOutputFile.delete();
                }
                mPayloadSize = 0;
                mAudioRecordNotifyDone = false;
                mRandomAccessFile = new RandomAccessFile(mOutputFile,"rw");
                mRandomAccessFile.setLength(0);
                // RandomAccessFile writes big-endian, and WAV fields are little-endian, hence the
                // reverseBytes calls. The layout is 44 bytes: RIFF with the size at offset 4,
                // WAVE, a 16-byte fmt chunk (format 1 PCM, 1 channel, rate, byte rate, block
                // align, bits), then data with its size at offset 40.
                mRandomAccessFile.writeBytes("RIFF");
                mRandomAccessFile.writeInt(0);
                mRandomAccessFile.writeBytes("WAVE");
                mRandomAccessFile.writeBytes("fmt ");
                mRandomAccessFile.writeInt(Integer.reverseBytes(16));
                mRandomAccessFile.writeShort(Short.reverseBytes((short)1));
                mRandomAccessFile.writeShort(Short.reverseBytes((short)1));
                mRandomAccessFile.writeInt(Integer.reverseBytes(mAudioRecordRate));
                // Byte rate is rate times 2 bytes per mono 16-bit sample, for example 16000 Hz
                // gives 32000.
                mRandomAccessFile.writeInt(Integer.reverseBytes(mAudioRecordRate*16/8));
                // Short.SIZE is 16 bits, so block align is 16*1/8 = 2 bytes and bits per sample is
                // 16.
                mRandomAccessFile.writeShort(Short.reverseBytes((short)(Short.SIZE*1/8)));
                mRandomAccessFile.writeShort(Short.reverseBytes((short)Short.SIZE));
                mRandomAccessFile.writeBytes("data");
                mRandomAccessFile.writeInt(0);
                // The minimum buffer size reported for this rate and format sizes both the read
                // buffer and the recorder's internal buffer.
                int minbuffersize = AudioRecord.getMinBufferSize(mAudioRecordRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mBuffer = new byte[minbuffersize];
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioRecordRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, minbuffersize);
                mAudioRecord.startRecording();
                while (mIsRecording) {
                    try {
                        int bytes = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                        if (bytes > 0) {
                            mRandomAccessFile.write(mBuffer, 0, bytes);
                            mPayloadSize += bytes;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            mRandomAccessFile.close();
                        } catch (Exception ex) {}
                        if( mOutputFile.exists() ) {
                            mOutputFile.delete();
                        }
                        try {
                            mAudioRecord.stop();
                            mAudioRecord.release();
                        } catch (Exception ex) {
                        }
                        if( !mAudioRecordNotifyDone ) {
                            mAudioRecordNotifyDone = true;
                            AudioRecorder_OnRecordDone(0,"");
                        }
                        return null;
                    }
                }
                if (null != mAudioRecord) {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                }
                if (null != mRandomAccessFile) {
                    // Patches the sizes: offset 4 gets 36 plus the payload (32000 bytes of audio
                    // gives 32036), and offset 40 gets the payload itself.
                    mRandomAccessFile.seek(4);
                    mRandomAccessFile.writeInt(Integer.reverseBytes(36+mPayloadSize));
                    mRandomAccessFile.seek(40);
                    mRandomAccessFile.writeInt(Integer.reverseBytes(mPayloadSize));
                    mRandomAccessFile.close();
                    mRandomAccessFile = null;
                }
                if( !mAudioRecordNotifyDone ) {
                    mAudioRecordNotifyDone = true;
                    // Success reports status 1 with the absolute path of the finished WAV file.
                    AudioRecorder_OnRecordDone(1,mOutputFile.getAbsolutePath());
                }
                return null;
                
            } catch (Exception e) {
                // Setup failures land here. mRandomAccessFile may still be null, and the resulting
                // exception from close is swallowed. Status 0 is reported unless a report was
                // already made.
                e.printStackTrace();
                try {
                    mRandomAccessFile.close();
                } catch (Exception ex) {}
                if (null != mAudioRecord) {
                    mAudioRecord.release();
                }
                if( !mAudioRecordNotifyDone ) {
                    mAudioRecordNotifyDone = true;
                    AudioRecorder_OnRecordDone(0,"");
                }
            }
           return null;
        }        
    }
    
    /**
     * Returns 0 at once, before recording starts. Recording begins only after the permission is
     * granted on the UI thread, and a denial is reported through AudioRecorder_OnRecordDone with
     * status 0.
     */
    public int AudioRecorder_Start(int rate) {
        mAudioRecordRate = rate;
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                PermissionHelper.requestPermissions(
                        new String[] { android.Manifest.permission.RECORD_AUDIO }, new PermissionHelper.PermissionCallback() {

                            @Override
                            public void onPermissionResult(boolean granted) {
                                if (granted) {
                                    doAudioRecorderStart(mAudioRecordRate);
                                } else {
                                    AudioRecorder_OnRecordDone(0, "");
                                }
                            }

                        });
            }
        });

        return 0;
    }
    
    private void doAudioRecorderStart(int rate) {
        mRecordTask = new RecordTask();
        mRecordTask.start(mAudioRecordRate);
    }
    
    /**
     * Signals the running task and drops the reference. The task finishes, writes the file and
     * reports on its own thread afterwards.
     */
    public int AudioRecorder_Stop() {
        try {
            if( mRecordTask != null ) {
                mRecordTask.stop();
                mRecordTask = null;
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Status 1 comes with a file path, and status 0 with an empty path for a failure or a denied
     * permission. The call is dropped if the GL view does not exist yet.
     */
    public void AudioRecorder_OnRecordDone(final int status,final String path) {
        if( mGLView != null ) {
            mGLView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeOnRecordDone(status,path);
                }});
        }
    }
    
    public int Location_Start() {
        // Start and stop run on the UI thread. The getters below read the location helper directly
        // on the caller's thread.
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {     
                mLocation.start();
            }});
        return 0;
    }
    
    public int Location_Stop() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {     
                mLocation.stop();
            }});
        return 0;
    }
    
    public double Location_getLatitude() {
        return mLocation.getLatitude();
    }
    
    public double Location_getLongitude() {
        return mLocation.getLongitude();
    }
    
    public double Location_getAltitude() {
        return mLocation.getAltitude();
    }
    
    public String Location_getCountry() {
        return mLocation.getCountry();
    }
    
    public String Location_getCity() {
        return mLocation.getCity();
    }
    
    public String Location_getAddress() {
        return mLocation.getAddress();
    }
    
    /**
     * The status is delivered to native code on the GL thread. It is dropped before the GL view
     * exists.
     */
    public void onLocationEvent(final int status) {
        if( mGLView != null ) {
            mGLView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeLocationOnEvent(status);
                }});
        }
    }
    
    /**
     * Like the other native methods, this must be provided by the loaded native library. Otherwise
     * the first call throws UnsatisfiedLinkError.
     */
    public native void nativeLocationOnEvent(int status);
}
