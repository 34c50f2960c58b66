package com.norterel.android.kingof147;

import static android.Manifest.permission.*;
import static android.provider.MediaStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;

import com.norterel.android.jgxcore.JNIApp;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Issue 4, job 7: takePhoto's camera path, then its crop step. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCameraTest {
	GameHost host;
	MainActivity act;

	/** Plays the started app: writes a w x h picture to its EXTRA_OUTPUT and answers RESULT_OK. */
	Intent answer(int w, int h) throws Exception {
		var it = shadowOf(act).getNextStartedActivityForResult();
		try (OutputStream o = act.getContentResolver().openOutputStream(it.intent.getParcelableExtra(EXTRA_OUTPUT))) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		act.onActivityResult(it.requestCode, -1, null);
		return it.intent;
	}

	/** The size of the JPEG handed to the engine on the next frame. */
	String handed(String save) throws Exception {
		host.frames(1);
		assertNotNull(host.awaitEngine("JNIApp.nativeOnFileOpened(\"" + save + "\", " + new File(save).length() + ")", 2000));
		ShadowLog.reset();
		assertEquals(0xFF, new FileInputStream(save).read());
		var o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(save, o);
		return o.outWidth + "x" + o.outHeight;
	}

	@Test
	public void cameraAfterGrantScaledThenCropped() throws Exception {
		host = GameHost.launch();
		act = host.activity;
		JNIApp app = host.app;
		ShadowContentResolver.registerProviderInternal(AUTHORITY, new LegacyMedia());
		String save = new File(act.getFilesDir(), "photo/c.jpg").getPath();
		for (int edit = 0; edit < 2; edit++) {
			int e = edit;
			app.mGLView.queueEvent(() -> app.takePhoto(save, 1, 100, 100, e));
			host.flushGL();
			host.idle();
			if (edit == 0) {
				var ask = shadowOf(act).getNextStartedActivityForResult();
				String[] perms = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
				shadowOf(act.getApplication()).grantPermissions(perms);
				shadowOf(act).receiveResult(ask.intent, -1, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[3]));
				host.idle();
			}
			Intent shot = answer(400, 200);
			assertEquals(ACTION_IMAGE_CAPTURE, shot.getAction());
			if (edit == 0) {
				assertEquals("100x50", handed(save));
			} else {
				Intent crop = answer(100, 100);
				assertEquals("com.android.camera.action.CROP", crop.getAction());
				assertEquals(shot.getParcelableExtra(EXTRA_OUTPUT), crop.getData());
				assertEquals("100x100", handed(save));
			}
		}
	}
}
