package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

	static public interface IPanelHeightTarget {
		/** The soft keyboard's height in pixels changed. Called before onKeyboardShowing(true). */
		public void refreshHeight(int panelHeight);
		/** The height the target holds now, or -1 if unknown; refreshHeight is skipped when equal. */
		public int getHeight();
		public void onKeyboardShowing(boolean showing);
	}

	/**
	 * The keyboard height is the part of the root view below the window's visible display frame.
	 * More than a fifth of the root height counts as showing, so a navigation bar does not.
	 * Showing and hidden are reported only when they change.
	 */
	static public void attach(Activity activity, final IPanelHeightTarget target) {
		final View content = activity.findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private boolean mShowing = false;
			private final Rect mFrame = new Rect();
			@Override
			public void onGlobalLayout() {
				View root = content.getRootView();
				int rootHeight = root.getHeight();
				if (rootHeight <= 0) return;
				root.getWindowVisibleDisplayFrame(mFrame);
				int height = rootHeight - mFrame.bottom;
				boolean showing = height > rootHeight / 5;
				if (showing && target.getHeight() != height) target.refreshHeight(height);
				if (showing != mShowing) {
					mShowing = showing;
					target.onKeyboardShowing(showing);
				}
			}
		});
	}

	/**
	 * The request is posted so the view's focus has reached the input method first.
	 */
	static public void showKeyboard(final View view) {
		view.requestFocus();
		view.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
			}
		});
	}

	static public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
