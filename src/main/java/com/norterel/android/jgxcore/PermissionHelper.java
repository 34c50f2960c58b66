/*
 * Runs runtime permission requests against one stored Activity and reports a single yes or no to a
 * callback. setup must be called first, because every check and request uses that activity. Each
 * pending request gets its own code, counting up from 10000, and waits in a table until the
 * permission result for that code arrives; then the permissions are checked again and the callback
 * fires.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Hashtable;

public class PermissionHelper {
	static Activity mActivity = null;
	static int mRequestCodeCount = 10000;
	static Hashtable<Integer, PermissionsRequest> mCallbacks = new Hashtable<Integer, PermissionsRequest>();
	
	static public void setup(Activity activity) {
		mActivity = activity;
	}

	static public interface PermissionCallback {
		public void onPermissionResult(boolean result);
	}
	
	static public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Unknown codes are ignored; grantResults is not read, and the outcome comes from a fresh
		// check of all requested permissions.
		PermissionsRequest request = mCallbacks.get(requestCode);
		if (null != request) {
			mCallbacks.remove(requestCode);
			request.excuteCallback();
		}
	}
	
	static public void requestPermissions(String[] permissions, PermissionCallback callback) {
		if (null == callback || null == permissions) {
			return ;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When everything is already granted, the callback runs at once on the calling thread
			// and no dialog is shown.
			if (checkPermissions(permissions)) {
				callback.onPermissionResult(true);
			} else {
				int requestCode = mRequestCodeCount ++;
				PermissionsRequest request = new PermissionsRequest(permissions, callback, requestCode);
				mCallbacks.put(requestCode, request);
				ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
			}
		} else {
			// Below Android 6.0 permissions are granted at install time, so the result is always
			// true.
			callback.onPermissionResult(true);
		}
		
	}	
	
	static public boolean checkPermissions(String[] permissions) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(
						mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	private static class PermissionsRequest {
		String[] mPermissions = null;
		PermissionCallback mCallback = null;
		int mRequestCode = 0;
		public PermissionsRequest(String[] permissions, PermissionCallback callback, int requestCode) {
			mPermissions = permissions;
			mCallback = callback;
			mRequestCode = requestCode;
		}
		public void excuteCallback() {
			if (null != mCallback) {
				mCallback.onPermissionResult(PermissionHelper.checkPermissions(mPermissions));
			}
		}
	}
}
