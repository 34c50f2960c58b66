/*
 * Plays one background track at a time from an asset or a file and lets native code poll for its
 * end. play stops any previous track, then opens, prepares and starts a new MediaPlayer at the
 * stored volume. onCompletion counts down mLoopCount and replays from the start until the count
 * goes below zero, then sets mPlayDone. checkDone, called from outside, turns that flag into one
 * nativeMusicPlayDone call carrying the URL. pause and resume are explicit controls, while onPause
 * and onResume remember whether the track was playing and restore that state across an activity
 * pause.
 */
package com.norterel.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

/**
 * 音乐播放器
 */

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {

	private JNIApp mMainApp = null;
	private MediaPlayer mMediaPlayer = null;
	private String mURL = ""; 
	/**
	 * Volume on the 0-128 scale used by setVolume; it carries over between tracks and each play
	 * applies it.
	 */
	private int mVolume = 256;
	/**
	 * Set by onCompletion when the last pass ends or a restart fails, and cleared by checkDone
	 * after it reports.
	 */
	private boolean mPlayDone = false;
	/**
	 * Replays left after the current pass; a negative value means the track loops until it is
	 * stopped.
	 */
	private int mLoopCount = 1;
	/**
	 * Whether the track should be sounding, so that onResume restarts only a track that was
	 * playing when onPause ran.
	 */
	private boolean mIsPlaying = false;

    /**
     * 构造函数
     * @param app App参考
     */
	public JNIMusicPlayer(JNIApp app) {
		mMainApp = app;
	}

    /**
     * 暂停
     */
	public void onPause() {
        try {
            if (mMediaPlayer != null) {
                // Records the real state at pause time, so a track paused through pause() stays
                // paused after onResume.
                mIsPlaying = mMediaPlayer.isPlaying();
                if (mIsPlaying == true) {
                    mMediaPlayer.pause();
                }
            } else {
                mIsPlaying = false;
            }
        } catch (Exception e) {
        }
	}

    /**
     * 继续播放
     */
	public void onResume() {
        try {
            if (mMediaPlayer != null) {
                if (mIsPlaying == true) {
                    mMediaPlayer.start();
                }
            }
        } catch (Exception e) {
        }
	}
	
	/**
	 * 播放
	 * @param url 音乐路径
	 * @param offset 音乐开始位置
	 * @param loopcount 循环次数
	 */
	public int play(String url, int offset, int loopcount) {
		// A player left from an earlier call is stopped and released first.
		stop();
		mURL = url; 
		mLoopCount = loopcount;
	    if (mURL.startsWith("res://")) {
	    	String fname = mURL.substring(6);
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
		        AssetFileDescriptor afd = mMainApp.mMainActivity.getAssets().openFd(fname);
		        mMediaPlayer = new MediaPlayer();
		    	mMediaPlayer.reset();
	        	mMediaPlayer.setOnCompletionListener(this);
		        // Uses the asset's own start offset and length; the offset argument applies only
		        // to plain files.
		        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		        afd.close();
	        	mMediaPlayer.prepare();
	            // A negative loopcount hands looping to MediaPlayer; otherwise onCompletion counts
	            // the repeats.
	            if (loopcount < 0) {
                    mMediaPlayer.setLooping(true);
                }
	            setVolume(mVolume);
	            mMediaPlayer.start();
	    	} catch (Exception e) {
	    		return 1;
	    	}
	    } else {
	    	try {
                File file = new File(mURL);
	    		// An unreadable file creates no player and play still returns 0.
	    		if (file.canRead() == true) {
		    		mMediaPlayer = new MediaPlayer();
		        	mMediaPlayer.reset();
		        	mMediaPlayer.setOnCompletionListener(this);
		        	FileInputStream in = new FileInputStream(file);
		        	// Plays from byte offset to the end of the file.
		        	mMediaPlayer.setDataSource(in.getFD(), offset, (file.length() - offset));
		        	in.close();
		        	mMediaPlayer.prepare();
		            if (loopcount < 0) {
                        mMediaPlayer.setLooping(true);
                    }
		            setVolume(mVolume);
		            mMediaPlayer.start();
	    		}
	    	} catch (Exception e) {
                e.printStackTrace();
                return 1;
	    	}
	    }        	
		// Returns 0 when nothing threw; any failure to open, prepare or start returns 1 above.
		return 0;
	}

    /**
     * 停止播放
     */
	public void stop() {
        // Each stage is guarded on its own, so release still runs when stop or reset throws, and
        // the fields are cleared either way.
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
        } catch (Exception e) {
        }
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
        }
        mIsPlaying = false;
		mMediaPlayer = null;
	}
	
	/**
	 * 暂停
	 */
	public void pause() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mIsPlaying = false;
            }
        } catch (Exception e) {
        }
	}
	
	/**
	 * 继续播放
	 */
	public void resume() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mIsPlaying = true;
            }
        } catch (Exception e) {
        }
	}
	
	/**
	 * 设置音量
	 * @param volume 音量
	 */
	public void setVolume(int volume) {
        try {
            mVolume = volume;
            // Maps the 0-128 scale to MediaPlayer's 0.0-1.0 gain and clamps it: 64 gives 0.5, the
            // default 256 gives 2.0 and is clamped to 1.0, and negatives give 0. mVolume keeps the
            // raw input.
            float fvolume = volume / 128.0f;
            fvolume = Math.max(0.0f, fvolume);
            fvolume = Math.min(1.0f, fvolume);
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(fvolume, fvolume);
            }
        } catch (Exception e) {
        }
	}

    /**
     * 检查播放完成
     */
	public void checkDone() {
		// Reports at most once per finished track, because the flag is cleared after the native
		// call.
		if (mPlayDone) {
			nativeMusicPlayDone(mURL);
			mPlayDone = false;
		}
	}

	/**
	 * 播放结束回调
	 * @param mediaPlayer MediaPlayer的参考
	 */
    @Override
	public void onCompletion(MediaPlayer mediaPlayer) {
    	// With loopcount 1, the first completion leaves 0 and replays; the second leaves -1 and
    	// finishes. So loopcount N gives N+1 passes in all, and 0 plays once.
    	mLoopCount --;
    	if (mLoopCount < 0) {
    		mPlayDone = true;
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
    	} else {
            try {
                if (mMediaPlayer != null) {
                    // A restart that throws is handled like the end of the last pass.
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.start();
                }
            } catch (Exception e) {
                mPlayDone = true;
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
    	}
	}

    /**
     * 调用jni接口通知播放完成
     * @param url 音乐路径
     */
	private native void nativeMusicPlayDone(String url);

}
