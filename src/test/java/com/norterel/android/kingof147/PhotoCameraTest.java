/*
 * Drives takePhoto through the camera path twice. Without editing, the 400x200 shot must be saved
 * as 100x50. With editing, a crop step follows and the 100x100 crop is saved. Only the first pass
 * answers a permission request, because the grant made there carries over. answer plays each
 * started app, and each pass then waits for the engine to hear of the saved file.
 */
package com.norterel.android.kingof147;

import static android.Manifest.permission.*;
import static android.provider.MediaStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** takePhoto by camera, with crop. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCameraTest {
	MainActivity act;

	/** Plays the started app. */
	Intent answer(int w, int h) throws Exception {
		// Takes the next activity started for result, then writes a w x h PNG to the EXTRA_OUTPUT
		// URI the app put in that intent, as the camera or crop app would.
		var it = shadowOf(act).getNextStartedActivityForResult();
		try (var o = act.getContentResolver().openOutputStream(it.intent.getParcelableExtra(EXTRA_OUTPUT))) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Data is null, so the app can only find the picture at the URI it chose.
		act.onActivityResult(it.requestCode, Activity.RESULT_OK, null);
		return it.intent;
	}

	@Test
	public void cameraAfterGrantScaledThenCropped() throws Exception {
		var host = GameHost.launch();
		act = host.activity;
		// Registers LegacyMedia as the provider for the media authority, so the content URIs the
		// app hands out can be opened for writing.
		ShadowContentResolver.registerProviderInternal(AUTHORITY, new LegacyMedia());
		String save = act.getFilesDir() + "/p/c.jpg";
		String[] perms = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
		for (int e = 0; e < 2; e++) {
			int edit = e;
			// The call is queued on the GL view's event queue, as the engine would make it;
			// flushGL and idle then let it and whatever it posts run.
			host.app.mGLView.queueEvent(() -> host.app.takePhoto(save, 1, 100, 100, edit));
			host.flushGL();
			host.idle();
			if (e == 0) {
				var ask = shadowOf(act).getNextStartedActivityForResult();
				shadowOf(act.getApplication()).grantPermissions(perms);
				// new int[3] is all zeros, which is PERMISSION_GRANTED for each of the three
				// permissions.
				act.onRequestPermissionsResult(ask.requestCode, perms, new int[3]);
			}
			var shot = answer(400, 200);
			assertEquals(ACTION_IMAGE_CAPTURE, shot.getAction());
			if (e == 1) {
				var crop = answer(100, 100);
				// The crop intent's data must be the camera's output URI, so the crop works on the
				// picture just taken.
				assertEquals("com.android.camera.action.CROP " + shot.getParcelableExtra(EXTRA_OUTPUT), crop.getAction() + " " + crop.getData());
			}
			host.frames(1);
			// The engine is told the path together with the saved file's byte length.
			assertNotNull(host.awaitEngine("JNIApp.nativeOnFileOpened(\"" + save + "\", " + new File(save).length() + ")", 2000));
			// Clears Robolectric's captured log so the second pass starts from an empty log.
			ShadowLog.reset();
			var b = BitmapFactory.decodeFile(save);
			assertEquals(e == 0 ? "100x50" : "100x100", b.getWidth() + "x" + b.getHeight());
		}
	}
}
