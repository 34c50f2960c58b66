/*
 * Provides callers with Android UI services: modal dialogs that block the caller, a progress
 * dialog, date and time pickers, a flow to pick or capture a photo, a line-input bar at the bottom
 * of the screen, and a positioned floating edit box with an optional emoji panel. Each blocking
 * method sets mShowDialog, builds its dialog through runOnUiThread and parks the calling thread in
 * waitDialogDismiss on mLocker. The dialog's dismiss listener or onPause wakes it, and the result
 * comes back through shared fields such as mReturnCode, mText, mUID and mPWD. takePhoto stores the
 * target file and size in fields, and onActivityResult later scales and saves the image, or crops
 * and copies it. hoverEditStart and hoverEditEnd bracket a floating-edit session, and StateFlag
 * coordinates keyboard and emoji-panel height reports between the layout and keyboard listeners.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norterel.android.jgxcore.emoji.SelectFaceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIDialog {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult;
	 * ACTION_CROP tags the crop activity started by cropImageUri.
	 */
	private final int ACTION_OPENFILE = 1;
	private final int ACTION_TAKEPHOTO = 2;
	private final int ACTION_CROP = 3;
	/**
	 * Destination file named by takePhoto; the bitmap or crop result is finally written here.
	 */
	private File mTakenPhoto;
	private int mTakenPhotoW;
	private int mTakenPhotoH;
	/**
	 * Zero means the picked or captured image is scaled and saved directly; any other value routes
	 * it through the crop activity.
	 */
	private int mTakenPhotoEdit;
	/**
	 * Temporary file under the external storage root, named by the destination file's hash code;
	 * mPhotoUri points to it and it serves as both the camera and the crop output.
	 */
	private File mTakenPhotoOutput;
	/**
	 * Holds the caller's own array so the UI-thread set listener writes straight into it.
	 */
	private int[] mPickDateData;
	private int[] mPickTimeData;
	
	/**
	 * True while a blocking dialog method is waiting on mLocker.
	 */
	public Boolean mShowDialog = false;
	private JNIApp mMainApp = null;
	
	/**
	 * Monitor that pairs waitDialogDismiss with notifyDialogWait.
	 */
	private final Object mLocker = new Object();
	
	/**
	 * Dialog currently on screen; each dismiss listener clears it, and onPause dismisses whatever
	 * it holds.
	 */
	private Dialog mDialog = null;
	
	/**
	 * Fallback button labels, replaced in the constructor by localized strings and used whenever a
	 * caller passes a null or empty label.
	 */
	private String mTextOK = "OK";
	private String mTextCancel = "Cancel";
	private String mTextYes = "Yes";
	private String mTextNo = "No";
	
	/**
	 * Results written by button listeners on the UI thread and read by the waiting thread after it
	 * wakes.
	 */
	private int mReturnCode = 0;
	private String mText = null;
	private String mUID = "";
	private String mPWD = "";
	private Uri mPhotoUri = null;
	
	private ProgressDialog mProgress = null;
	
	/**
	 * Line-input bar widgets, built once in the constructor and shown or hidden by
	 * mLineInputHandler.
	 */
	private LinearLayout mLineInputLayout = null;
	private EditText mLineInputEditText = null;
	private Button mLineInputButton1 = null;
	private Button mLineInputButton2 = null;
	private String mLineInputText = "";
	private String mLineInputButton1Text = "";
	private String mLineInputButton2Text = "";
	/**
	 * Floating edit box, hosted inside mScrollView, whose layout params carry the box's position
	 * and size.
	 */
	private JGXEditText mHoverEdit = null;
	private ScrollView mScrollView = null;
	/**
	 * When mAutoSize is positive the scroll view grows with the text up to mMaxLines lines; a
	 * negative mLimit means no length cap.
	 */
	private int mMaxLines = 5;
	private int mAutoSize = 0;
	private int mLimit = -1;
	private TextWatcher mHoverTextChangeListener = null;
	private View.OnFocusChangeListener mFocusChangeListener = null;
	
	/**
	 * Emoji panel view and its helper, each created on first use in hoverEditStart and reused
	 * afterwards.
	 */
	private View addFaceToolView;
	private SelectFaceHelper mFaceHelper;
	private boolean mEmojiKeyboardShow = false;
	
	/**
	 * Both set to the display height in pixels by the constructor.
	 */
	int MaxVisibleHeight = 0;
	int CurrentVisibleHeight = 0;
	/**
	 * Session state: -1 initially, 1 for the plain keyboard or after a touch, 2 while the emoji
	 * panel waits to be measured, -2 once its height has been reported, and 0 after hoverEditEnd.
	 * While it is -2 the keyboard callbacks report nothing.
	 */
	int StateFlag = -1;
	/**
	 * Last height seen by the autoresize listener; hoverEditStart resets it to 0 so the first
	 * layout of a session always counts as a change.
	 */
	int HoverEditHeight = 0;
	int EmojiViewHeight;
	
	/**
	 * Builds the views and registers the listeners. mLineInputHandler is a field initializer, so
	 * it binds to the Looper of the thread running this constructor.
	 */
	public JNIDialog(JNIApp app)
	{
		mMainApp = app;
		
		// Localized labels replace the English defaults.
		mTextOK = mMainApp.mMainActivity.getText(R.string.OK).toString();
		mTextCancel = mMainApp.mMainActivity.getText(R.string.Cancel).toString();
		mTextYes = mMainApp.mMainActivity.getText(R.string.Yes).toString();
		mTextNo = mMainApp.mMainActivity.getText(R.string.No).toString();
		
		// The bar is anchored to the bottom of mGameFrame; weight 1 lets the edit take whatever
		// width the two buttons leave.
		mLineInputLayout = new LinearLayout(mMainApp.mMainActivity);
		mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mLineInputEditText = new EditText(mMainApp.mMainActivity);
		LinearLayout.LayoutParams lielp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		lielp.weight = 1;
		mLineInputEditText.setLayoutParams(lielp);
		mLineInputLayout.addView(mLineInputEditText);
		mLineInputButton1 = new Button(mMainApp.mMainActivity);
		mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		mLineInputButton1.setEms(4);
		mLineInputLayout.addView(mLineInputButton1);
		// Hides the bar and keyboard on the UI thread, then passes the text to onLineInput with
		// code 1 on the GL view's thread through queueEvent. If mGLView is null the bar still
		// hides but nothing is reported.
		mLineInputButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLineInputLayout.setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				if (mMainApp.mGLView != null)
				mMainApp.mGLView.queueEvent(new Runnable() {
	                public void run() {
	                	mMainApp.onLineInput(1, mLineInputEditText.getText().toString());
	                }
	            });
			}
		});
		mLineInputButton2 = new Button(mMainApp.mMainActivity);
		mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
		mLineInputButton2.setEms(4);
		mLineInputLayout.addView(mLineInputButton2);
		// Same as the first button but reports code 0.
		mLineInputButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLineInputLayout.setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				if (mMainApp.mGLView != null)
				mMainApp.mGLView.queueEvent(new Runnable() {
	                public void run() {
	                	mMainApp.onLineInput(0, mLineInputEditText.getText().toString());
	                }
	            });
			}
		});
		// The bar starts hidden and stays attached to mGameFrame for the object's lifetime.
		mLineInputLayout.setVisibility(View.INVISIBLE);
		mMainApp.mGameFrame.addView(mLineInputLayout);
		
		mScrollView = new ScrollView(mMainApp.mMainActivity);
		mScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		FrameLayout.LayoutParams hoverlayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		hoverlayout.gravity = Gravity.CENTER_VERTICAL;
		mHoverEdit = new JGXEditText(mMainApp.mMainActivity);
		mHoverEdit.setLayoutParams(hoverlayout);
		mHoverEdit.setBackgroundColor(Color.TRANSPARENT);
		// Defaults only; hoverEditStart overrides the IME action, input type and line mode for
		// each session.
		mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mHoverEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		mHoverEdit.setSingleLine(true);
		// Any IME action (Done, Go, Send and so on) reports event 1 with the text and cursor;
		// returning true consumes the action so its default handling does not run.
		mHoverEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
				mMainApp.onHoverEditEvent(1, mHoverEdit.getText().toString(), mHoverEdit.getSelectionStart());
				return true;
			}
		});
		
		// Attached only during a session (added in hoverEditStart, removed in hoverEditEnd), so
		// programmatic text set outside a session is not reported.
		mHoverTextChangeListener = new TextWatcher(){
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count,
        			int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        		try{
                	String str = mHoverEdit.getText().toString();
                	// Cuts to mLimit UTF-16 chars; with mLimit 10 a 12-char string becomes its
                	// first 10 with the cursor at the end. The setText call re-enters this method,
                	// which reports the cut text, and then the outer call reports it again.
                	if (mLimit >= 0 && str.length() > mLimit)
                	{
                		str = str.substring(0, mLimit);
                		mHoverEdit.setText(str);
                		mHoverEdit.setSelection(str.length());
                	}
                }catch (Exception e) {
                	e.printStackTrace();
                }
                mMainApp.onHoverEditEvent(0, mHoverEdit.getText().toString(), mHoverEdit.getSelectionStart());
        	}
        	 @Override
        	 public void afterTextChanged(Editable s) {
        	 }
        };
        
        // A touch closes the emoji panel and sets StateFlag to 1 so keyboard callbacks flow again;
        // returning false lets the edit still handle the touch itself.
        mHoverEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mFaceHelper != null) {
					mEmojiKeyboardShow = false;
					mFaceHelper.setVisibility(false);
					StateFlag = 1;
				}
				return false;
			}
       });
		
		// Reports the current text whenever the edit gains focus; installed per session by
		// hoverEditStart.
		mFocusChangeListener = new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) mMainApp.onHoverEditEvent(0, mHoverEdit.getText().toString(), mHoverEdit.getSelectionStart());
			}
		};
		
		// Autoresize estimates lines as height divided by text size, which holds because
		// hoverEditStart makes each line exactly fontsize pixels. For example, height 96 at size
		// 32 gives 3 lines, so with mMaxLines 5 the scroll view becomes 96 high and OnEditBoxSize
		// gets the new size. At 7 lines the scroll view keeps its last height and scrolls instead.
		mHoverEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mAutoSize > 0)
				{
					int height = mHoverEdit.getHeight();
					if (height != HoverEditHeight)
					{
						// Recorded even when the line limit is exceeded, so the check reruns only
						// when the height changes again.
						HoverEditHeight = height;
						int lineheight = (int)mHoverEdit.getTextSize();
						// Guards the division when the text size truncates to 0.
						if (lineheight != 0)
						{
							int lines = height/lineheight;
							if (lines <= mMaxLines)
							{
								// Keeps the width and margins and changes only the height.
								FrameLayout.LayoutParams oldlayout = (FrameLayout.LayoutParams)mScrollView.getLayoutParams();
								FrameLayout.LayoutParams newlayout = new FrameLayout.LayoutParams(oldlayout.width, height);
								newlayout.leftMargin = oldlayout.leftMargin;
								newlayout.topMargin = oldlayout.topMargin;
								mScrollView.setLayoutParams(newlayout);
								mMainApp.OnEditBoxSize(mHoverEdit.getWidth(), height);
							}
						}
					}
				}
			}
		});
		mScrollView.addView(mHoverEdit);
		
		// Reads the full display height in pixels.
		DisplayMetrics packageMetrics = mMainApp.mMainLayout.getContext().getResources().getDisplayMetrics();
		MaxVisibleHeight = packageMetrics.heightPixels;
		CurrentVisibleHeight = MaxVisibleHeight;
		
		// After hoverEditStart adds the emoji panel with StateFlag 2, the next layout of the main
		// layout reports the panel's measured height with kind 1. Moving to -2 then mutes the
		// keyboard callbacks below. addFaceToolView is always set before StateFlag can become 2.
		mMainApp.mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
				if (StateFlag == 2)
				{
					EmojiViewHeight = addFaceToolView.getHeight();
					mMainApp.OnKeyBoardShowUp(EmojiViewHeight, 1);
					StateFlag = -2;
				}
			}
		});
		
		// Tracks the soft keyboard's height and visibility. Height changes are forwarded only
		// while the keyboard is showing, and nothing is forwarded while StateFlag is -2.
		KeyboardUtil.attach(mMainApp.mMainActivity, new KeyboardUtil.IPanelHeightTarget() {
			int mPanelHeight = 0;
			boolean mShowing = false;
			@Override
			public void refreshHeight(int panelHeight) {
				if (mPanelHeight != panelHeight) {
					mPanelHeight = panelHeight;
					if (mShowing && -2 != StateFlag) mMainApp.OnKeyBoardSize(mPanelHeight, 0);
				}
			}
			@Override
			public int getHeight() {
					return -1;
			}
			@Override
			public void onKeyboardShowing(boolean showing) {
				mShowing = showing;
				if (-2 != StateFlag) {
					if (mShowing)
						mMainApp.OnKeyBoardShowUp(mPanelHeight, 0);
					else 
						mMainApp.OnKeyBoardHideDown(0);
				}
			}
		});
		
	}
	
	/**
	 * Dismisses any open dialog and wakes the waiting thread even when no dialog was open. The
	 * blocked method then returns whatever its result fields hold, which is the reset value unless
	 * a button ran first.
	 */
	public void onPause()
	{
		try{
			if (mDialog != null)
			{
				mDialog.dismiss();
				mDialog = null;
			}
		} 
		catch (Exception e) {
		}
		notifyDialogWait();
	}
	
	private void notifyDialogWait()
	{
		// Wakes every thread waiting in waitDialogDismiss.
		synchronized(mLocker)
		{
			mLocker.notifyAll();
		}
	}
	
	/**
	 * Blocks the caller until notifyDialogWait runs. Callers must not be on the UI thread: there,
	 * runOnUiThread would build the dialog inline and this wait would stall the thread that has to
	 * deliver the dismiss.
	 */
	private void waitDialogDismiss()
	{
		synchronized(mLocker)
		{
			try{
				mLocker.wait();
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Shows a message with one button and blocks until the dialog is dismissed by the button, back
	 * or onPause.
	 */
	public void alert(final String text, final String btntext) {
		mShowDialog = true;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mMainApp.mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 20, 20);
				TextView msg = new TextView(mMainApp.mMainActivity);
				msg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				msg.setText(text);
				layout.addView(msg);
				// The null button listener still closes the dialog, because AlertDialog dismisses
				// after any button click.
				mDialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle("").setView(layout).setPositiveButton(TextUtils.isEmpty(btntext)?mTextOK:btntext, null).create();
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                	mDialog = null;
	                	notifyDialogWait();
	                }
	            });
				mDialog.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
	}
	
	/**
	 * Returns 1 for the positive button and 0 for the negative button, back or onPause. The reset
	 * to 0 covers the cases where no button runs, and a button listener runs before the dismiss
	 * that wakes the caller.
	 */
	public int confirm(final String text, final String btntext1, final String btntext2) {
		mReturnCode = 0;
		mShowDialog = true;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mMainApp.mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 20, 20);
				TextView msg = new TextView(mMainApp.mMainActivity);
				msg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				msg.setText(text);
				layout.addView(msg);
				mDialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle("").setView(layout).setPositiveButton(TextUtils.isEmpty(btntext1)?mTextYes:btntext1, new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {  
	                	mReturnCode = 1;
	                }  
				}).setNegativeButton(TextUtils.isEmpty(btntext2)?mTextNo:btntext2, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mReturnCode = 0;
	                }  
				}).create();
	            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                	mDialog = null;
	                	notifyDialogWait();
	                }
	            });
	            mDialog.show();
			}
		});
		
		waitDialogDismiss();
		mShowDialog = false;
		return mReturnCode;
	}
	
	/**
	 * Returns the edited text after the positive button and otherwise the original text. For
	 * example, with text "abc", typing "abcd" and then cancelling returns "abc".
	 */
	public String prompt(final String title, final String text, final String btntext1, final String btntext2) {
		mReturnCode = 0;
		mShowDialog = true;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			private EditText mTextEdit;
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mMainApp.mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 20, 20);
				mTextEdit = new EditText(mMainApp.mMainActivity);
				mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mTextEdit.setHorizontallyScrolling(true);
				mTextEdit.setText(text);
				layout.addView(mTextEdit);
				mDialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle(title).setView(layout).setPositiveButton(TextUtils.isEmpty(btntext1)?mTextOK:btntext1, new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// mText is also used by showProgressDialog; prompt reads it back only when
	                	// mReturnCode is 1.
	                	mText = mTextEdit.getText().toString();
	                	mReturnCode = 1;
	                }  
				}).setNegativeButton(TextUtils.isEmpty(btntext2)?mTextCancel:btntext2, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mReturnCode = 0;
	                }  
				}).create();
	            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                	mDialog = null;
	                	notifyDialogWait();
	                }
	            });
	            mDialog.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
		return (mReturnCode == 1)?mText:text;
	}
	
	/**
	 * Returns the 0-based index of the tapped item, or -1 when the cancel button, back or onPause
	 * closes the menu.
	 */
	public int menu(final String title, final Object[] items, final String btntext) {
		mShowDialog = true;
		mReturnCode = -1;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mMainApp.mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 20, 20);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the loop index stored as an Integer, parsed back from its
						// string form.
						mReturnCode = Integer.valueOf(v.getTag().toString());
						mDialog.dismiss();
					}
				};
				for (int i=0;i<items.length;i++) {
					Button button = new Button(mMainApp.mMainActivity);
					button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					button.setText(items[i].toString());
					button.setTag(i);
					button.setOnClickListener(listener);
					layout.addView(button);
				}
				mDialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle(title).setView(layout).setPositiveButton(TextUtils.isEmpty(btntext)?mTextCancel:btntext, null).create();
				// Docks the menu to the bottom of the window.
				mDialog.getWindow().setGravity(Gravity.BOTTOM);
	            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                	mDialog = null;
	                	notifyDialogWait();
	                }
	            });
	            mDialog.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
		return mReturnCode;
	}
	
	/**
	 * Replaces any current progress dialog. A max of -1 gives an indeterminate spinner, and any
	 * other value gives a bar whose setProgressValue range is 0..max. The dialog is created on the
	 * calling thread, so that thread must be one allowed to create views; any exception is
	 * swallowed.
	 */
	public void showProgressDialog(final String text, final int max) {
		dimissProgressDialog();
		mText = text;
		try {
			mProgress = new ProgressDialog(mMainApp.mMainActivity);
            if (-1 == max)
            {
            	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            else
            {
            	mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            	mProgress.setMax(max);
            }
			mProgress.setMessage(mText);
			// Not cancelable by back or outside touches; only dimissProgressDialog closes it.
			mProgress.setCancelable(false);
			mProgress.show();
		} 
		catch (Exception e) {}
	}
	
	/**
	 * Ignored when no progress dialog is open.
	 */
	public void setProgressValue(final int value) {
		if (mProgress != null)
			mProgress.setProgress(value);
	}
	
	/**
	 * Cancels and forgets the dialog; calling it with none open is harmless.
	 */
	public void dimissProgressDialog() {
		try{
			if (mProgress != null)
				mProgress.cancel();
		} catch (Exception e) {}
		mProgress = null;
	}
	

	/**
	 * Blocks until the picker is dismissed and always returns 1. inout holds year, month 1..12 and
	 * day, and is updated only when a date is set. The limits count months from 1 as well. A limit
	 * whose packed value is 0 is not applied.
	 */
	public int pickDate(final String title, final int[] inout, final int maxyear, final int maxmonth, final int maxday, final int minyear, final int minmonth, final int minday)
	{
		mShowDialog = true;
		mPickDateData = inout;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Converts DatePicker's 0-based month back to 1..12 and writes only when the user
				// sets a date.
				DatePickerDialog dlg = new DatePickerDialog(mMainApp.mMainActivity, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					mPickDateData[0] = year;
					mPickDateData[1] = monthOfYear+1;
					mPickDateData[2] = dayOfMonth;
				}
			}, mPickDateData[0], mPickDateData[1]-1, mPickDateData[2]);
			dlg.setTitle(title);
			// init seeds the picker from inout (month minus 1) and installs the range-clamping
			// listener.
			dlg.getDatePicker().init(mPickDateData[0], mPickDateData[1]-1, mPickDateData[2], new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					// Packs dates as year*10000+month*100+day, so integer comparison orders by
					// year, then month, then day; for example year Y, month 3, day 7 packs to
					// Y*10000+307.
					int maxdate = maxyear*10000+maxmonth*100+maxday;
					int mindate = minyear*10000+minmonth*100+minday;
					if (maxdate > 0 && year*10000+(monthOfYear+1)*100+dayOfMonth > maxdate)
					{
						// Snaps back to the limit and passes this listener again so clamping
						// continues; the maximum is checked before the minimum.
						view.init(maxyear, maxmonth-1, maxday, this);
					}
					if (mindate > 0 && year*10000+(monthOfYear+1)*100+dayOfMonth < mindate)
					{
						view.init(minyear, minmonth-1, minday, this);
					}
				}});
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mDialog = null;
						notifyDialogWait();
					}
				});
				// Stored so onPause can dismiss the picker.
				mDialog = dlg;
				dlg.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
		return 1;
	}
	
	/**
	 * Blocks until dismissed and always returns 1. inout holds hour 0..23 and minute, is shown in
	 * 24-hour form and is updated only when a time is set.
	 */
	public int pickTime(final String title, final int[] inout)
	{
		mShowDialog = true;
		mPickTimeData = inout;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new TimePickerDialog(mMainApp.mMainActivity, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mPickTimeData[0] = hourOfDay;
						mPickTimeData[1] = minute;
					}
				}, mPickTimeData[0], mPickTimeData[1], true);
				mDialog.setTitle(title);
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mDialog = null;
						notifyDialogWait();
					}
				});
				mDialog.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
		return 1;
	}
	
	/**
	 * Starts the camera when type is 1 and the gallery otherwise, then returns 0 at once. The
	 * image arrives later through onActivityResult, which finishes with onOpenOrTakeDone. A
	 * nonzero edit sends the image through the crop activity at w by h.
	 */
	public int takePhoto(final String savepath, final int type, final int w, final int h, final int edit) 
	{
		mTakenPhoto = new File(savepath);
		mTakenPhotoW = w;
		mTakenPhotoH = h;
		mTakenPhotoEdit = edit;
		mTakenPhotoOutput = new File(Environment.getExternalStorageDirectory(), String.valueOf(mTakenPhoto.hashCode()));
		// The same URI serves as the camera's output and later as the crop output.
		mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
		if (type == 1)
		{
			mMainApp.mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mPhotoUri);
					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
				}
			});
		}
		else
		{	mMainApp.mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
				}
			});
		}
		
		return 0;
	}

	/**
	 * Opens the gallery. The result is handled with the destination, size and edit mode last
	 * stored by takePhoto.
	 */
	public void openFile() {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
			}
		});
	}
	
	/**
	 * Blocks until dismissed. uidpwd is both input and output. Elements 0 and 1 seed the fields
	 * and receive the entered values, which change only after the positive button. Returns 1 for
	 * the positive button and 0 otherwise (negative button, back or onPause).
	 */
	public int login(final String title, final String uidtext, final String pwdtext, final Object[] uidpwd, final String btntext1, final String btntext2)
	{
		mReturnCode = 0;
		mShowDialog = true;
		// Seeds are converted with toString; on return both elements are replaced by Strings,
		// unchanged unless the positive button was pressed.
		mUID = uidpwd[0].toString();
		mPWD = uidpwd[1].toString();
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			private EditText mLoginUIDEdit = null;
			private EditText mLoginPWDEdit = null;			
			@Override
			public void run() {
				LinearLayout layout = new LinearLayout(mMainApp.mMainActivity);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 0, 20, 0);
				mLoginUIDEdit = new EditText(mMainApp.mMainActivity);
				mLoginUIDEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(mLoginUIDEdit);
				mLoginPWDEdit = new EditText(mMainApp.mMainActivity);
				mLoginPWDEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mLoginPWDEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				layout.addView(mLoginPWDEdit);
				mLoginUIDEdit.setText(mUID);
				mLoginUIDEdit.setHint(uidtext);
				mLoginPWDEdit.setText(mPWD);
				mLoginPWDEdit.setHint(pwdtext);
				mDialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle(title).setView(layout).setPositiveButton(TextUtils.isEmpty(btntext1)?mTextOK:btntext1, new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mReturnCode = 1;
	                	mUID = mLoginUIDEdit.getText().toString();
	                	mPWD = mLoginPWDEdit.getText().toString();
	                }  
				}).setNegativeButton(TextUtils.isEmpty(btntext2)?mTextCancel:btntext2, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mReturnCode = 0;
	                }  
				}).create();
	            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                public void onDismiss(DialogInterface dialog) {
	                	mDialog = null;
	                	notifyDialogWait();
	                }
	            });
	            mDialog.show();
			}
		});
		waitDialogDismiss();
		mShowDialog = false;
		uidpwd[0] = mUID;
		uidpwd[1] = mPWD;
		return mReturnCode;
	}
	
	/**
	 * Opens the web dialog on the UI thread without blocking the caller.
	 */
	public void openWebDialog(final String url)
	{
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new WebDialog(mMainApp.mMainActivity, url).show();
			}
		});
	}
	
	/**
	 * Type 1 or 2 shows the bar with this text and these labels, 0 hides it, and any other value
	 * is ignored. The fields are set before the message so the handler reads the new values.
	 */
	public void startLineInput(int type, String text, String btn1text, String btn2text) {
		mLineInputText = text;
		mLineInputButton1Text = btn1text;
		mLineInputButton2Text = btn2text;
		mLineInputHandler.sendEmptyMessage(type);
	}
	
	public void stopLineInput() {
		mLineInputHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Runs on the Looper of the thread that constructed this object; every change to the bar's
	 * widgets happens there.
	 */
	public Handler mLineInputHandler = new Handler(){
        public void handleMessage(Message msg)
        {
        	InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	switch(msg.what)
            {
            case 0:
            	if (mLineInputLayout.getVisibility() != View.INVISIBLE)
            		mLineInputLayout.setVisibility(View.INVISIBLE);
        		if (imm != null) imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        		break;
            case 1:
            case 2:
            	mLineInputLayout.setVisibility(View.VISIBLE);
            	mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
            	mLineInputEditText.setText(mLineInputText);
            	// Each button is at least 4 ems wide and one em per character for longer labels,
            	// so a 6-char label gets 6 ems.
            	mLineInputButton1.setEms(Math.max(4, mLineInputButton1Text.length()));
            	mLineInputButton1.setText(mLineInputButton1Text);
            	mLineInputButton2.setEms(Math.max(4, mLineInputButton2Text.length()));
            	mLineInputButton2.setText(mLineInputButton2Text);
            	if (imm != null) imm.showSoftInput(mLineInputEditText, InputMethodManager.SHOW_FORCED);
                mLineInputLayout.refreshDrawableState();
                break;
            default:
            	break;
            }
        }
    };
    
	/**
	 * Opens a floating edit at x,y sized w by h and does all the work on the UI thread. Colour
	 * channels are floats in 0..1; values outside that range spill into neighbouring channels.
	 */
	public void hoverEditStart(String text, int x, int y, int w, int h, int px, int py, int cursor, int fontsize, int minheight, int password, int alignh, int alignv, int multiline, int buttontype, int autoresize, int maxlines, int emoji, int returnkeytype, int limit, int selectall, float textcolor_r, float textcolor_g, float textcolor_b, float textcolor_a)
	{
		// Final copies let the runnable capture the arguments.
		final String initialText = text;
		final int px_ = px;
		final int py_ = py;
		final int x_ = x;
		final int y_ = y;
		final int w_ = w;
		final int h_ = h;
		final int multiline_ = multiline;
		final int selectall_ = selectall;
		final int cursor_ = cursor;
		final int fontsize_ = fontsize;
		final int minheight_ = minheight;
		final int password_ = password;
		final int alignh_ = alignh;
		final int alignv_ = alignv;
		final int maxlines_ = maxlines;
		final int emoji_ = emoji;
		final int returnkeytype_ = returnkeytype;
		final int limit_ = limit;
		final int autoresize_ = autoresize;
		final float red = textcolor_r;
		final float green = textcolor_g;
		final float blue = textcolor_b;
		final float alpha = textcolor_a;
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEmojiKeyboardShow = false;
				HoverEditHeight = 0;
				// Removing first lets a session restart without hoverEditEnd, since adding a view
				// that already has a parent throws.
				mMainApp.mGameFrame.removeView(mScrollView);
				FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(w_, h_);
				layoutparams.leftMargin = x_;
				layoutparams.topMargin = y_;
				mScrollView.setLayoutParams(layoutparams);
				mAutoSize = autoresize_;
				mLimit = limit_;
				
				// Alignment 0 means left or top, 1 means centre, and any other value means right
				// or bottom.
				int gravity;
				if(alignh_ == 0)
					gravity = Gravity.LEFT;
				else if(alignh_ == 1)
					gravity = Gravity.CENTER_HORIZONTAL;
				else
					gravity = Gravity.RIGHT;
				
				if(alignv_ == 0)
					gravity |= Gravity.TOP;
				else if(alignv_ == 1)
					gravity |= Gravity.CENTER_VERTICAL;
				else
					gravity |= Gravity.BOTTOM;
				
				mHoverEdit.setMinHeight(minheight_);
				mHoverEdit.setPadding(0, 0, 0, 0);
				mHoverEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_);
				mHoverEdit.setGravity(gravity);
				// Packs ARGB from 0..1 floats; for example r 1, g 0.5, b 0, a 1 gives 0xFFFF7F00,
				// since 0.5*255 truncates to 127.
				int color = ((int)(alpha * 255) << 24) | ((int)(red * 255) << 16) | ((int)(green * 255) << 8) | (int)(blue * 255);
				mHoverEdit.setTextColor(color);
				
				// Shrink line spacing so each line is exactly fontsize pixels high
				Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
				// For example, font metrics spacing 38 at fontsize 32 gives an extra of -6 per
				// line.
				int spacing = mHoverEdit.getPaint().getFontMetricsInt (fm);
				mHoverEdit.setLineSpacing (-(spacing - fontsize_), 1);
				mHoverEdit.setIncludeFontPadding (false);
				
				mMaxLines = maxlines_;
				
				int type = InputType.TYPE_CLASS_TEXT;
				if (multiline_ > 0) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				if(password_ > 0)
				{
					mHoverEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				else
				{
					mHoverEdit.setTransformationMethod(null);
				}
				mHoverEdit.setInputType(type);
				// Set before the text watcher is attached, so the initial text is neither cut to
				// the limit nor reported.
				mHoverEdit.setText(initialText);
				
				// Return key types 0 to 4 map to Done, Go, Next, Send and Search; any other value
				// means no action.
				switch (returnkeytype_) {
				case 0: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_DONE); break;
				case 1: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_GO); break;
				case 2: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT); break;
				case 3: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_SEND); break;
				case 4: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH); break;
				default: mHoverEdit.setImeOptions(EditorInfo.IME_ACTION_NONE); break;
				}
				
				mMainApp.mGameFrame.addView(mScrollView, 0);
				mMainApp.mGameFrame.bringChildToFront(mScrollView);
				// A positive cursor wins and is clamped to the text length (cursor 10 with 4 chars
				// gives 4). Otherwise a non-negative touch point is applied later by
				// JGXEditText.onMeasure.
				if(cursor_ > 0)
					mHoverEdit.setSelection(Math.min(cursor_, mHoverEdit.getText().length()));
				else if (px_ >= 0 && py_ >= 0)
					mHoverEdit.setCursorByPosition(px_, py_);
				mHoverEdit.requestFocus();
				// Runs after cursor placement, so selecting all overrides it.
				if(selectall_ != 0)	mHoverEdit.selectAll();
				mHoverEdit.addTextChangedListener(mHoverTextChangeListener);
				mHoverEdit.setOnFocusChangeListener(mFocusChangeListener);
				
				if (emoji_ == 1)
				{
					mEmojiKeyboardShow = true;
					// The panel is inflated once; later sessions detach it before it is added
					// again below.
					if(addFaceToolView == null)
					{
						addFaceToolView = mMainApp.mMainActivity.getLayoutInflater().inflate(R.layout.send_msg_tool, null);
						FrameLayout.LayoutParams faceViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						addFaceToolView.setLayoutParams(faceViewLayout);
					}
					else mMainApp.mGameFrame.removeView(addFaceToolView);
					
					if(mFaceHelper == null)
					{
						mFaceHelper = new SelectFaceHelper(mMainApp.mMainActivity, addFaceToolView);
						mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
					}
					Button button = (Button)addFaceToolView.findViewById(R.id.emojiButton);
					// Labels the emoji panel's action button to match the return key type; 0 and
					// unknown values read Done.
					switch (returnkeytype_) {
					case 1: button.setText(R.string.ActionGo); break;
					case 2: button.setText(R.string.ActionNext); break;
					case 3: button.setText(R.string.ActionSend); break;
					case 4: button.setText(R.string.ActionSearch); break;
					default: button.setText(R.string.ActionDone); break;
					}
					
					// Asks the layout listener to measure and report the panel, unless a height is
					// already reported (-2), in which case nothing is reported again.
					if (StateFlag != -2) StateFlag = 2;
					mMainApp.mGameFrame.addView(addFaceToolView);
					mMainApp.mGameFrame.bringChildToFront(addFaceToolView);
					mFaceHelper.setVisibility(true);
					mHoverEdit.requestFocus();
				}
				else
				{
					// The plain keyboard path lets keyboard callbacks through by setting StateFlag
					// to 1.
					mEmojiKeyboardShow = false;
					StateFlag = 1;
					KeyboardUtil.showKeyboard(mHoverEdit);
					mMainApp.mMainLayout.postInvalidate();
				}
			}
		});
	}
	
	/**
	 * Reads the text and cursor on the calling thread and returns them before the posted teardown
	 * runs. The hide report carries kind 1 whenever the emoji helper exists, which is true after
	 * any earlier emoji session.
	 */
	public String hoverEditEnd(final int[] cursor)
	{
		String text = mHoverEdit.getText().toString();
		cursor[0] = mHoverEdit.getSelectionStart();
		
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFaceHelper != null)
				{
					mFaceHelper.setVisibility(false);
					mMainApp.OnKeyBoardHideDown(1);
				}
				else mMainApp.OnKeyBoardHideDown(0);
				KeyboardUtil.hideKeyboard(mHoverEdit);
				// StateFlag 0 re-enables keyboard callbacks for the next session.
				StateFlag = 0;
				mEmojiKeyboardShow = false;
				mMainApp.mGameFrame.removeView(mScrollView);
				mHoverEdit.removeTextChangedListener(mHoverTextChangeListener);
				mHoverEdit.setOnFocusChangeListener(null);
			}
		});
		return text;
	}
	
	/**
	 * Moves the floating edit to x,y and keeps its width and height.
	 */
	public void hoverAdjustPos(final int x, final int y)
	{
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams oldlayout = (FrameLayout.LayoutParams)mScrollView.getLayoutParams();
				FrameLayout.LayoutParams newlayout = new FrameLayout.LayoutParams(oldlayout.width, oldlayout.height);
				newlayout.leftMargin = x;
				newlayout.topMargin = y;
				mScrollView.setLayoutParams(newlayout);
			}
		});
	}
	
	/**
	 * Acts only when the text or the cursor differs, so an echo of the current state does not fire
	 * the watcher. cursor must lie within 0..text length, or setSelection throws.
	 */
	public void hoverSetText(final String text, final int cursor) {
		mMainApp.mMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				String oldStr = mHoverEdit.getText().toString();
					if(!oldStr.equals(text) || mHoverEdit.getSelectionStart() != cursor) {
						mHoverEdit.setText(text);
						mHoverEdit.setSelection(cursor);
						
						// Restores the edit's own match-parent, wrap-content params so it
						// re-measures for the new text.
						FrameLayout.LayoutParams hoverlayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						hoverlayout.gravity = Gravity.CENTER_VERTICAL;
						mHoverEdit.setLayoutParams(hoverlayout);
					}
			}
		});
	}
	
	/**
	 * With edit 0 the image is scaled and saved directly. Otherwise it goes through the crop
	 * activity, whose output lands in the temporary file and is copied on ACTION_CROP.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode)
		{
			case ACTION_OPENFILE:
				// Picking from the gallery returns the image URI in data, so a null data is
				// ignored.
				if(resultCode==Activity.RESULT_OK && data != null)
				{
					if (mTakenPhotoEdit == 0)
					{
						Bitmap bm = adjustFile(data.getData());
						savePhoto(bm);
					}
					else
					{
						cropImageUri(data.getData(), mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
					}
				}
				break;
			case ACTION_TAKEPHOTO:
				// The camera wrote to mPhotoUri through EXTRA_OUTPUT, so the result intent's data
				// is not used.
				if(resultCode==Activity.RESULT_OK && mPhotoUri != null)
				{
					if (mTakenPhotoEdit == 0)
					{
						Bitmap bm = adjustFile(mPhotoUri);
						savePhoto(bm);
					}
					else
					{
						cropImageUri(mPhotoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
					}
				}
				break;
			case ACTION_CROP:
				// The crop activity wrote to the temporary file, which copyFile moves to the
				// destination.
				if(resultCode==Activity.RESULT_OK)
				{
					copyFile();
				}
		}
	}
	
	/**
	 * Copies the temporary file to the destination in 256-byte chunks, deletes the temporary file
	 * and reports the absolute path. It does nothing if the temporary file is unreadable, and on
	 * an exception it closes the streams without any report.
	 */
	private void copyFile()
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{
			if (mTakenPhotoOutput != null && mTakenPhotoOutput.canRead())
			{
				File dir = new File(mTakenPhoto.getParent());
				// mkdir creates only the last directory level.
				if(!dir.exists())
					dir.mkdir();
				mTakenPhoto.createNewFile();
				
				in = new FileInputStream(mTakenPhotoOutput);
				out = new FileOutputStream(mTakenPhoto);
				byte[] buffer = new byte[256];
				while(true)
				{
					int len = in.read(buffer);
					if (len == -1) break;
					out.write(buffer, 0, len);
				}
			    in.close();
			    out.close();
				mTakenPhotoOutput.delete();
				mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			try { in.close(); } catch (Exception ex) {}
			try { out.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Decodes and scales the image uniformly to fit w by h. For example, with target 200x100
	 * (ratio 2) a 400x400 image (ratio 1) is scaled by height, 100/400 = 0.25, giving 100x100. An
	 * 800x200 image (ratio 4) is scaled by width, 200/800 = 0.25, giving 200x50. A failed decode
	 * ends in the catch and returns null.
	 */
	private Bitmap adjustFile(InputStream in)
	{
		Bitmap bitmap = null;
		try 
		{
			Bitmap bm = BitmapFactory.decodeStream(in);
			float scalex;
			float scaley;
			// Scale so the whole image fits inside the requested size
			if ((float)mTakenPhotoW/(float)mTakenPhotoH >= (float)bm.getWidth()/(float)bm.getHeight()) {
				scalex = (float)mTakenPhotoH/(float)bm.getHeight();
				scaley = scalex;
			} else {		
				scalex = (float)mTakenPhotoW/(float)bm.getWidth();
				scaley = scalex;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scalex, scaley);
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			in.close();
		} 
		catch (Exception e)
		{
			try { in.close(); } catch (Exception ex) {}
		}
		return bitmap;
	}
	
	/**
	 * Opens the URI through the content resolver; if it cannot be found the result is null.
	 */
	private Bitmap adjustFile(Uri uri)
	{
		Bitmap bitmap = null;
		ContentResolver cr = mMainApp.mMainActivity.getContentResolver();
		InputStream in;
		try {
			in = cr.openInputStream(uri);
			bitmap = adjustFile(in);
		} catch (FileNotFoundException e) {}
		return bitmap;
	}
	
	/**
	 * Saves as JPEG at quality 90 and reports the path. A null bitmap skips everything, so nothing
	 * is reported.
	 */
	private void savePhoto(Bitmap bm)
	{
		if (bm != null)
		{
			File dir = new File(mTakenPhoto.getParent());
			if(!dir.exists())
				dir.mkdir();
				
			FileOutputStream out = null;
			try
			{
				mTakenPhoto.createNewFile();
				out = new FileOutputStream(mTakenPhoto);
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				// Removes the temporary file; on the gallery path it may not exist.
				mTakenPhotoOutput.delete();
				mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());
			} 
			catch (IOException e)
			{
				try { out.close(); } catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Asks a crop activity for an outputX by outputY JPEG written to the temporary file.
	 * return-data false keeps the image out of the result intent, and requestCode brings the
	 * result back as ACTION_CROP.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("outputX", outputX);
	    intent.putExtra("outputY", outputY);
	    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mPhotoUri);
	    intent.putExtra("return-data", false);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    intent.putExtra("noFaceDetection", true);
	    mMainApp.mMainActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Edit text that can place its caret at a touch point and keep the IME action key on
	 * multi-line input.
	 */
	class JGXEditText extends EditText {
		private float mPx = -1;
		private float mPy = -1;

		public JGXEditText(Context context) {
			super(context);
		}

		/**
		 * Stores the point only; it is applied at the next measure, once a text layout exists.
		 */
		public void setCursorByPosition(float x, float y) {
			mPx = x;
			mPy = y;
		}
		 
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        if (mPx >= 0 && mPy >= 0) {
	            // getOffsetForPosition returns -1 while there is no layout, and the point is used
	            // once and then cleared in either case.
	            int offset = getOffsetForPosition(mPx, mPy);
	        	if (offset >= 0) setSelection(offset);
	        	mPx = -1;
	        	mPy = -1;
	        }
	    }

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
			// For multi-line text, TextView sets IME_FLAG_NO_ENTER_ACTION; clearing it lets the
			// keyboard show the chosen action (Done, Send and so on) instead of only a newline.
			if (isMultilineInputType(outAttrs.inputType) && inputConnection != null) {
				outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
			}
			return inputConnection;
		}
		
		private boolean isMultilineInputType(int type) {
			// True only for class TEXT with the multi-line flag: TYPE_CLASS_TEXT with MULTI_LINE
			// matches, while TYPE_CLASS_NUMBER or plain text does not.
			return (type & (EditorInfo.TYPE_MASK_CLASS | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE)) 
					== (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
		}
	}
	
	/**
	 * Emoji panel callbacks: a chosen face is inserted at the selection end, delete is handed to
	 * the helper, and done reports event 1 just as an IME action does.
	 */
	private SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener = new SelectFaceHelper.OnFaceOprateListener() {
		@Override
		public void onFaceSelected(SpannableString spanEmojiStr) {
			if (spanEmojiStr != null)
				mHoverEdit.getText().insert(mHoverEdit.getSelectionEnd(), spanEmojiStr);
		}
		@Override
		public void onFaceDeleted() {
			mFaceHelper.deleteMsg(mHoverEdit);
		}
		@Override
		public void onFaceDone() {
			mMainApp.onHoverEditEvent(1, mHoverEdit.getText().toString(), mHoverEdit.getSelectionStart());
		}
	};
	
}
