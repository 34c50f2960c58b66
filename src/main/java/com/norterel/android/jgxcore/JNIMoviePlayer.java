/*
 * Shows a single video in a SurfaceView laid over the game frame and reports its end and any tap
 * back to native code. play and stop post their work to the UI thread through the activity. play
 * resolves the source, tears down any earlier view and player, then builds, positions and starts
 * new ones. onCompletion runs both when MediaPlayer finishes and when play fails; it releases the
 * player, removes the view and queues nativeOnMoviePlayDone on the GL view's thread. onClick
 * queues nativeOnMovieTouched the same way, and stop does the same teardown as onCompletion
 * without notifying native code.
 */
package com.norterel.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * 视频播放器
 */

public class JNIMoviePlayer implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Supplies the activity, game frame and GL view that the methods use.
     */
    private JNIApp mMainApp;
	private SurfaceView mMovieView = null;
	/**
	 * Created anew by each play; stop and onCompletion release it and set it to null.
	 */
	private MediaPlayer mMediaPlayer = null;
	private SurfaceHolder mSurfaceHolder = null;

    /**
     * 构造函数
     * @param app App参考
     */
	public JNIMoviePlayer(JNIApp app) {
		mMainApp = app;
	}

    /**
     * 播放视频
     * @param url 视频路径
     * @param start 视频开始位置
     * @param x x坐标
     * @param y y坐标
     * @param w 视频宽度
     * @param h 视频高度
     */
    public void play(final String url, final int start, final int x, final int y, final int w, final int h) {
        // Views and the player are set up on the UI thread, so the caller returns before playback
        // starts.
        mMainApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileDescriptor fd = null;
                Closeable source = null;
                // For a file path, start is a byte offset into the file that is passed to
                // setDataSource; for an asset it is replaced by the asset's own start offset.
                long offset = start;
                long length = 0;
                if (url.startsWith("res://")) {
                    String fname = url.substring(6);
                    int pos = fname.indexOf("?");
                    if (pos >= 0) {
                        fname = fname.substring(0, pos);
                    }
                    pos = fname.indexOf(";");
                    if (pos >= 0) {
                        fname = fname.substring(0, pos);
                    }
                    pos = fname.indexOf("#");
                    if (pos >= 0) {
                        fname = fname.substring(0, pos);
                    }
                    try {
                        // An asset is a range inside the package file, so its descriptor comes
                        // with the start offset and length that setDataSource needs.
                        AssetFileDescriptor afd = mMainApp.mMainActivity.getAssets().openFd(fname);
                        source = afd;
                        fd = afd.getFileDescriptor();
                        offset = afd.getStartOffset();
                        length = afd.getLength();
                    } catch (Exception e) {
                        fd = null;
                        offset = 0;
                    }
                } else {
                    try {
                        File file = new File(url);
                        // An unreadable file leaves both fd and source null.
                        if (file.canRead() == true) {
                            FileInputStream in = new FileInputStream(file);
                            source = in;
                            fd = in.getFD();
                            // Plays from offset to end of file; a 1000-byte file with start 200
                            // gives a length of 800.
                            length = file.length() - offset;
                        }
                    } catch (Exception e) {
                        fd = null;
                    }
                }
            	try {
            		// Only one movie is kept. A view and player left from an earlier call are
            		// removed and released before the new ones take their place.
            		if (mMovieView != null) {
                        mMainApp.mGameFrame.removeView(mMovieView);
                    }
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }
            		mMovieView = new SurfaceView(mMainApp.mMainActivity);
                	// Sizes the view w by h and places it at x, y inside the game frame through
                	// its margins.
                	FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(w, h);
                	layoutparams.leftMargin = x;
                	layoutparams.topMargin = y;
                	mMovieView.setLayoutParams(layoutparams);
                	mMovieView.setClickable(true);
                	mMovieView.setOnClickListener(JNIMoviePlayer.this);
                	mMediaPlayer = new MediaPlayer();
                	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                	mSurfaceHolder = mMovieView.getHolder();
                	// The display is attached once the surface reports its size; before that the
                	// player has no surface to draw on.
                	mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
						public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            mMediaPlayer.setDisplay(holder);
						}
						public void surfaceCreated(SurfaceHolder holder) {
						}
						public void surfaceDestroyed(SurfaceHolder holder) {
						}
                	});
                	mMainApp.mGameFrame.addView(mMovieView);
                	mMainApp.mGameFrame.bringChildToFront(mMovieView);
                	// Puts this surface above the window's other content, so the video draws over
                	// the game's rendering.
                	mMovieView.setZOrderOnTop(true);
                	mMovieView.requestFocus();       	            	
                	mMediaPlayer.reset();
                	// When playback ends, onCompletion below tears this movie down.
                	mMediaPlayer.setOnCompletionListener(JNIMoviePlayer.this);
                	mMediaPlayer.setDataSource(fd, offset, length);
                	// setDataSource keeps its own copy of the descriptor.
                	if (source != null) {
                	    source.close();
                	}
						// prepare blocks until the player is ready, so start can follow at once.
						mMediaPlayer.prepare();
                	mMediaPlayer.setLooping(false);
                	mMediaPlayer.start();
            	} catch (Exception e) {
                    // A movie that cannot play ends at once, as if it had completed.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    onCompletion(null);
                }		
            }
        });
	}

    /**
     * 停止播放
     */
	public void stop() {
        mMainApp.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mMainApp.mGameFrame.removeView(mMovieView);
                mMovieView = null;
            }
        });
	}

	/**
	 * 播放结束回调
	 * @param mp MediaPlayer的参考
	 */
	public void onCompletion(MediaPlayer mp) {
        // Also called with null from play's failure path, so it works only on the fields and never
        // on its argument.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMainApp.mGameFrame.removeView(mMovieView);
        mMovieView = null;
        // Native code is notified on the GL thread through queueEvent, not on the thread that
        // reported completion.
        if (mMainApp.mGLView != null) {
            mMainApp.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mMainApp.nativeOnMoviePlayDone();
                }
            });
        }
	}
	
	/**
	 * 视频点击回调
	 * @param v 当前视图
	 */
	public void onClick(View v) {
        // Taps on the movie view are forwarded to native code on the GL thread; playback is not
        // changed.
        if (mMainApp.mGLView != null) {
            mMainApp.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mMainApp.nativeOnMovieTouched();
                }
            });
        }
	}

}
