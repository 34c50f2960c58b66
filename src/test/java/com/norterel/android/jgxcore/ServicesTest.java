/*
 * Exercises JNIApp's engine services under Robolectric: HTTP requests against a local JDK
 * HttpServer, socket data channels against local ServerSockets, security and cookie storage,
 * shared data, and local notifications through the shadowed AlarmManager. Each test gets a freshly
 * launched GameHost from setUp. Results are read from GameHost.engineLog(), the native callbacks
 * the engine received, and from `seen`, the server's record of requests. HTTP timing is handled by
 * polling: open waits until a stub has its connection, and await runs frames until a named
 * callback appears. tearDown stops the server and restores the default time zone, which one test
 * changes.
 */
package com.norterel.android.jgxcore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.norterel.android.kingof147.GameHost;
import com.norterel.android.kingof147.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Engine services, driven as the engine calls JNIApp. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Replaced in every setUp, so engine state does not carry from one test to the next through
	 * this field.
	 */
	private GameHost host;
	private HttpServer server;
	private String url;
	/** "METHOD path X-Game If-Modified-Since body" per request the server got. */
	private final List<String> seen = new CopyOnWriteArrayList<>();
	/** The time of the server's resources; If-Modified-Since is read as GMT, as HTTP does. */
	private static final long MODIFIED = 1_000_000_000_000L;
	/**
	 * Captured when the test instance is built, before any test body runs, so tearDown can put
	 * back the zone that httpSyncQueueByPriorityAndNotModified replaces with Asia/Tokyo.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Returns a new formatter on each call, so the server's handler thread and the test thread
	 * never share one SimpleDateFormat, which is not thread-safe. The handler uses it to parse
	 * If-Modified-Since and the tests use it to build the expected header text, always in GMT.
	 */
	private static SimpleDateFormat gmt() {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	@Before
	public void setUp() throws Exception {
		host = GameHost.launch();
		// Port 0 lets the OS choose a free port, and backlog 0 takes the system default; url is
		// built after start from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path. It records the request, then sends 304 with no body when
		// If-Modified-Since parses to a time at or after MODIFIED. Otherwise it sends 200 with
		// "re:" plus the path, gzip-compressed. For example, a header of MODIFIED gives 304, and
		// MODIFIED minus one hour gives 200.
		server.createContext("/", ex -> {
			String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
			// A missing header is concatenated as the text "null", which the expected records
			// depend on, as in "POST /a k147 null body".
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-Game")
					+ " " + ims + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
			boolean fresh;
			try {
				// A header that does not parse counts as stale, so the client still gets a full
				// body.
				fresh = ims != null && gmt().parse(ims).getTime() >= MODIFIED;
			} catch (java.text.ParseException e) {
				fresh = false;
			}
			if (fresh) {
				// A length of -1 tells HttpServer the response has no body.
				ex.sendResponseHeaders(304, -1);
			} else {
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
					z.write(("re:" + ex.getRequestURI().getPath()).getBytes(UTF_8));
				}
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				// The declared length is the compressed size. The tests expect plain "re:/a" from
				// getRespondContent, so the stub has to undo the Content-Encoding.
				ex.sendResponseHeaders(200, gz.size());
				ex.getResponseBody().write(gz.toByteArray());
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		TimeZone.setDefault(zone);
	}

	/** The engine's request, returned once its worker waits for OnHttpOpen to be handled. */
	private JNIHttpStub open(String path, int cobj, int priority, int async) throws Exception {
		// The fifth argument is 0 in every call here. The loop polls up to 250 times at 20 ms,
		// about 5 s, for the worker to set the connection, and the assertion fails the test on
		// timeout.
		JNIHttpStub stub = (JNIHttpStub) host.app.httpRequest(url + path, cobj, priority, async, 0);
		for (int i = 0; i < 250 && stub.getConnection() == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull(stub.getConnection());
		return stub;
	}

	/** Runs frames until the engine got call. */
	private boolean await(String call) throws Exception {
		// Bounded like open, to about 5 s. Each pass runs one frame and then checks with
		// List.contains, so call must equal a whole log entry, not just part of one.
		for (int i = 0; i < 250; i++) {
			host.frames(1);
			if (GameHost.engineLog().contains(call)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Substring match, so a part such as "(32)" counts every callback whose text carries that
	 * object number.
	 */
	private long count(String part) {
		return GameHost.engineLog().stream().filter(c -> c.contains(part)).count();
	}

	@Test
	public void httpPostWithHeaderGetsGzipBody() throws Exception {
		// Object 7, priority 0, async 1.
		JNIHttpStub stub = open("/a", 7, 0, 1);
		// what the engine does while it handles OnHttpOpen
		stub.addRequestHeader("X-Game", "k147");
		stub.setMethod("post");
		stub.setRequestContent("body".getBytes(UTF_8));
		assertTrue(await("JNIHttpHub.nativeHttpStubDone(7)"));
		assertEquals(1, count("nativeHttpStubOpen(7)"));
		assertEquals("[POST /a k147 null body]", seen.toString());
		assertEquals(200, stub.getStatusCode());
		assertEquals("re:/a", new String(stub.getRespondContent(), UTF_8));
	}

	@Test
	public void httpSyncQueueByPriorityAndNotModified() throws Exception {
		// A non-GMT default zone shows that If-Modified-Since is still sent in GMT, matching the
		// strings built with gmt() below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// Request 21 is open before 22 to 24 are added. The expected record runs them after it by
		// descending priority: /high (5), then /mid (3), then /low (1).
		JNIHttpStub first = open("/first", 21, 0, 0);
		// setDate feeds If-Modified-Since. MODIFIED is not older than the server's time, so /first
		// gets 304; /low's date is one hour earlier, so it gets 200.
		first.setDate(MODIFIED);
		JNIHttpStub low = (JNIHttpStub) host.app.httpRequest(url + "/low", 22, 1, 0, 0);
		low.setDate(MODIFIED - 3600_000L);
		host.app.httpRequest(url + "/high", 23, 5, 0, 0);
		host.app.httpRequest(url + "/mid", 24, 3, 0, 0);
		// 22 has the lowest priority and runs last, so once it is done the whole queue has been
		// served.
		assertTrue(await("JNIHttpHub.nativeHttpStubDone(22)"));
		String ims = gmt().format(new Date(MODIFIED)), older = gmt().format(new Date(MODIFIED - 3600_000L));
		assertEquals("[GET /first null " + ims + " , GET /high null null , GET /mid null null , GET /low null " + older + " ]", seen.toString());
		assertEquals(304, first.getStatusCode());
		assertNull(first.getRespondContent());
		assertEquals(200, low.getStatusCode());
		assertEquals("re:/low", new String(low.getRespondContent(), UTF_8));
		assertEquals(1, count("nativeHttpStubDone(21)"));
	}

	@Test
	public void httpCancelResetAndUnreachableHost() throws Exception {
		// 32 is canceled from the Java side after it opens. The later count shows that no engine
		// callback of any kind carries 32.
		open("/canceled", 32, 0, 1).cancel();
		open("/running", 33, 0, 0);
		host.app.httpRequest(url + "/queued", 34, 0, 0, 0);
		// Reset with 33 running and 34 still queued reports one cancel for each.
		host.app.mHttpHub.Reset();
		assertEquals(1, count("nativeHttpStubCancel(33)"));
		assertEquals(1, count("nativeHttpStubCancel(34)"));
		// The host cannot be reached, so 35 gets an open and then an error. With the two cancels
		// that makes the 4 stub callbacks counted below, and the server sees no requests at all.
		host.app.httpRequest("http://unreachable.example/", 35, 0, 1, 0);
		assertTrue(await("JNIHttpHub.nativeHttpStubError(35)"));
		assertEquals(1, count("nativeHttpStubOpen(35)"));
		assertEquals(0, count("(32)"));
		assertEquals(4, count("nativeHttpStub"));
		assertEquals("[]", seen.toString());
	}

	@Test
	public void dataChannelConnectsSendsReceivesAndCloses() throws Exception {
		// Backlog 1, loopback only, ephemeral port. The 5 s accept timeout makes a failed connect
		// fail the test rather than hang.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ss.setSoTimeout(5000);
			JNIDataChannel ch = (JNIDataChannel) host.app.createDataChannel(41);
			ch.connect("127.0.0.1:" + ss.getLocalPort());
			try (Socket peer = ss.accept()) {
				// State 1 is reported once the connection is up.
				assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnStateChange(41, 1)", 5000));
				// Two sends arrive in order as one 4-byte stream; readFully waits for all four
				// bytes however TCP splits them.
				ch.send("pi".getBytes(UTF_8));
				ch.send("ng".getBytes(UTF_8));
				byte[] got = new byte[4];
				peer.setSoTimeout(5000);
				new DataInputStream(peer.getInputStream()).readFully(got);
				assertEquals("ping", new String(got, UTF_8));
				peer.getOutputStream().write("pong!".getBytes(UTF_8));
				// The receive callback shows a 65536-byte buffer holding 5 valid bytes for
				// "pong!".
				assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnRecvData(41, byte[65536], 5)", 5000));
				ch.close();
				// Data written after close, plus the sleeps, lets the final count catch any extra
				// callback. Exactly 2 entries for 41 (state 1 and one receive) mean neither the
				// late data nor the close reached the engine.
				peer.getOutputStream().write("late".getBytes(UTF_8));
				Thread.sleep(300);
			}
			Thread.sleep(200);
			assertEquals(2, count("(41,"));
		}
	}

	@Test
	public void dataChannelFailureIsMinusOne() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = ss.getLocalPort();
		}
		((JNIDataChannel) host.app.createDataChannel(42)).connect("127.0.0.1:" + port);
		assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnStateChange(42, -1)", 5000));
	}

	/** A packet over the 64 KB buffer goes out whole; a peer's close or reset is reported once. */
	@Test
	public void dataChannelBigPacketAndPeerCloseOrReset() throws Exception {
		// Backlog 2 because two channels connect to this one listener in turn.
		try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			ss.setSoTimeout(5000);
			JNIDataChannel ch = (JNIDataChannel) host.app.createDataChannel(43);
			ch.connect("127.0.0.1:" + ss.getLocalPort());
			try (Socket peer = ss.accept()) {
				// 70000 bytes is more than the 64 KB receive buffer seen above, yet the peer reads
				// all 70000.
				ch.send(new byte[70000]);
				peer.setSoTimeout(5000);
				new DataInputStream(peer.getInputStream()).readFully(new byte[70000]);
			}
			assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnStateChange(43, -1)", 5000));
			((JNIDataChannel) host.app.createDataChannel(44)).connect("127.0.0.1:" + ss.getLocalPort());
			try (Socket peer = ss.accept()) {
				assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnStateChange(44, 1)", 5000));
				// Linger 0 makes the close send a reset rather than a normal FIN; the channel
				// reports that as -1 too.
				peer.setSoLinger(true, 0);
			}
			assertNotNull(host.awaitEngine("JNIDataChannel.nativeOnStateChange(44, -1)", 5000));
			// The pause gives any duplicate report time to arrive before each -1 is checked to
			// appear once.
			Thread.sleep(300);
			assertEquals(1, count("(43, -1)"));
			assertEquals(1, count("(44, -1)"));
		}
	}

	@Test
	public void securityKeptInFileWithExpiry() throws Exception {
		host.app.setSecurity("token", "a");
		// A second set for the same key replaces the first value.
		host.app.setSecurity("token", "c d");
		assertEquals("c d", host.app.getSecurity("token"));
		assertNull(host.app.getSecurity("none"));
		File file = new File(host.activity.getFilesDir(), "cookies.dat");
		long now = System.currentTimeMillis();
		JNIDomain domain = new JNIDomain(file);
		// An expiry already in the past is not returned. "mine" has expiry 0 and true as its last
		// argument, and it is still readable after a reload.
		domain.setCookie("old", "x", now - 1000, false);
		domain.setCookie("soon", "y \u00e9", now + 60000, false);
		domain.setCookie("mine", "z", 0, true);
		assertNull(domain.getCookie("old"));
		// A second JNIDomain over the same file sees the cookies, so they are written through to
		// cookies.dat.
		JNIDomain again = new JNIDomain(file);
		assertEquals("y \u00e9", again.getCookie("soon"));
		assertEquals("z", again.getCookie("mine"));
		// Only "soon" is listed; "mine" is left out. The value is percent-encoded from UTF-8 with
		// lower-case hex: space gives %20 and é gives %c3%a9.
		assertEquals("soon=y%20%c3%a9", again.getCookieURI(";"));
		// A lone high surrogate is encoded as the replacement character U+FFFD, bytes ef bf bd.
		again.setCookie("soon", "y\uD83D", now + 60000, false);
		assertEquals("soon=y%ef%bf%bd", again.getCookieURI(";"));
	}

	@Test
	public void sharedDataNeedsItsPackage() throws Exception {
		// With no data package installed, set returns -1 and get returns null.
		assertEquals(-1, host.app.setSharedData("g", "k", "v"));
		assertNull(host.app.getSharedData("g", "k"));
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.norterel.shareddata";
		// the data package as the studio builds it: pre-24 target, its own data directory
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.targetSdkVersion = 23;
		// Two levels above the app's files dir, so the package's data dir sits next to the app's
		// own data dir.
		pkg.applicationInfo.dataDir = new File(host.activity.getFilesDir(), "../../" + pkg.packageName).getCanonicalPath();
		// Once the package is known to the shadow PackageManager, the same set succeeds with 0.
		shadowOf(host.activity.getPackageManager()).installPackage(pkg);
		assertEquals(0, host.app.setSharedData("g", "k", "v"));
		assertEquals("v", host.app.getSharedData("g", "k"));
	}

	private Bundle extras(ScheduledAlarm alarm) {
		// The extras of the Intent held by the alarm's PendingIntent, which is how the
		// notification text travels.
		return shadowOf(alarm.operation).getSavedIntent().getExtras();
	}

	@Test
	public void localNotificationsScheduledKeptAndCanceled() throws Exception {
		ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		// An interval of 60 gives a trigger near now + 60000 ms, checked to within 1 s.
		host.app.scheduleLocalByInterval(60, "daily", "Gift", "Come back", "u1");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 40);
		// Year is passed as years since 1900 and month zero-based, as Calendar.MONTH is. Only
		// whole seconds are passed, so up to 999 ms of at is lost; the 1500 ms tolerance covers
		// that.
		host.app.scheduleLocalByDate(at.get(Calendar.YEAR) - 1900, at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH),
				at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), "event", "Cup", "Starts", "u2");
		List<ScheduledAlarm> list = alarms.getScheduledAlarms();
		assertEquals(2, list.size());
		// Alarms are listed in the order they were scheduled.
		ScheduledAlarm daily = list.get(0), event = list.get(1);
		assertEquals(now + 60000, daily.triggerAtTime, 1000);
		assertEquals(at.getTimeInMillis(), event.triggerAtTime, 1500);
		Bundle b = extras(daily);
		assertEquals("Gift|Come back|u1|daily|com.norterel.android.kingof147.MainActivity|com.norterel.android.kingof147",
				b.getString("message") + "|" + b.getString("desc") + "|" + b.getString("userdata") + "|" + b.getString("todokey")
						+ "|" + b.getString("entry") + "|" + b.getString("package"));
		assertEquals("Cup", extras(event).getString("message"));
		// a later run knows the alarms from the table file
		new LocalPushNotification(host.activity).cancelLocal("daily");
		assertEquals("event", extras(alarms.getScheduledAlarms().get(0)).getString("todokey"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		host.app.cancelAllLocal();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void alarmPostsNotificationOnlyWhileAppIsNotRunning() throws Exception {
		ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
		NotificationManager nm = host.activity.getSystemService(NotificationManager.class);
		// With window focus the app counts as running, so a fired alarm posts nothing.
		host.controller.windowFocusChanged(true);
		// Interval 0 makes the alarm due at once; fireAlarm runs it without waiting.
		host.app.scheduleLocalByInterval(0, "now", "Gift", "Come back", "u1");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		host.idle();
		assertEquals(0, shadowOf(nm).size());
		// After losing focus the same alarm posts a notification with the app icon, with message
		// as the title and desc as the text.
		host.controller.windowFocusChanged(false);
		host.app.scheduleLocalByInterval(0, "now", "Gift", "Come back", "u1");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		host.idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertEquals("Gift", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
	}
}
