package com.norterel.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The engine's sound output: 16-bit PCM through an AudioTrack. reset makes the track, and while
 * the device is started and not paused a thread pulls the samples from the engine.
 */
public class JNIAudio implements Runnable {

	private AudioTrack mAudioTrack = null;
	private Thread mThread = null;
	private byte[] mBuffer = null;
	// how long one buffer plays, in ms; waited when the engine has nothing to play
	private int mBufferTime = 10;
	private boolean mStarted = false;
	private boolean mPaused = false;

	/**
	 * Fills buffer with 16-bit little-endian PCM (interleaved when stereo) and returns the
	 * number of bytes filled; 0 means silence.
	 */
	public native int nativeFillBuffer(byte[] buffer);

	public JNIAudio() {
	}

	public synchronized void startDevice() {
		if( !mStarted ) {
			mStarted = true;
			play();
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * The thread ends on its next turn; the track is kept for a later start.
	 */
	public synchronized void stopDevice() {
		if( mStarted ) {
			mStarted = false;
			mThread = null;
			if( mAudioTrack != null ) {
				mAudioTrack.stop();
			}
		}
	}

	/**
	 * Replaces the track. sampleprebuffer is the number of sample frames pulled from the engine
	 * at a time.
	 */
	public synchronized void reset(int samplerate, int sampleprebuffer, int isstereo) {
		if( mAudioTrack != null ) {
			mAudioTrack.release();
		}
		int channels = (isstereo != 0) ? 2 : 1;
		int config = (isstereo != 0) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		mBuffer = new byte[sampleprebuffer * channels * 2];
		mBufferTime = sampleprebuffer * 1000 / samplerate;
		int size = Math.max(AudioTrack.getMinBufferSize(samplerate, config, AudioFormat.ENCODING_PCM_16BIT), mBuffer.length);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, config, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		if( mStarted ) {
			play();
		}
	}

	public synchronized void onPause() {
		mPaused = true;
		if( mStarted && mAudioTrack != null ) {
			mAudioTrack.pause();
		}
	}

	public synchronized void onResume() {
		mPaused = false;
		if( mStarted ) {
			play();
		}
	}

	private void play() {
		if( mAudioTrack != null && !mPaused ) {
			mAudioTrack.play();
		}
	}

	/**
	 * Feeds the track until stopDevice, or a newer startDevice, takes this thread's place. On the
	 * device the blocking write keeps the pace.
	 */
	@Override
	public void run() {
		while( true ) {
			int wait = 10;
			synchronized(this) {
				if( mThread != Thread.currentThread() ) {
					return;
				}
				if( mAudioTrack != null && !mPaused ) {
					int len = nativeFillBuffer(mBuffer);
					if( len > 0 ) {
						mAudioTrack.write(mBuffer, 0, len);
						wait = 0;
					}
					else {
						wait = mBufferTime;
					}
				}
			}
			if( wait > 0 ) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
