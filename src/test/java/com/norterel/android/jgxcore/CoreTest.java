/*
 * Robolectric tests that launch the engine host through GameHost and check what follows: the
 * ordered native calls kept by GameHost.engineLog, the dialogs and activity state, and the log
 * lines posted to srv. Every test starts srv before it and stops it after. post() polls srv for
 * posts and keeps each one in seen, so a later lookup in the same test still finds it. since(n)
 * and inOrder() check only the calls made after a known point, in the given order, while other
 * calls may come between them.
 */
package com.norterel.android.jgxcore;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norterel.android.kingof147.GameHost;
import com.norterel.android.push.fcm.FCMService;
import com.norterel.server.GameServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSensor;

/** Engine core: launch, unpack, frame loop, lifecycle, input, audio device. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	final GameServerStandIn srv = new GameServerStandIn();
	/**
	 * Posts already taken off srv.logPosts in this test; the poll removes them from the queue, so
	 * they are kept here for later lookups.
	 */
	final List<String> seen = new ArrayList<>();

	@Before
	public void logServer() throws Exception {
		srv.start();
	}

	@After
	public void stop() {
		srv.stop();
	}

	/** This launch's log post of this kind, waiting up to 10 s; null if none came. */
	String post(GameHost h, String kind) throws InterruptedException {
		// The kind is matched with this launch's OpenUDID, so a post carrying a different id does
		// not match; "AppStart" becomes "|AppStart|OpenUDID=<id>|".
		kind = "|" + kind + "|OpenUDID=" + h.app.mOpenUDID + "|";
		long end = System.currentTimeMillis() + 10000;
		for (;;) {
			for (String p : seen) if (p.contains(kind)) return p;
			// Waits only for the time left before the deadline, and at least 1 ms so the timeout
			// is never zero or negative; null means the 10 s passed with no new post.
			String p = srv.logPosts.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (p == null) return null;
			seen.add(p);
		}
	}

	/** Asserts the log holds calls starting with these prefixes, in this order. */
	static void inOrder(List<String> log, String... prefixes) {
		// at is the index of the last match, and each search starts just after it, so one entry
		// cannot serve two prefixes. With log [A, x, B] and prefixes A, B: A is found at 0, then
		// the search starts at 1 and finds B at 2.
		int at = -1;
		for (String p : prefixes) {
			int i = at + 1;
			while (i < log.size() && !log.get(i).startsWith(p)) i++;
			assertTrue(p + " in order in " + log, i < log.size());
			at = i;
		}
	}

	/**
	 * n is taken from engineLog().size() before the step under test, so this holds only the calls
	 * made since.
	 */
	static List<String> since(int n) {
		List<String> log = GameHost.engineLog();
		return log.subList(n, log.size());
	}

	@Test
	public void launch() throws Exception {
		GameHost h = GameHost.launch();
		JNIApp a = h.app;
		assertNotNull(a.mBackGround.getDrawable());
		assertSame(a.mMainLayout, a.mBackGround.getParent());
		assertSame(a.mGLView, a.mGameFrame.getChildAt(0));
		assertTrue(a.mCacheDir.isDirectory() && a.mTempDir.isDirectory());
		assertFalse(a.mGraphUtils.mSystemFont);
		assertTrue(a.mOpenUDID.matches("[0-9a-f]{40}"));
		assertEquals(a.mOpenUDID, a.getSecurity("udid"));
		// The properties must reach the engine before nativeInit.
		inOrder(GameHost.engineLog(), "JNIApp.nativeAddProperty(\"OpenUDID\", \"" + a.mOpenUDID + "\")",
				"JNIApp.nativeAddProperty(\"AppVersion\", \"1.0\")", "JNIApp.nativeAddProperty(\"DeviceModel\", \"",
				"JNIApp.nativeInit(1280, 720, 2, \"");
		assertTrue(post(h, "AppStart").startsWith("gameid=106&error=|AppStart|OpenUDID=" + a.mOpenUDID + "|VersionCode=1|"));
		// A second launch reads the id back from shared preferences instead of making a new one.
		assertEquals(a.mOpenUDID, GameHost.launch().app.mOpenUDID);
	}

	/**
	 * The messages of the dialogs shown so far; it also asserts that each has been dismissed.
	 */
	static List<String> progressTexts() {
		List<String> texts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
			texts.add(((ShadowProgressDialog) Shadow.extract(d)).getMessage().toString());
		}
		return texts;
	}

	@Test
	public void unpack() throws Exception {
		GameHost h = GameHost.launch();
		File cache = h.app.mCacheDir;
		assertEquals(List.of("Preparing files...", "Extracting files..."), progressTexts());
		assertEquals(22, new File(cache, "readme.txt").length());
		assertEquals(25, new File(cache, "data/levels.csv").length());
		assertTrue(new File(cache, "v1.dat").exists());
		assertNotNull(post(h, "UppackStart"));
		assertNotNull(post(h, "UppackEnd"));
		// After readme.txt is deleted, a relaunch does not extract again: the file stays missing
		// and no third dialog is shown, yet nativeInit runs for both launches.
		new File(cache, "readme.txt").delete();
		GameHost.launch();
		assertFalse(new File(cache, "readme.txt").exists());
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		inOrder(GameHost.engineLog(), "JNIApp.nativeInit(", "JNIApp.nativeInit(");
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void unpackTW() throws Exception {
		GameHost.launch();
		assertEquals(List.of("正在準備遊戲數據……", "正在展開遊戲數據……"), progressTexts());
	}

	@Test
	public void brokenZip() throws Exception {
		// a directory stands where the first file must be written
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cache/readme.txt/x").mkdirs());
		GameHost h = GameHost.launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		TextView text = (TextView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Extracting failed"));
		// The failure post carries the exception's class name as its Reason.
		assertTrue(post(h, "UppackFailed").contains("|Reason=java.io."));
		assertFalse(h.activity.isFinishing());
		// The activity finishes only once the alert is confirmed, and the engine is never
		// initialized.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.idle();
		assertTrue(h.activity.isFinishing());
		assertNull(h.awaitEngine("JNIApp.nativeInit", 0));
	}

	@Test
	public void frameLoop() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		GameHost h = GameHost.launch();
		JNIApp a = h.app;
		a.startAcc();
		// This accelerometer event is expected to reach the engine as 0.5, -0.25, -1.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {5f, -2.5f, 10f}).build());
		// The request to port 1 is expected to fail. The one-second sleep lets it finish so its
		// callback is queued before the frame.
		a.httpRequest("http://127.0.0.1:1/", 7, 0, 1, 0);
		Thread.sleep(1000);
		a.playMusic("/none.ogg", 0, 0);
		a.mMusicPlayer.onCompletion(null);
		a.onOpenOrTakeDone(new File(a.mCacheDir, "readme.txt").getPath());
		int n = GameHost.engineLog().size();
		// Events queued from other threads are delivered at the start of a frame, before
		// nativeUpdate and nativeDraw.
		h.frames(1);
		inOrder(since(n), "JNIApp.nativeAccEvent(0.5, -0.25, -1)", "JNIHttpHub.nativeHttpStub", "JNIMusicPlayer.nativeMusicPlayDone(",
				"JNIApp.nativeOnFileOpened(\"" + a.mCacheDir + "/readme.txt\", 22)", "JNIApp.nativeUpdate()", "JNIApp.nativeDraw()");

		// With a speed of 250, two frames take at least 2 × 250 = 500 ms.
		a.setUpdateSpeed(250);
		long t = SystemClock.uptimeMillis();
		h.frames(2);
		assertTrue(SystemClock.uptimeMillis() - t >= 500);

		a.setOrientation(1);
		h.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, h.activity.getRequestedOrientation());

		// Clearing the flags first makes the assertion depend on hideSystemUI. The hide is applied
		// after a delay, so the test sleeps 600 ms and then runs the main looper.
		a.mMainLayout.setSystemUiVisibility(0);
		a.hideSystemUI();
		Thread.sleep(600);
		h.idle();
		assertNotEquals(0, a.mMainLayout.getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		a.exitApp();
		h.idle();
		assertTrue(h.activity.isFinishing());
		// After exitApp, the next frames make one more nativeUpdate and then nativeFree. Calls
		// from other classes are dropped before the compare.
		n = GameHost.engineLog().size();
		h.frames(2);
		List<String> log = since(n);
		log.removeIf(c -> !c.startsWith("JNIApp."));
		assertEquals(List.of("JNIApp.nativeUpdate()", "JNIApp.nativeFree()"), log);
	}

	@Test
	public void lifecycle() throws Exception {
		GameHost h = GameHost.launch();
		h.controller.windowFocusChanged(true);
		assertTrue(AlarmReceiver.mAppRunning);
		assertFalse(FCMService.mIsBackground);
		int n = GameHost.engineLog().size();
		// Pause and focus loss together give exactly one nativeOnPause, and the next two frames
		// make no further JNIApp call.
		h.controller.pause();
		h.controller.windowFocusChanged(false);
		h.flushGL();
		h.frames(2);
		assertEquals(List.of("JNIApp.nativeOnPause()"), since(n));
		assertFalse(AlarmReceiver.mAppRunning);
		assertTrue(FCMService.mIsBackground);
		assertTrue(post(h, "AppSwitchOut").startsWith("gameid=106&error=|AppSwitchOut|"));
		h.controller.resume();
		h.controller.windowFocusChanged(true);
		h.flushGL();
		h.frames(1);
		inOrder(since(n), "JNIApp.nativeOnPause()", "JNIApp.nativeOnResume()", "JNIApp.nativeUpdate()");
		assertTrue(AlarmReceiver.mAppRunning);
		assertFalse(FCMService.mIsBackground);
	}

	/**
	 * Builds an event with one pointer per x,y pair and pointer ids 0, 1, and so on. The action
	 * may carry a pointer index in its upper bits.
	 */
	static MotionEvent touch(int action, int... xy) {
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void input() throws Exception {
		GameHost h = GameHost.launch();
		int[] keys = {19, 20, 21, 22, 23, 4, 82}; // dpad up, down, left, right, center; back; menu
		int[] codes = {-1, -2, -3, -4, -5, -7, -8};
		List<String> want = new ArrayList<>();
		int n = GameHost.engineLog().size();
		for (int i = 0; i < keys.length; i++) {
			h.activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keys[i]));
			h.activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, keys[i]));
			want.add("JNIApp.nativeKeyEvent(0, " + codes[i] + ")");
			want.add("JNIApp.nativeKeyEvent(1, " + codes[i] + ")");
		}
		// pressed while a dialog shows, released after it closed; a release never pressed
		Thread alert = new Thread(() -> h.app.mDialog.alert("hi", ""));
		alert.start();
		while (alert.getState() != Thread.State.WAITING) Thread.sleep(10);
		h.idle();
		h.activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, 19));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		h.idle();
		alert.join(5000);
		assertFalse(h.app.mDialog.mShowDialog);
		h.activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, 19));
		h.activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, 20));
		h.flushGL();
		// Only the 14 calls from the loop are expected. The key pressed during the dialog, its
		// later release and the release of a key never pressed reach the engine not at all.
		assertEquals(want, since(n));

		// ACTION_POINTER_DOWN for pointer index 1. second + 1 is ACTION_POINTER_UP for the same
		// index, since 5 + 1 = 6.
		int second = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT;
		h.activity.dispatchTouchEvent(touch(ACTION_DOWN, 10, 20));
		h.activity.dispatchTouchEvent(touch(second, 10, 20, 30, 40));
		h.activity.dispatchTouchEvent(touch(ACTION_MOVE, 11, 21, 31, 41));
		h.activity.dispatchTouchEvent(touch(second + 1, 11, 21, 31, 41));
		h.activity.dispatchTouchEvent(touch(ACTION_UP, 11, 21));
		h.flushGL();
		// Each pointer is reported on its own, a move reports both pointers, and the second
		// pointer is released before the first.
		inOrder(since(n), "JNIApp.nativePenEvent(0, 16, 10, 20, 0)", "JNIApp.nativePenEvent(1, 16, 30, 40, 0)",
				"JNIApp.nativePenEvent(0, 18, 11, 21, 0)", "JNIApp.nativePenEvent(1, 18, 31, 41, 0)",
				"JNIApp.nativePenEvent(1, 17, 31, 41, 0)", "JNIApp.nativePenEvent(0, 17, 11, 21, 0)");
	}

	/**
	 * mAudioTrack is private to JNIAudio, so it is read by reflection.
	 */
	static AudioTrack track(JNIApp a) throws Exception {
		Field f = JNIAudio.class.getDeclaredField("mAudioTrack");
		f.setAccessible(true);
		return (AudioTrack) f.get(a.mAudio);
	}

	@Test
	public void audio() throws Exception {
		GameHost h = GameHost.launch();
		h.controller.windowFocusChanged(true);
		JNIApp a = h.app;
		// 1024 stereo frames × 2 channels × 2 bytes give the 4096-byte buffer the fill call is
		// expected to receive.
		a.resetAudioDevice(22050, 1024, 1);
		a.startAudioDevice();
		AudioTrack t = track(a);
		assertEquals(22050, t.getSampleRate());
		assertEquals(2, t.getChannelCount());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.getPlayState());
		assertNotNull(h.awaitEngine("JNIAudio.nativeFillBuffer(byte[4096])", 3000));
		// Focus loss pauses the track, and focus regained plays it again.
		h.controller.windowFocusChanged(false);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.getPlayState());
		h.controller.windowFocusChanged(true);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.getPlayState());
		// A reset while the device runs plays the new track at once. Its buffer is 256 × 1 × 2 =
		// 512 bytes.
		a.resetAudioDevice(8000, 256, 0);
		t = track(a);
		assertEquals(1, t.getChannelCount());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.getPlayState());
		assertNotNull(h.awaitEngine("JNIAudio.nativeFillBuffer(byte[512])", 3000));
		// stopAudioDevice stops the track but keeps it, so its play state can still be read.
		a.stopAudioDevice();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, t.getPlayState());
	}
}
