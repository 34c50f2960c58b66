package com.norterel.android.kingof147;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.norterel.android.jgxcore.JNIApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part for tests and the start: launches MainActivity and plays the GPU's part. */
public final class GameHost {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final JNIApp app;

	private GameHost(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.app = activity.mMainApp;
	}

	/**
	 * Builds and shows MainActivity, applies the manifest's orientation as Android does, lays it
	 * out, then gives the GL view a landscape surface.
	 */
	public static GameHost launch() throws Exception {
		// no Play services on this device: the ad-id lookup (Facebook SDK) fails at once
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		GameHost host = new GameHost(Robolectric.buildActivity(MainActivity.class).setup());
		ActivityInfo info = host.activity.getPackageManager().getActivityInfo(host.activity.getComponentName(), 0);
		host.activity.setRequestedOrientation(info.screenOrientation);
		host.idle();
		host.app.mGLView.onSurfaceCreated(null, null);
		host.app.mGLView.onSurfaceChanged(null, 1280, 720);
		host.idle();
		return host;
	}

	/** Binds the store stand-in for IabHelper's billing intent, as on a device with the store. */
	public static void bindStore(PlayStoreStandIn store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStoreStandIn.BIND_ACTION).setPackage(PlayStoreStandIn.PACKAGE),
				new ComponentName(PlayStoreStandIn.PACKAGE, "InAppBillingService"), store);
	}

	/** Runs n frames as the GL thread would, idling the main looper after each. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			app.mGLView.onDrawFrame(null);
			idle();
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the events queued on the GL thread so far have run. */
	public void flushGL() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		app.mGLView.queueEvent(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** The calls the engine stand-in logged, oldest first. */
	public static List<String> engineLog() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The first logged engine call starting with prefix, waiting up to ms while idling; null if none. */
	public String awaitEngine(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			for (String call : engineLog()) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
