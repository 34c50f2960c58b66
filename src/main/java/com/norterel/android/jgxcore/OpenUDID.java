package com.norterel.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A random id for this install, kept in the app's shared preferences so it stays the same.
 */
public class OpenUDID {

	private static final String PREFS_NAME = "openudid";
	private static final String PREFS_KEY = "udid";
	private static String mOpenUDID = null;

	/**
	 * Reads the stored id, or stores a new one when there is none yet.
	 */
	public static void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mOpenUDID = prefs.getString(PREFS_KEY, null);
		if( null == mOpenUDID ) {
			mOpenUDID = generateOpenUDID();
			prefs.edit().putString(PREFS_KEY, mOpenUDID).commit();
		}
	}

	/**
	 * The id read by syncContext; null before it runs.
	 */
	public static String getOpenUDIDInContext() {
		return mOpenUDID;
	}

	/**
	 * A new random id: 20 random bytes as 40 lower-case hex digits.
	 */
	public static String generateOpenUDID() {
		byte[] bytes = new byte[20];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for( byte b : bytes ) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
