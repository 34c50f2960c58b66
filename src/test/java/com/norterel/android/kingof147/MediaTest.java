/*
 * Exercises JNIApp's music, movie, audio recording, location, camera preview and AR calls under
 * Robolectric shadows, checking player states, saved files and the calls logged for the engine.
 * setUp names every media source by the four bytes at its start offset, so the shadow player knows
 * RIFF, SONG and FILM sources, each lasting 1000 ms, and records every MediaPlayer created so
 * last() is the newest. Time moves with play(), which advances the main looper clock, and engine
 * reports are seen after GL frames, flushGL or awaitEngine. Permission paths are driven by
 * granting up front or by deny() answering the last request.
 */
package com.norterel.android.kingof147;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.norterel.android.jgxcore.JNIApp;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Music, movie, recording, location, camera preview, AR, driven as the engine does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MediaTest {
	private GameHost host;
	private JNIApp app;
	/**
	 * Filled by the create listener in creation order.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = GameHost.launch();
		app = host.app;
		// a media source is named by the 4 bytes it starts with: the part of the file played
		DataSource.setFileDescriptorTransform((fd, off) -> {
			ByteBuffer b = ByteBuffer.allocate(4);
			try {
				new FileInputStream(fd).getChannel().read(b, off);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// position() cuts the name to the bytes actually read, fewer near the end of a file.
			return new String(b.array(), 0, b.position());
		});
		for (String name : new String[] {"RIFF", "SONG", "FILM"}) {
			// MediaInfo(1000, 0): each source lasts 1000 ms with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private File file(String name, String content) throws Exception {
		File f = new File(app.mTempDir, name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private void play(long ms) {
		// Advances the main looper clock, so playback runs and completes within ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static long count(String prefix) {
		return GameHost.engineLog().stream().filter(s -> s.startsWith(prefix)).count();
	}

	private MediaPlayer last() {
		return players.get(players.size() - 1);
	}

	@Test
	public void music() throws Exception {
		// Focus is given first; losing it later pauses the music and regaining it resumes.
		host.controller.windowFocusChanged(true);
		assertEquals(0, app.playMusic("res://music.wav?v=1", 0, 0));
		MediaPlayer p = last();
		assertTrue(p.isPlaying());
		app.setMusicVolume(64);
		// Volume 64 comes out as 0.5 on the player's left channel.
		assertEquals(0.5f, shadowOf(p).getLeftVolume(), 0.001f);
		app.pauseMusic();
		assertFalse(p.isPlaying());
		app.resumeMusic();
		assertTrue(p.isPlaying());
		host.controller.windowFocusChanged(false);
		assertFalse(p.isPlaying());
		host.controller.windowFocusChanged(true);
		assertTrue(p.isPlaying());
		play(1000);
		// The end of playback is not reported at once; the report waits for GL frames.
		assertEquals(0, count("JNIMusicPlayer.nativeMusicPlayDone"));
		host.frames(2);
		// Exactly one report, carrying the URL as passed, query included.
		assertEquals(Arrays.asList("JNIMusicPlayer.nativeMusicPlayDone(\"res://music.wav?v=1\")"),
				GameHost.engineLog().stream().filter(s -> s.startsWith("JNIMusicPlayer")).toList());

		// a file from an offset; a new play ends it, stop ends that one
		File f = file("song.bin", "JUNKSONG and the rest");
		// Offset 4 skips JUNK, so the player's source is SONG.
		assertEquals(0, app.playMusic(f.getPath(), 4, 0));
		MediaPlayer song = last();
		assertTrue(song.isPlaying());
		app.playMusic("res://music.wav", 0, 0);
		// Starting new music ends the previous player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
		app.stopMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last()).getState());
	}

	@Test
	public void musicLoopCounts() throws Exception {
		// A loop count of 2 plays three times in all: two 1000 ms runs restart with no report, and
		// the third ends with one.
		app.playMusic("res://music.wav", 0, 2);
		for (int i = 0; i < 2; i++) {
			play(1000);
			host.frames(1);
			assertEquals(0, count("JNIMusicPlayer.nativeMusicPlayDone"));
			assertTrue(last().isPlaying());
		}
		play(1000);
		host.frames(1);
		assertEquals(1, count("JNIMusicPlayer.nativeMusicPlayDone"));

		// -1 loops without end: after 10 s it is still playing and no report is added.
		app.playMusic("res://music.wav", 0, -1);
		play(10000);
		host.frames(1);
		assertTrue(last().isPlaying());
		assertEquals(1, count("JNIMusicPlayer.nativeMusicPlayDone"));
	}

	@Test
	public void movie() throws Exception {
		File f = file("film.bin", "HEADFILM and the rest");
		app.playMovie(f.getPath(), 4, 10, 20, 320, 180);
		host.idle();
		// The movie's SurfaceView is the game frame's last child, placed at the given left, top,
		// width and height.
		SurfaceView view = (SurfaceView) app.mGameFrame.getChildAt(app.mGameFrame.getChildCount() - 1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 320, 180), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertTrue(last().isPlaying());
		view.performClick();
		// A tap on the view reports a touch.
		assertNotNull(host.awaitEngine("JNIApp.nativeOnMovieTouched()", 5000));
		play(1000);
		assertNotNull(host.awaitEngine("JNIApp.nativeOnMoviePlayDone()", 5000));
		// After its 1000 ms, the movie reports done and its view is removed.
		assertEquals(-1, app.mGameFrame.indexOfChild(view));

		// a second movie ends the first one
		app.playMovie("res://music.wav", 0, 0, 0, 100, 100);
		host.idle();
		MediaPlayer first = last();
		app.playMovie(f.getPath(), 4, 0, 0, 100, 100);
		host.idle();
		// The second playMovie ends the first player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		view = (SurfaceView) app.mGameFrame.getChildAt(app.mGameFrame.getChildCount() - 1);
		assertTrue(last().isPlaying());
		app.stopMovie();
		host.idle();
		assertEquals(-1, app.mGameFrame.indexOfChild(view));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last()).getState());

		// a missing file ends at once
		int views = app.mGameFrame.getChildCount();
		app.playMovie(new File(app.mTempDir, "none.bin").getPath(), 0, 0, 0, 100, 100);
		host.idle();
		host.flushGL();
		// Two reports in all, the first movie's natural end and this missing file; the replaced
		// and stopped movies added none.
		assertEquals(2, count("JNIApp.nativeOnMoviePlayDone"));
		// No view is left behind for the missing file.
		assertEquals(views, app.mGameFrame.getChildCount());
	}

	@Test
	public void recording() throws Exception {
		shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				Arrays.fill(buf, off, off + len, (byte) 7);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return len;
			}
		});
		app.AudioRecorder_Start(16000);
		host.idle();
		Thread.sleep(200);
		app.AudioRecorder_Stop();
		String done = host.awaitEngine("JNIApp.nativeOnRecordDone", 5000);
		// Success reports 1 with a path in the temp dir.
		assertTrue(done, done.startsWith("JNIApp.nativeOnRecordDone(1, \"" + app.mTempDir));
		// The path sits between the first quote and the closing ").
		File wav = new File(done.substring(done.indexOf('"') + 1, done.length() - 2));
		byte[] b = Files.readAllBytes(wav.toPath());
		ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(b.length > 44);
		assertEquals("RIFF", new String(b, 0, 4));
		// The RIFF size counts every byte after the first 8.
		assertEquals(b.length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(b, 8, 8));
		// PCM format 1, one channel, 16000 Hz, byte rate 32000 = 16000 x 2 bytes, block align 2,
		// 16 bits per sample.
		assertEquals(Arrays.asList(1, 1, 16000, 32000, 2, 16),
				Arrays.asList((int) h.getShort(20), (int) h.getShort(22), h.getInt(24), h.getInt(28), (int) h.getShort(32), (int) h.getShort(34)));
		assertEquals("data", new String(b, 36, 4));
		// The data chunk is every byte after the 44-byte header.
		assertEquals(b.length - 44, h.getInt(40));
		// The last sample byte is the source's 7.
		assertEquals(7, b[b.length - 1]);
	}

	@Test
	public void recordingFails() throws Exception {
		shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// A failing read must end the recording.
				throw new IllegalStateException("microphone gone");
			}
		});
		app.AudioRecorder_Start(16000);
		host.idle();
		assertEquals("JNIApp.nativeOnRecordDone(0, \"\")", host.awaitEngine("JNIApp.nativeOnRecordDone", 5000));
		// The failed recording leaves no .wav in the temp dir.
		assertEquals(0, app.mTempDir.list((d, n) -> n.endsWith(".wav")).length);
	}

	@Test
	public void location() throws Exception {
		shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = host.activity.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.Location_Start();
		host.idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.5);
		fix.setLongitude(121.25);
		fix.setAltitude(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		assertNotNull(host.awaitEngine("JNIApp.nativeLocationOnEvent(1)", 5000));
		Address a = new Address(Locale.US);
		a.setCountryName("Taiwan");
		a.setLocality("Taipei");
		a.setAddressLine(0, "7 Main Road");
		a.setAddressLine(1, "Xinyi");
		// The app's Geocoder is reached by reflection, so its shadow can be given the address.
		java.lang.reflect.Field g = app.mLocation.getClass().getDeclaredField("mGeocoder");
		g.setAccessible(true);
		shadowOf((Geocoder) g.get(app.mLocation)).setFromLocation(Arrays.asList(a));
		assertEquals(Arrays.asList(25.5, 121.25, 12.0), Arrays.asList(app.Location_getLatitude(), app.Location_getLongitude(), app.Location_getAltitude()));
		// Address lines are joined with ", ".
		assertEquals(Arrays.asList("Taiwan", "Taipei", "7 Main Road, Xinyi"), Arrays.asList(app.Location_getCountry(), app.Location_getCity(), app.Location_getAddress()));
		app.Location_Stop();
		host.idle();
		shadowOf(lm).simulateLocation(fix);
		host.flushGL();
		// After Location_Stop the second fix adds no event.
		assertEquals(1, count("JNIApp.nativeLocationOnEvent"));
	}

	@Test
	public void cameraPreview() throws Exception {
		shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			// Facing 0 is mounted at 90 and facing 1 at 270; the frame report below carries 270
			// for camera 1.
			info.orientation = 90 + 180 * facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		app.cameraStart(1);
		host.idle();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Arrays.asList(640, 480), Arrays.asList(app.cameraWidth(), app.cameraHeight()));
		java.lang.reflect.Field f = app.mCamera.getClass().getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera cam = (Camera) f.get(app.mCamera);
		Camera.Parameters params = cam.getParameters();
		shadowOf(params).setSupportedFocusModes("auto", "continuous-video");
		cam.setParameters(params);
		// Auto focus 1 picks continuous-video, since the parameters now support it.
		app.cameraSetAutoFocus(1);
		host.idle();
		assertEquals("continuous-video", cam.getParameters().getFocusMode());
		// A 640x480 frame at 3/2 bytes per pixel, 640*480*3/2 = 460800 bytes, the size the report
		// shows.
		shadowOf(cam).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals("JNIApp.nativeOnCameraPreviewFrame(byte[460800], 640, 480, 270)",
				host.awaitEngine("JNIApp.nativeOnCameraPreviewFrame", 5000));
		app.cameraStop();
		host.idle();
		// Stop releases the camera and zeroes the size.
		assertTrue(shadowOf(cam).isReleased());
		assertEquals(0, app.cameraWidth());

		app.cameraStart(0);
		host.idle();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		app.cameraStop();
		host.idle();
	}

	@Test
	public void deniedPermissions() throws Exception {
		app.AudioRecorder_Start(16000);
		deny();
		assertEquals("JNIApp.nativeOnRecordDone(0, \"\")", host.awaitEngine("JNIApp.nativeOnRecordDone", 5000));
		app.Location_Start();
		deny();
		assertNotNull(host.awaitEngine("JNIApp.nativeLocationOnEvent(0)", 5000));
		app.cameraStart(1);
		deny();
		host.flushGL();
		assertEquals(0, count("JNIApp.nativeOnCameraPreviewFrame"));
		assertEquals(0, app.cameraWidth());
	}

	private void deny() {
		host.idle();
		ShadowActivity.PermissionsRequest r = shadowOf(host.activity).getLastRequestedPermission();
		// One denial for each requested permission.
		int[] results = new int[r.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		host.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		host.idle();
	}

	@Test
	public void arUnavailable() throws Exception {
		// no Play Store here: its install service can't be bound
		shadowOf(host.activity.getApplication()).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
		assertEquals(0, app.isSupportAR());
		Object ar = app.createAR();
		app.startAR(ar, 1, 1280, 720);
		host.idle();
		host.frames(1);
		// With AR unavailable, updateAR returns -1 and starts the install activity.
		assertEquals(-1, app.updateAR(ar));
		assertEquals("com.google.ar.core.InstallActivity", shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
		// The matrix getters still return arrays of their fixed sizes.
		assertEquals(16, app.getViewMatrix(ar).length);
		assertEquals(16, app.getProjMatrix(ar).length);
		assertEquals(8, app.getTexCoord(ar).length);
		app.stopAR(ar);
		// After stopAR, updateAR returns 0.
		assertEquals(0, app.updateAR(ar));
	}
}
