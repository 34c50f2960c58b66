/*
 * Runs the game in landscape with native graphics beside local game server and store servers, then
 * prints what came of the start. It prints the visible view tree, the unpacked cache files, the
 * log and pay requests the server got, the billing and engine logs, and finally saves a
 * screenshot. The store is bound before launch so the game finds it on start, and server.stop runs
 * only after its queues are read.
 */
package com.norterel.android.kingof147;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.norterel.server.GameServerStandIn;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The start (README): launches the game under Robolectric beside the server and store stand-ins; not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Start {
	@Test
	public void start() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		server.start();
		// Bound before launch so that the billing setup during start uses it.
		GameHost.bindStore(new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
		GameHost host = GameHost.launch();
		// Renders three frames so the screen has content before it is printed and drawn.
		host.frames(3);
		View root = host.activity.getWindow().getDecorView();
		System.out.println("== screen ==");
		print(root, "");
		System.out.println("== unpacked into " + host.app.mCacheDir + " ==");
		for (String name : host.app.mCacheDir.list()) {
			System.out.println(name);
		}
		System.out.println("== log server received ==");
		// Keeps reading until no post arrives within 2 seconds, so posts sent late in start are
		// still printed.
		for (String post; (post = server.logPosts.poll(2, TimeUnit.SECONDS)) != null;) {
			System.out.println(post);
		}
		System.out.println("== pay server received ==");
		server.payRequests.forEach(System.out::println);
		server.stop();
		System.out.println("== billing ==");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
			System.out.println(item.msg);
		}
		System.out.println("== engine ==");
		for (String call : GameHost.engineLog()) {
			System.out.println(call);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the decor view into a bitmap of its own size; under native graphics this gives
		// real pixels.
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}

	/**
	 * Prints one line per visible view with its class, size and quoted text for TextViews, adding
	 * two spaces of indent per level. A view that is not VISIBLE is skipped along with its whole
	 * subtree.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
