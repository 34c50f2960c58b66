/*
 * Checks the game's paths into the Facebook SDK and its remote push handling. Graph traffic goes
 * to a local HTTPS server that startGraph starts once for the class and stopGraph stops. Its
 * handler records each request in graphCalls, which graphGot polls, and picks each reply from the
 * token and path. Results that reach the engine are read with awaitEngine. Push is driven by
 * calling FCMService directly. The SDK's current access token is global, so the profile test sets
 * it to null when done.
 */
package com.norterel.android.kingof147;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.AccessToken;
import com.google.firebase.messaging.RemoteMessage;
import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.push.fcm.FCMService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Facebook (app events, login, Graph requests) and remote push, as the engine and Android reach them. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * The engine is expected to receive this profile with picture.data.url flattened into picurl,
	 * and with "+" and "%2B" passed through undecoded.
	 */
	static final String PROFILE = "{\"id\":\"42\",\"name\":\"Ann+Lee\",\"gender\":\"female\",\"picture\":{\"data\":{\"url\":\"p42?s=%2B\"}}}";
	/**
	 * Served for any path ending in "friends", so it answers both the friends and the invitable
	 * friends requests.
	 */
	static final String FRIENDS = "{\"data\":[{\"id\":\"7\",\"name\":\"Bo 100%\",\"picture\":{\"data\":{\"url\":\"p7\"}}}]}";
	/**
	 * The server's thread adds to this list while test code iterates it; the copy-on-write list
	 * keeps that iteration from failing. It is never cleared, so entries from earlier tests in the
	 * class remain.
	 */
	static final List<String> graphCalls = new CopyOnWriteArrayList<>();
	/**
	 * Null until the first startGraph call, after which further calls return at once.
	 */
	static HttpsServer graph;

	/**
	 * A Graph stand-in on graph.facebook.com:443 (the hosts file maps the name here) with the test certificate in
	 * src/test/resources/graph.p12, which surefire makes the JVM's trust store (made with: keytool -genkeypair
	 * -alias graph -keyalg RSA -dname CN=graph.facebook.com -ext SAN=dns:graph.facebook.com -validity 36500
	 * -storetype PKCS12 -keystore graph.p12 -storepass secret). Started inside a test, where Robolectric's TLS
	 * provider is in place.
	 */
	static void startGraph() throws Exception {
		if (graph != null) {
			return;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loads the JVM's trust store file as the key store, so the server presents the same
		// certificate that clients trust.
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// A backlog of 0 lets the system choose its default.
		graph = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		graph.setHttpsConfigurator(new HttpsConfigurator(ssl));
		graph.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString(), path = ex.getRequestURI().getPath();
			InputStream in = ex.getRequestBody();
			// Request bodies sent gzip-compressed are unpacked before recording, so graphGot can
			// match plain text.
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			// Each entry is the URI, a space, then the URL-decoded body; graphGot searches these
			// strings.
			graphCalls.add(uri + " " + URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// The token check comes first, so a "bad" token gets the error reply even on /me or
			// friends paths; any other path gets an empty JSON object.
			String body = uri.contains("access_token=bad") ? "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"code\":190}}"
					: path.endsWith("/me") ? PROFILE : path.endsWith("friends") ? FRIENDS : "{}";
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			// Only the error reply contains "error", so only it is sent with status 400.
			ex.sendResponseHeaders(body.contains("error") ? 400 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		graph.start();
	}

	@AfterClass
	public static void stopGraph() {
		if (graph != null) {
			graph.stop(0);
		}
	}

	/** Waits for the SDK to post an app event holding text to Graph. */
	static boolean graphGot(GameHost host, String text) throws InterruptedException {
		// Runs up to 1000 polls 20 ms apart, about 20 seconds, idling the main looper each time so
		// SDK work queued there can proceed.
		for (int i = 0; i < 1000; i++) {
			host.idle();
			for (String call : graphCalls) {
				if (call.contains("/activities") && call.contains(text)) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void unpackListenerEventsReachGraphAndLifecycleReachesTheSdk() throws Exception {
		startGraph();
		GameHost host = GameHost.launch();
		// Launching alone must produce the UnpackStart and UnpackEnd events.
		assertTrue(graphGot(host, "\"_eventName\":\"UnpackStart\""));
		assertTrue(graphGot(host, "\"_eventName\":\"UnpackEnd\""));
		host.activity.onUnpackFailed("test");
		assertTrue(graphGot(host, "\"_eventName\":\"UnpackFailed\""));
		// Pausing the activity must reach the SDK, which logs that it records deactivation by
		// itself.
		host.controller.pause();
		assertTrue(ShadowLog.getLogsForTag("com.facebook.appevents.AppEventsLogger").stream().anyMatch(l -> l.msg.startsWith("deactivateApp events are being logged automatically")));
	}

	@Test
	public void loginEndsCancelledWhenTheSdkReportsNoUser() throws Exception {
		GameHost host = GameHost.launch();
		host.activity.mFacebookPlatform.login();
		host.idle();
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
		// A cancelled result from FacebookActivity must reach the engine as nativeOnLogin with 0
		// and an empty string.
		shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("FacebookPlatform.nativeOnLogin(0, \"\")", host.awaitEngine("FacebookPlatform.nativeOnLogin", 2000));
	}

	@Test
	public void profileFriendsAndInvitableFriendsReachTheEngine() throws Exception {
		startGraph();
		GameHost host = GameHost.launch();
		FacebookPlatform fb = host.activity.mFacebookPlatform;
		// Pass "tok" receives the recorded profile and friends; pass "bad" receives the 190 error,
		// and each callback must then carry an empty string.
		for (String token : new String[] {"tok", "bad"}) {
			ShadowLog.clear();
			// Sets the token string, an application id and user id 42; the remaining fields are
			// null.
			AccessToken.setCurrentAccessToken(new AccessToken(token, "100000000000001", "42", null, null, null, null, null, null));
			fb.requestUserProfile();
			fb.requestFriends();
			fb.requestInvitableFriends();
			boolean ok = token.equals("tok");
			assertEquals("FacebookPlatform.nativeOnUserProfile(\"" + (ok ? "{\"id\":\"42\",\"name\":\"Ann+Lee\",\"gender\":\"female\",\"picurl\":\"p42?s=%2B\"}" : "") + "\")",
					host.awaitEngine("FacebookPlatform.nativeOnUserProfile", 10000));
			String list = ok ? "[{\"id\":\"7\",\"name\":\"Bo 100%\",\"picurl\":\"p7\"}]" : "";
			assertEquals("FacebookPlatform.nativeOnFriends(\"" + list + "\")", host.awaitEngine("FacebookPlatform.nativeOnFriends", 10000));
			assertEquals("FacebookPlatform.nativeOnInvitableFriends(\"" + list + "\")", host.awaitEngine("FacebookPlatform.nativeOnInvitableFriends", 10000));
		}
		AccessToken.setCurrentAccessToken(null);
	}

	@Test
	public void pushTokenRequestEndsAtTheSdkFailure() throws Exception {
		GameHost host = GameHost.launch();
		// Under Robolectric the push token request fails, so the engine receives an empty token.
		assertEquals("RemotePushService.nativeOnPushToken(\"\")", host.awaitEngine("RemotePushService.nativeOnPushToken", 10000));
		// The first entry logged under the RemotePushService tag carries the SDK's failure.
		assertEquals("MISSING_INSTANCEID_SERVICE", ShadowLog.getLogsForTag("RemotePushService").get(0).throwable.getMessage());
	}

	@Test
	public void remotePushNotifiesOnlyInTheBackground() throws Exception {
		GameHost host = GameHost.launch();
		FCMService service = Robolectric.buildService(FCMService.class).create().get();
		NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteMessage msg = new RemoteMessage.Builder("x").addData("ContentTitle", "T").addData("ContentText", "Come back").build();
		// Arrives while the activity is in the foreground, so no notification may be posted.
		service.onMessageReceived(msg);
		host.controller.pause();
		// After pause, a message lacking ContentText also posts nothing, as the count of 0 on the
		// next line shows.
		service.onMessageReceived(new RemoteMessage.Builder("x").addData("ContentTitle", "T").build());
		assertEquals(0, shadowOf(nm).size());
		service.onMessageReceived(msg);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The title is not the message's ContentTitle "T" but the app's own fixed title.
		assertEquals("King of 147", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
