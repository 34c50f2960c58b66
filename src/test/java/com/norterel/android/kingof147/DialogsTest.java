/*
 * Drives JNIApp's dialog, text-input, keyboard, web and photo calls inside a launched
 * MainActivity, the way the engine calls them, and checks both the views built and the calls
 * logged for the engine. Blocking calls run on a Call thread while the test thread idles the main
 * looper, finds the dialog that call opened and presses it. Non-blocking calls report back through
 * the engine log, which engine() reads after flushing the GL queue. Each test starts from a fresh
 * GameHost, and the field last keeps the dialog most recently claimed so a later call never takes
 * an older dialog as its own.
 */
package com.norterel.android.kingof147;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import android.app.*;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.*;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import com.norterel.android.jgxcore.*;

import java.io.*;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Dialogs, text input and keyboard, web views and photo picking, driven as the engine calls JNIApp. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	GameHost host;
	MainActivity act;
	JNIApp app;
	/**
	 * The dialog claimed by the latest Call.dialog(); it stops a later call from claiming a dialog
	 * already used, and tests press back on it.
	 */
	Dialog last;

	/**
	 * Runs before each test, so every test gets its own activity and JNIApp.
	 */
	@Before
	public void launch() throws Exception {
		host = GameHost.launch();
		app = host.app;
		act = host.activity;
	}

	/** A blocking call made off the UI thread, as the engine makes it. */
	class Call<T> extends Thread {
		/**
		 * The work runs on its own thread, so a method that waits for a button press can block
		 * without stopping the main looper the test idles.
		 */
		final Callable<T> body;
		/**
		 * Volatile because the call thread writes it and the test thread reads it after join.
		 */
		volatile T value;
		/**
		 * Set once dialog() finds this call's dialog; later dialog() calls return it without
		 * searching again.
		 */
		AlertDialog shown;

		Call(Callable<T> b) {
			body = b;
			// Starts in the constructor, so the call is already running when call() returns.
			start();
		}

		public void run() {
			try {
				value = body.call();
			} catch (Exception e) {
				// The exception ends only this thread; value stays null, and result() returns that
				// null.
				throw new RuntimeException(e);
			}
		}

		AlertDialog dialog() throws Exception {
			// Polls up to 500 times with 10 ms sleeps, about five seconds plus idling, and accepts
			// the latest dialog only when the call thread is WAITING, the dialog is showing and it
			// differs from last.
			for (int i = 0; shown == null && i < 500; i++) {
				host.idle();
				var d = ShadowDialog.getLatestDialog();
				if (getState() == State.WAITING && d != null && d != last && d.isShowing()) {
					shown = (AlertDialog) (last = d);
				}
				Thread.sleep(10);
			}
			// Null if no dialog qualified in time, so the caller fails on the null.
			return shown;
		}

		T result() throws Exception {
			// Idling first lets handlers posted by a click run, so the blocked call can be
			// released before the join.
			host.idle();
			join(5000);
			// A thread still alive after five seconds means the press never reached the waiting
			// call.
			assertFalse("call still blocked", isAlive());
			return value;
		}

		T click(int which) throws Exception {
			dialog().getButton(which).performClick();
			return result();
		}
	}

	<T> Call<T> call(Callable<T> b) {
		return new Call<>(b);
	}

	ViewGroup custom(Dialog d) {
		// android.R.id.custom is the frame an AlertDialog puts a custom view in; its first child
		// is the app's view, whose children are the fields or menu rows.
		return (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
	}

	EditText edit(Dialog d, int i) {
		return (EditText) custom(d).getChildAt(i);
	}

	String box(View v) {
		// Works only for views placed in a FrameLayout; gives "left top width height", e.g. "10 20
		// 300 40".
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		return lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height;
	}

	static String buttons(AlertDialog d) {
		// Positive then negative button text joined by |, so an empty label shows as nothing
		// beside the bar.
		return d.getButton(BUTTON_POSITIVE).getText() + "|" + d.getButton(BUTTON_NEGATIVE).getText();
	}

	static Object field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	String engine(String prefix) throws Exception {
		// Flushing first makes events already queued to the GL thread run before the log is
		// searched.
		host.flushGL();
		return host.awaitEngine(prefix, 2000);
	}

	@Test
	public void blockingDialogsReturnWhatWasPressed() throws Exception {
		// The alert returns nothing, so the lambda returns 1 only to give the Call a value.
		var alert = call(() -> { app.showAlertDialog("Hello", "Fine"); return 1; });
		assertEquals(1, (int) alert.click(BUTTON_POSITIVE));
		assertEquals(1, (int) call(() -> app.showConfirmDialog("Sure?", "Y", "N")).click(BUTTON_POSITIVE));
		// Confirm gives 1 for the positive button and 0 for the negative.
		assertEquals(0, (int) call(() -> app.showConfirmDialog("Sure?", "Y", "N")).click(BUTTON_NEGATIVE));

		var prompt = call(() -> app.showPromptDialog("Name", "old", "OK", "Cancel"));
		edit(prompt.dialog(), 0).setText("new");
		assertEquals("new", prompt.click(BUTTON_POSITIVE));
		prompt = call(() -> app.showPromptDialog("Name", "old", "OK", "Cancel"));
		edit(prompt.dialog(), 0).setText("new");
		// The negative button returns the initial text even after it was edited.
		assertEquals("old", prompt.click(BUTTON_NEGATIVE));

		var menu = call(() -> app.showMenu("Pick", new Object[] {"a", "b", "c"}, "Close"));
		ViewGroup items = custom(menu.dialog());
		// Pressing a row ends the menu with that row's index, 1 here, with no button pressed.
		items.getChildAt(1).performClick();
		assertEquals(1, (int) menu.result());
		// The close button gives -1.
		assertEquals(-1, (int) call(() -> app.showMenu("Pick", new Object[] {"a"}, "Close")).click(BUTTON_POSITIVE));

		// The array goes both ways: its entries prefill the fields, and the positive button writes
		// the typed id and password back into it.
		Object[] uidpwd = {"me", ""};
		var login = call(() -> app.login("Login", "id", "password", uidpwd, "OK", "Cancel"));
		AlertDialog d = login.dialog();
		assertEquals("me", edit(d, 0).getText() + "");
		edit(d, 0).setText("alice");
		edit(d, 1).setText("secret");
		assertEquals(1, (int) login.click(BUTTON_POSITIVE));
		assertArrayEquals(new Object[] {"alice", "secret"}, uidpwd);

		assertEquals(1, (int) call(() -> app.showConfirmDialog("Sure?", "Y", "N")).click(BUTTON_POSITIVE));
		login = call(() -> app.login("Login", "id", "password", uidpwd, "OK", "Cancel"));
		edit(login.dialog(), 0).setText("bob");
		// Back cancels the login: it returns 0 and leaves the array as the previous login wrote
		// it, although bob was typed.
		last.onBackPressed();
		assertEquals(0, (int) login.result());
		assertArrayEquals(new Object[] {"alice", "secret"}, uidpwd);
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void emptyButtonTextBackAndPause() throws Exception {
		var confirm = call(() -> app.showConfirmDialog("Sure?", "", ""));
		AlertDialog d = confirm.dialog();
		// Empty labels fall back to the default button texts of the configured zh-rTW locale.
		assertEquals("是|否", buttons(d));
		d.onBackPressed();
		assertEquals(0, (int) confirm.result());
		var prompt = call(() -> app.showPromptDialog("Name", "old", "", ""));
		d = prompt.dialog();
		assertEquals("確定|取消", buttons(d));
		edit(d, 0).setText("new");
		// Pausing the activity ends the open prompt as a cancel: the initial text comes back and
		// the dialog closes.
		host.controller.pause();
		assertEquals("old", prompt.result());
		assertFalse(d.isShowing());
		host.controller.resume();
		var menu = call(() -> app.showMenu("Pick", new Object[] {"a"}, ""));
		// With an empty close label, the menu's positive button gets the default cancel text and
		// the negative stays empty.
		assertEquals("取消|", buttons(menu.dialog()));
		last.onBackPressed();
		assertEquals(-1, (int) menu.result());
	}

	@Test
	public void pickDateWithinLimitsAndPickTime() throws Exception {
		int[] date = {2024, 5, 15};
		// After the array come the upper limit 2024-6-30 and then the lower limit 2024-3-1, with
		// 1-based months both in and out.
		var pick = call(() -> app.pickDate("Date", date, 2024, 6, 30, 2024, 3, 1));
		var d = (DatePickerDialog) pick.dialog();
		// Month 5 in the array shows as picker month 4, because DatePicker months are 0-based.
		assertEquals(4, d.getDatePicker().getMonth());
		d.getDatePicker().updateDate(2024, 0, 20);
		// January 20 is below the lower limit, so the picker clamps to March 1, month index 2.
		assertEquals("2 1", d.getDatePicker().getMonth() + " " + d.getDatePicker().getDayOfMonth());
		d.getDatePicker().updateDate(2024, 8, 20);
		assertEquals(1, (int) pick.click(BUTTON_POSITIVE));
		// September 20 clamps to June 30, written back as {2024, 6, 30} with the month 1-based
		// again.
		assertArrayEquals(new int[] {2024, 6, 30}, date);

		int[] time = {13, 45};
		var pickTime = call(() -> app.pickTime("Time", time));
		((TimePickerDialog) pickTime.dialog()).updateTime(8, 5);
		assertEquals(1, (int) pickTime.click(BUTTON_POSITIVE));
		assertArrayEquals(new int[] {8, 5}, time);
	}

	@Test
	public void progressDialogSpinnerBarValueDismiss() {
		// -1 gives an indeterminate spinner; a positive count gives a bar with that maximum.
		app.mDialog.showProgressDialog("Loading", -1);
		var spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing() && spinner.isIndeterminate());
		app.mDialog.showProgressDialog("Extracting", 10);
		var bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The replaced spinner is dismissed through the main looper, so it is hidden only after
		// idling.
		host.idle();
		assertFalse(spinner.isShowing());
		assertTrue(!bar.isIndeterminate() && bar.getMax() == 10);
		app.mDialog.setProgressValue(4);
		assertEquals(4, bar.getProgress());
		app.mDialog.dimissProgressDialog();
		host.idle();
		assertFalse(bar.isShowing());
	}

	@Test
	public void lineInputBarReportsButtonAndText() throws Exception {
		app.startLineInput(1, "hello", "Send", "Back");
		host.idle();
		// Reached by reflection; its children are the text, the send button and the back button,
		// in that order.
		var bar = (LinearLayout) field(app.mDialog, "mLineInputLayout");
		var text = (EditText) bar.getChildAt(0);
		Button send = (Button) bar.getChildAt(1), back = (Button) bar.getChildAt(2);
		// Visibility 0 is View.VISIBLE.
		assertEquals("0|hello|Send|Back", bar.getVisibility() + "|" + text.getText() + "|" + send.getText() + "|" + back.getText());
		text.setText("typed");
		send.performClick();
		// Send hides the bar at once, before the engine hears of it.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertNotNull(engine("JNIApp.nativeOnLineInput(1, \"typed\")"));
		app.startLineInput(2, "x", "A", "B");
		host.idle();
		back.performClick();
		// The first number follows the button pressed, 1 for send and 0 for back, not
		// startLineInput's first argument: the call made with 2 reports 0 with the untouched text.
		assertNotNull(engine("JNIApp.nativeOnLineInput(0, \"x\")"));
		app.startLineInput(1, "y", "A", "B");
		host.idle();
		app.stopLineInput();
		host.idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	void hover(String text, int px, int cursor, int multiline, int emoji, int all) {
		// Keeps the box at 0,0 300x40 and every other argument fixed, so tests vary only the text
		// and the five parameters given.
		app.hoverEditStart(text, 0, 0, 300, 40, px, 5, cursor, 24, 30, 0, 0, 0, multiline, 0, 0, 5, emoji, 3, -1, all, 0, 0, 0, 1);
	}

	void layout() {
		// Advances the main looper clock by 100 ms rather than only idling, so posts delayed up to
		// that long also run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	@Test
	public void hoverEditPlacesLimitsReportsAndEnds() throws Exception {
		app.hoverEditStart("abc", 10, 20, 300, 40, -1, -1, 2, 24, 30, 1, 1, 1, 0, 0, 0, 5, 0, 3, 5, 0, 0.5f, 0f, 1f, 1f);
		host.idle();
		var sv = (ScrollView) field(app.mDialog, "mScrollView");
		var e = (EditText) sv.getChildAt(0);
		// The hover edit is a ScrollView holding an EditText, added directly to the game frame.
		assertSame(app.mGameFrame, sv.getParent());
		assertEquals("10 20 300 40", box(sv));
		assertEquals(24f, e.getTextSize(), 0.01);
		assertEquals(0xFF7F00FF, e.getCurrentTextColor());
		assertEquals(Gravity.CENTER, e.getGravity());
		assertTrue(e.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(EditorInfo.IME_ACTION_SEND, e.getImeOptions());
		assertEquals(2, e.getSelectionStart());
		assertTrue(e.isFocused());

		e.getText().insert(2, "XYZ");
		assertEquals("abXYZ", e.getText() + "");
		// A text change reports event 0 with the text and cursor; inserting three chars at 2
		// leaves the cursor at 5.
		assertNotNull(engine("JNIApp.nativeOnHoverEditEvent(0, \"abXYZ\", 5)"));
		e.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The editor action reports event 1 with the same text and cursor.
		assertNotNull(engine("JNIApp.nativeOnHoverEditEvent(1, \"abXYZ\", 5)"));

		app.hoverAdjustPos(50, 60);
		app.hoverSetText("xy", 1);
		host.idle();
		// hoverAdjustPos moves only the position; the size stays 300x40.
		assertEquals("50 60 300 40", box(sv));
		int[] cursor = new int[1];
		// hoverEditEnd returns the current text and writes the cursor set by hoverSetText, 1, into
		// cursor[0].
		assertEquals("xy", app.hoverEditEnd(cursor));
		assertEquals(1, cursor[0]);
		host.idle();
		// Ending detaches the scroll view from the game frame and reports the keyboard hidden.
		assertNull(sv.getParent());
		assertNotNull(engine("JNIApp.nativeOnKeyBoardHideDown(0)"));

		hover("hello world", 1000, 0, 1, 0, 0);
		layout();
		// The next session reuses the same EditText; with these arguments the cursor lands at the
		// end, 11 for hello world.
		assertEquals(11, e.getSelectionStart());
		assertTrue((e.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		app.hoverEditEnd(cursor);
		hover("all", -1, 0, 0, 0, 1);
		host.idle();
		// With the last varied argument at 1 the whole text is selected, 0 to 3.
		assertEquals("0-3", e.getSelectionStart() + "-" + e.getSelectionEnd());
	}

	@Test
	public void keyboardReportsAndEmojiPanel() throws Exception {
		hover("", -1, 0, 0, 0, 0);
		layout();
		// Robolectric's visible frame is the display's: shrink it as a keyboard would.
		var decor = act.getWindow().getDecorView();
		var display = shadowOf(ShadowDisplay.getDefaultDisplay());
		int full = decor.getHeight();
		// Each step sets how much of the screen the keyboard covers: 300 first reports ShowUp, a
		// change to 320 reports Size, and 0 reports HideDown.
		int[] heights = {300, 320, 0};
		String[] reports = {"ShowUp(300, 0)", "Size(320, 0)", "HideDown(0)"};
		for (int i = 0; i < 3; i++) {
			display.setHeight(full - heights[i]);
			// Dispatching global layout makes the app's listener measure the new visible frame.
			decor.getViewTreeObserver().dispatchOnGlobalLayout();
			assertNotNull(reports[i], engine("JNIApp.nativeOnKeyBoard" + reports[i]));
		}
		app.hoverEditEnd(new int[1]);
		host.idle();

		hover("a", -1, 1, 0, 1, 0);
		layout();
		var tool = (View) field(app.mDialog, "addFaceToolView");
		var e = (EditText) ((ScrollView) field(app.mDialog, "mScrollView")).getChildAt(0);
		Button done = tool.findViewById(R.id.emojiButton);
		assertEquals("Send", done.getText() + "");
		// With the emoji panel open, the reported height is the panel's and the second number is
		// 1.
		assertNotNull(engine("JNIApp.nativeOnKeyBoardShowUp(" + tool.getHeight() + ", 1)"));
		GridView grid = tool.findViewById(R.id.emojiGrid);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		// Each grid item appends a two-char surrogate pair, so positions 0 and 1 add two pairs
		// after a.
		assertEquals("a\uD83D\uDE00\uD83D\uDE01", e.getText() + "");
		tool.findViewById(R.id.emojiDelete).performClick();
		// Delete removes one whole pair, not a single char.
		assertEquals("a\uD83D\uDE00", e.getText() + "");
		done.performClick();
		// Done ends like the editor action: event 1, with cursor 3, that is a plus one pair.
		assertNotNull(engine("JNIApp.nativeOnHoverEditEvent(1, \"a\uD83D\uDE00\", 3)"));
	}

	@Test
	public void webDialogLoadsTitleBackCloseMenu() throws Exception {
		String a = "http://127.0.0.1/a", b = "http://127.0.0.1/b";
		app.openWebDialog(a);
		host.idle();
		var d = ShadowDialog.getLatestDialog();
		WebView wv = d.findViewById(R.id.wdWebView);
		TextView title = d.findViewById(R.id.wdTitle);
		View back = d.findViewById(R.id.wdBack), close = d.findViewById(R.id.wdClose);
		assertEquals(a, shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().onPageStarted(wv, a, null);
		// Page start shows another dialog, now the latest, on top of the web dialog while the page
		// loads.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Page A");
		shadowOf(wv).getWebViewClient().onPageFinished(wv, a);
		host.idle();
		assertEquals("Page A", title.getText() + "");
		// Once the page finishes, that loading dialog is hidden while d stays open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		d.findViewById(R.id.wdMenu).performClick();
		var popup = ShadowPopupMenu.getLatestPopupMenu();
		var menu = popup.getMenu();
		// Clicks the three menu items in turn; together they reload, open the URL with ACTION_VIEW
		// and copy it to the clipboard.
		for (int i = 0; i < 3; i++) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
		}
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + a, view.getAction() + " " + view.getData());
		assertEquals(a, ((ClipboardManager) act.getSystemService("clipboard")).getText() + "");

		// Two history entries make the first back press go back in the page instead of closing.
		shadowOf(wv).pushEntryToHistory(a);
		shadowOf(wv).pushEntryToHistory(b);
		back.performClick();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, close.getVisibility());
		// With nothing left to go back to, back closes the dialog.
		back.performClick();
		host.idle();
		assertFalse(d.isShowing());
		app.openWebDialog(b);
		host.idle();
		var d2 = ShadowDialog.getLatestDialog();
		// Close dismisses the dialog whatever the history.
		d2.findViewById(R.id.wdClose).performClick();
		host.idle();
		assertFalse(d2.isShowing());
	}

	long events(String call) {
		// Counts exact matches, unlike awaitEngine's prefix match, so repeated reports can be
		// counted.
		return GameHost.engineLog().stream().filter(call::equals).count();
	}

	@Test
	public void webContainerLoadsLinksBridgeScriptFree() throws Exception {
		String u = "http://127.0.0.1/game", u2 = "http://127.0.0.1/second";
		String finish = "JNIWebContainer.onMessage(7, \"{\"event\":\"LoadFinish\"}\")";
		String fail = "JNIWebContainer.onMessage(7, \"{\"event\":\"LoadFail\"}\")";
		// 7 is the container id that every message carries back.
		Object c = app.createWebContainer(7);
		app.webContainerLoad(c, u);
		host.idle();
		var wv = (WebView) field(c, "mWebView");
		assertEquals(u, shadowOf(wv).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageFinished(wv, u);
		assertNotNull(engine(finish));
		// a bridge link is consumed (the page stays); any other link loads in the container
		assertTrue(client.shouldOverrideUrlLoading(wv, "bridge://score%3D147"));
		assertNotNull(engine("JNIWebContainer.onMessage(7, \"score=147\")"));
		assertFalse(client.shouldOverrideUrlLoading(wv, u2));
		client.onPageFinished(wv, u2);
		host.flushGL();
		// Both loads, the first URL and the followed link, reported LoadFinish.
		assertEquals(2, events(finish));
		assertEquals(0, events(fail));
		client.onReceivedError(wv, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "down", u2);
		assertNotNull(engine(fail));
		((JNIWebContainer) c).runScript("go(1)");
		host.idle();
		assertEquals("javascript:go(1)", shadowOf(wv).getLastLoadedUrl());
		app.freeWebContainer(c);
		host.idle();
		assertTrue(shadowOf(wv).wasDestroyCalled());
	}

	/**
	 * A blank ARGB PNG of the given size in a temp file, used as the picked image.
	 */
	File picture(int w, int h) throws Exception {
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	void onGL(Runnable r) throws Exception {
		// Runs r on the GL thread as the engine would, waits for it, then lets the main looper run
		// what r posted.
		app.mGLView.queueEvent(r);
		host.flushGL();
		host.idle();
	}

	void handed(String save) throws Exception {
		// One frame passes the saved file to the engine, so the opened-file report appears only
		// after it.
		host.frames(1);
		assertTrue(new File(save).length() > 0);
		assertNotNull(engine("JNIApp.nativeOnFileOpened(\"" + save + "\", " + new File(save).length() + ")"));
		// Clearing the log keeps a later handed() from matching this report.
		ShadowLog.reset();
	}

	@Test
	public void photoFromGalleryScaledSavedHanded() throws Exception {
		// With all three permissions granted, no permission request comes before the picker.
		shadowOf(act.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		String save = new File(act.getFilesDir(), "photo/p.jpg").getPath();
		var sa = shadowOf(act);
		onGL(() -> app.takePhoto(save, 0, 100, 100, 0));
		var pick = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		act.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(400, 200))));
		handed(save);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(save, size);
		// 400x200 scaled to fit 100x100 keeps its 2:1 shape, giving 100x50.
		assertEquals("100x50", size.outWidth + "x" + size.outHeight);
		// A first byte of 0xFF is how a JPEG stream begins, so the PNG was re-encoded, not copied.
		assertEquals(0xFF, new FileInputStream(save).read());

		// openFile also starts a picker, and its result goes to the same save path as the last
		// takePhoto.
		onGL(() -> app.openFile());
		pick = sa.getNextStartedActivityForResult();
		act.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(50, 200))));
		handed(save);
		BitmapFactory.decodeFile(save, size);
		// 50x200 fits 100x100 as 25x100.
		assertEquals("25x100", size.outWidth + "x" + size.outHeight);

		// to be cropped, but the Camera folder cannot be made: saved uncropped, no crop over the source
		File camera = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Camera");
		// The link points below /dev/null, which cannot be a directory, so the Camera folder
		// cannot be made.
		java.nio.file.Files.createSymbolicLink(camera.toPath(), new File("/dev/null/Camera").toPath());
		onGL(() -> app.takePhoto(save, 0, 100, 100, 1));
		pick = sa.getNextStartedActivityForResult();
		act.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(400, 200))));
		handed(save);
		// No crop activity was started after that failure.
		assertNull(sa.getNextStartedActivityForResult());
	}

	@Test
	public void photoPermissionDeniedStartsNothing() throws Exception {
		var sa = shadowOf(act);
		// Nothing is granted here, so the call asks for permissions first.
		onGL(() -> app.takePhoto("/tmp/never.jpg", 1, 10, 10, 0));
		var req = sa.getLastRequestedPermission();
		sa.getNextStartedActivityForResult(); // the permission request itself
		// One denial for each of the three requested permissions.
		act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
		host.idle();
		assertNull(sa.getNextStartedActivityForResult());
	}
}
