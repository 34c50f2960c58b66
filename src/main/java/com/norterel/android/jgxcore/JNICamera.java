package com.norterel.android.jgxcore;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Camera preview for the engine. JNIApp calls start/stop/setAutoFocus on the UI thread; the
 * NV21 frames go to JNIApp.onCameraPreviewFrame with the preview size and the sensor orientation
 * (degrees, CameraInfo.orientation). A denied permission or a camera that cannot open reports
 * nothing: no frames come and the size stays 0.
 */
public class JNICamera implements Camera.PreviewCallback {
	/** start(position): 1 is the front camera, anything else the back one. */
	static public final int POSITION_BACK = 0;
	static public final int POSITION_FRONT = 1;

	private static final String TAG = "JNICamera";

	private JNIApp mMainApp = null;
	private Camera mCamera = null;
	// The preview needs a target; nothing draws this texture.
	private SurfaceTexture mTexture = null;
	private int mOrientation = 0;
	// Read from the engine's thread.
	private volatile int mWidth = 0;
	private volatile int mHeight = 0;
	private boolean mAutoFocus = false;
	// Set by start, cleared by stop, so a late permission answer after stop does nothing.
	private boolean mWanted = false;

	public JNICamera(JNIApp app) {
		mMainApp = app;
	}

	public void start(final int position) {
		mWanted = true;
		PermissionHelper.requestPermissions(new String[] { Manifest.permission.CAMERA },
				new PermissionHelper.PermissionCallback() {
					@Override
					public void onPermissionResult(boolean granted) {
						if (granted && mWanted) {
							open(position);
						}
					}
				});
	}

	public void stop() {
		mWanted = false;
		close();
	}

	/** Non-zero focuses continuously (or once, where only "auto" exists); 0 stops focusing. */
	public void setAutoFocus(int autofocus) {
		mAutoFocus = autofocus != 0;
		applyFocus();
	}

	public int cameraWidth() {
		return mWidth;
	}

	public int cameraHeight() {
		return mHeight;
	}

	private void open(int position) {
		close();
		int facing = position == POSITION_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		int id = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i ++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
				break;
			}
		}
		if (-1 == id) {
			Log.w(TAG, "no camera at position " + position);
			return ;
		}
		try {
			mCamera = Camera.open(id);
			mOrientation = info.orientation;
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mTexture = new SurfaceTexture(0);
			mCamera.setPreviewTexture(mTexture);
			// A new array per frame: the engine reads it later on its own thread.
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			mWidth = size.width;
			mHeight = size.height;
			applyFocus();
		} catch (Exception e) {
			Log.w(TAG, "cannot open camera " + id, e);
			close();
		}
	}

	private void close() {
		if (null != mCamera) {
			try {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			} catch (Exception e) {
			}
			mCamera.release();
			mCamera = null;
		}
		if (null != mTexture) {
			mTexture.release();
			mTexture = null;
		}
		mWidth = 0;
		mHeight = 0;
	}

	private void applyFocus() {
		if (null == mCamera) {
			return ;
		}
		try {
			Camera.Parameters params = mCamera.getParameters();
			List<String> modes = params.getSupportedFocusModes();
			if (null == modes) {
				return ;
			}
			mCamera.cancelAutoFocus();
			if (mAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				mCamera.setParameters(params);
			} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				// "auto" holds the focus until autoFocus is called.
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(params);
				if (mAutoFocus) {
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
						}
					});
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot set focus", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (null != data && camera == mCamera) {
			mMainApp.onCameraPreviewFrame(data, mWidth, mHeight, mOrientation);
		}
	}
}
