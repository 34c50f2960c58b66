package com.ironsource.mediationsdk;

import android.app.Activity;

/**
 * Stand-in for the IronSource SDK, which isn't available here. Only the calls MainActivity
 * makes; they do nothing.
 */
public class IronSource {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
