package com.norterel.android.kingof147;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.norterel.android.jgxcore.JNIApp;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Ads, the engine calling JNIApp. No ad server: every load ends in the SDK's failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AdsTest {
	private static AdView banner(JNIApp app) {
		for (int i = 0; i < app.mMainLayout.getChildCount(); i++) {
			if (app.mMainLayout.getChildAt(i) instanceof AdView) {
				return (AdView) app.mMainLayout.getChildAt(i);
			}
		}
		return null;
	}

	private static int count(String call) {
		return Collections.frequency(GameHost.engineLog(), "JNIApp.nativeOnAd" + call);
	}

	/**
	 * Runs the SDK's 60 s load timeout ahead until the engine has had n failures of each kind;
	 * bounded by that timeout in real time, which also ends a load.
	 */
	private static void failLoads(GameHost host, int n) throws Exception {
		long end = System.currentTimeMillis() + 70000;
		while (System.currentTimeMillis() < end && (count("InterstitialAdEvent(2)") < n || count("VideoAdEvent(2)") < n)) {
			Thread.sleep(250);
			ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
			host.flushGL();
		}
		assertEquals(n, count("InterstitialAdEvent(2)"));
		assertEquals(n, count("VideoAdEvent(2)"));
	}

	/**
	 * initAd adds a hidden banner that showAd places at the top or bottom and hideAd
	 * hides; pause/resume with it; popupAd and showRewardedVideo before a load ends report "not
	 * ready" (5), then the no-ad failure (2) comes; asked again, 5 and a new load that fails too;
	 * freeAd removes the banner.
	 */
	@Test
	public void adsReachEngine() throws Exception {
		GameHost host = GameHost.launch();
		JNIApp app = host.app;
		int[] size = new int[2];
		app.getAdSize(size);
		assertArrayEquals(new int[] {320, 50}, size);
		app.initAd();
		host.idle();
		AdView b = banner(app);
		assertEquals("ca-app-pub-0000000000000000/0000000000", b.getAdUnitId());
		assertEquals(View.GONE, b.getVisibility());
		app.showAd(1, 10);
		host.idle();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
		assertEquals(View.VISIBLE, b.getVisibility());
		assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(10, lp.topMargin);
		app.showAd(0, 5);
		host.idle();
		lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
		assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(5, lp.bottomMargin);
		app.hideAd();
		host.controller.pause().resume();
		host.idle();
		assertEquals(View.GONE, b.getVisibility());
		for (int n = 1; n <= 2; n++) {
			app.popupAd();
			app.showRewardedVideo();
			host.idle();
			host.flushGL();
			assertEquals(n, count("InterstitialAdEvent(5)"));
			assertEquals(n, count("VideoAdEvent(5)"));
			failLoads(host, n);
			assertEquals(0, app.hasRewardedVideo());
		}
		app.freeAd();
		host.idle();
		assertNull(banner(app));
	}
}
