package com.norterel.android.jgxcore;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface, and its own renderer. The surface size goes to initApp, and each
 * frame runs update then draw on the GL thread. Touches go to JNIApp.onTouchEvent.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private JNIApp mMainApp = null;
	// frame interval in ms set by setUpdateSpeed; 0 draws as fast as the display allows
	private int mUpdateSpeed = 0;
	private long mLastFrameTime = 0;
	private volatile boolean mPaused = false;

	public GLView(JNIApp app) {
		super(app.mMainActivity);
		mMainApp = app;
		setRenderer(this);
	}

	/**
	 * Stops (true) or restarts (false) the frames. While stopped the GL thread only renders on
	 * request, and a frame that still comes runs neither update nor draw.
	 */
	public void pauseOnMainThread(boolean pause) {
		mPaused = pause;
		setRenderMode(pause ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
	}

	public void setUpdateSpeed(int time) {
		mUpdateSpeed = time;
	}

	/**
	 * Nothing to do here: the new size arrives through onSurfaceChanged once the rotation is done.
	 */
	public void onOrientationChanged() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMainApp.onTouchEvent(event);
	}

	/**
	 * The engine's pause and resume reach it through JNIApp.onPause and onResume, which queue
	 * nativeOnPause and nativeOnResume here, so nothing is called for a new context.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mMainApp.initApp(width, height);
	}

	/**
	 * Waits out the rest of the frame interval, then runs one frame.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if( mPaused ) {
			return;
		}
		long wait = mLastFrameTime + mUpdateSpeed - SystemClock.uptimeMillis();
		if( wait > 0 ) {
			SystemClock.sleep(wait);
		}
		mLastFrameTime = SystemClock.uptimeMillis();
		mMainApp.update();
		mMainApp.draw();
	}
}
