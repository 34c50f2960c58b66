/*
 * Calls JNIApp's device helpers as the engine does and checks their effects through Robolectric
 * shadows. Covered are the clipboard, vibration, SMS, the app check, URL opening, network, locale,
 * battery, GBK conversion, the splash screen and gallery saving. Each test launches its own game,
 * so none depends on another's state.
 */
package com.norterel.android.kingof147;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.norterel.android.jgxcore.JNIApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowVibrator;

/** Device utilities, called on JNIApp as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsDeviceTest {
	@Test
	public void clipboardVibrateSmsAppsAndShell() throws Exception {
		GameHost host = GameHost.launch();
		JNIApp app = host.app;
		// The clipboard starts empty, so the getter returns null.
		assertNull(app.getPasteboardValue());
		app.setPasteboardValue("code 147");
		assertEquals("code 147", app.getPasteboardValue());

		ShadowVibrator vib = shadowOf((android.os.Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
		// Before VIBRATE is granted, vibrating does nothing and the shadow still reports 0 ms.
		app.vibrate(0);
		assertEquals(0, vib.getMilliseconds());
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
		long[] ms = new long[5];
		for (int code = 0; code < 3; code++) {
			app.vibrate(code);
			ms[code] = vib.getMilliseconds();
		}
		// 100 times 1.5 gives the 150 ms recorded next.
		app.vibrateEx(100, 1.5f);
		ms[3] = vib.getMilliseconds();
		// Neither vibrateEx with factor 0 nor the unknown code 9 changes the last duration, so
		// ms[4] stays 150.
		app.vibrateEx(100, 0f);
		app.vibrate(9);
		ms[4] = vib.getMilliseconds();
		assertArrayEquals(new long[] {200, 10, 50, 150, 150}, ms);
		app.vibrate(3);
		// Code 3 vibrates by pattern rather than duration, and repeat -1 plays it once.
		assertArrayEquals(new long[] {0, 10, 30, 10}, vib.getPattern());
		assertEquals(-1, vib.getRepeat());

		assertEquals(0, app.sendSMS("5550147", "hello"));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550147", sms.getDestinationAddress());
		assertEquals("hello", sms.getText());

		// 0 until some activity handles VIEW intents with the "otherapp" scheme in the DEFAULT
		// category; after that filter is registered it is 1.
		assertEquals(0, app.isAppInstalled("otherapp"));
		ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("otherapp");
		shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(other, filter);
		assertEquals(1, app.isAppInstalled("otherapp"));

		app.shellExec("https://www.game.example/news");
		// The URL opens as an ACTION_VIEW intent with the same string as its data.
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://www.game.example/news", started.getDataString());
	}

	@Test
	public void networkLanguageCountryBatteryGbkAndSplash() throws Exception {
		GameHost host = GameHost.launch();
		JNIApp app = host.app;
		WifiManager wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// 2 with Wi-Fi enabled and 1 once it is disabled.
		assertEquals(2, app.getNetworkType());
		wifi.setWifiEnabled(false);
		assertEquals(1, app.getNetworkType());

		// The default locale is en-US, and the language comes back in upper case.
		assertEquals("EN", app.getLanguage());
		assertEquals("US", app.getCountryCode());
		assertEquals("France", app.getCountryDisplayName("FR"));
		// The same intent is sent twice; putExtra replaces the level, so it reads 37/100 = 0.37
		// and then 80/100 = 0.8.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100);
		host.activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 37));
		assertEquals(0.37f, app.getBatteryLevel(), 1e-6f);
		host.activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 80));
		assertEquals(0.8f, app.getBatteryLevel(), 1e-6f);
		// An ASCII character keeps its own value, 0x41 for 'A'.
		assertEquals(0x41, app.unicode16ToGBK('A'));
		assertEquals(0xA1B0, app.unicode16ToGBK('\u554a'));

		assertNotNull(app.mBackGround);
		app.hideSplashScreen();
		host.idle();
		// Hiding drops the background view and its field, leaving one child in the main layout.
		assertNull(app.mBackGround);
		assertEquals(1, app.mMainLayout.getChildCount());
		app.showSplashScreen();
		host.idle();
		// Showing it again puts the background back as the last, topmost child.
		assertSame(app.mBackGround, app.mMainLayout.getChildAt(app.mMainLayout.getChildCount() - 1));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void taiwanLanguageAndCountry() throws Exception {
		JNIApp app = GameHost.launch().app;
		// Under the zh-TW locale the language is reported as "TW", not "ZH".
		assertEquals("TW", app.getLanguage());
		assertEquals("TW", app.getCountryCode());
		// Country names come out in the device locale, here in Chinese.
		assertEquals("\u65e5\u672c", app.getCountryDisplayName("JP"));
	}

	@Test
	public void saveImageAndVideoToGallery() throws Exception {
		GameHost host = GameHost.launch();
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File shot = new File(host.app.mTempDir, "shot.jpg");
		// Three known bytes, so the saved copy can be compared byte for byte.
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		host.app.saveImageToGallery(shot.getPath());
		host.idle();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "GameImages").listFiles();
		assertEquals(1, saved.length);
		// Copied into GameImages on external storage as IMG_, eight digits, an underscore, six
		// digits, then .jpg.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved[0].toPath()));

		// Registered only now: the image is saved by file path, while the video is recorded
		// through a MediaStore insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMedia());
		host.app.saveVideoToGallery(shot.getPath());
		host.idle();
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(host.activity.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
		ContentValues row = rows.get(0).getContentValues();
		// The video is not copied; its row points at the original file as video/mp4.
		assertEquals(shot.getAbsolutePath(), row.getAsString("_data"));
		assertEquals("video/mp4", row.getAsString("mime_type"));

		List<Intent> scans = shadowOf(host.activity.getApplication()).getBroadcastIntents();
		// The last two broadcasts are scan requests, first for the gallery image copy and then for
		// the video's own path.
		assertEquals("file://" + saved[0].getAbsolutePath(), scans.get(scans.size() - 2).getDataString());
		assertEquals("file://" + shot.getPath(), scans.get(scans.size() - 1).getDataString());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(scans.size() - 1).getAction());
	}
}
