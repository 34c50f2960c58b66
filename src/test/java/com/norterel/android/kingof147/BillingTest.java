package com.norterel.android.kingof147;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.norterel.android.iab.IAB;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Billing (issue 8): the engine's calls on IAB, the store stand-in, a local pay server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String PKG = "com.norterel.android.kingof147.";
	static final int RC_REQUEST = 10001; // IAB's request code for the buy screen

	/** Test code alone may pay, through the store's protected addPurchase. */
	static class PaidStore extends PlayStoreStandIn {
		PaidStore(Context context) {
			super(context);
		}

		Intent pay(String sku, String payload) {
			return addPurchase(sku, payload);
		}
	}

	final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Deque<Integer>> statuses = new ConcurrentHashMap<>();
	int orders;
	HttpServer server;
	PaidStore store;
	GameHost host;
	IAB iab;

	/** The pay server: model=1 gives an order id ("err" 500, "bad" no payId), model=receipt a status (default 1). */
	@Before
	public void payServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10021), 0);
		server.createContext("/monitor/google", ex -> {
			Map<String, String> p = new HashMap<>();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] s = kv.split("=", 2);
				p.put(URLDecoder.decode(s[0], UTF_8), s.length > 1 ? URLDecoder.decode(s[1], UTF_8) : "");
			}
			String body;
			if ("receipt".equals(p.get("model"))) {
				String id = "?";
				try {
					id = new JSONObject(new JSONObject(p.get("signedData")).getString("developerPayload")).getString("orderid");
				} catch (Exception e) {
					// not our payload
				}
				seen.add("receipt " + id);
				Integer status = statuses.getOrDefault(id, new ArrayDeque<>()).poll();
				body = "[{\"payId\":\"" + id + "\",\"status\":" + (status == null ? 1 : status) + "}]";
			} else {
				String item = p.get("productid");
				seen.add("order " + item + " " + p.get("pkgid") + " " + p.get("uid"));
				body = item.equals("bad") ? "{}" : item.equals("err") ? "" : "{\"payId\":\"P" + (++orders) + "\"}";
			}
			byte[] b = body.getBytes(UTF_8);
			ex.sendResponseHeaders("err".equals(p.get("productid")) ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void launch(boolean withStore) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = new PaidStore(app);
		store.putProduct(PKG + "gem10", "Gems", "$0.99");
		store.putProduct(PKG + "gem50", "Bag", "$4.99");
		if (withStore) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(PlayStoreStandIn.BIND_ACTION).setPackage(PlayStoreStandIn.PACKAGE),
					new ComponentName(PlayStoreStandIn.PACKAGE, "InAppBillingService"), store);
		}
		host = GameHost.launch();
		iab = host.activity.mIAB;
		await(() -> !helperLog(withStore ? "Purchases query" : "IabResult: Billing v3 unavailable").isEmpty());
	}

	List<String> helperLog(String prefix) {
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg);
			}
		}
		return found;
	}

	/** Idles and calls update() as the engine's frames do until c holds (10 s at most). */
	void await(BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.idle();
			iab.update();
			Thread.sleep(20);
		}
	}

	void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
	}

	static boolean engineHas(String prefix) {
		return GameHost.engineLog().stream().anyMatch(c -> c.startsWith(prefix));
	}

	static String done(int status, String item, String user, String order) {
		return "IAB.nativeOnPurchaseDone(" + status + ", \"" + item + "\", \"" + user + "\", \"" + order + "\")";
	}

	void pay(String item, String user) {
		iab.payPurchase(item, "0.99", "Gems", "desc", "uid1", "google", "http://cb", user);
	}

	/** The engine pays for item; the buy screen answers paid. */
	void buy(String item, String user) throws Exception {
		pay(item, user);
		await(() -> store.pendingSku() != null);
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, store.pay(store.pendingSku(), store.pendingPayload()));
	}

	ArrayList<String> owned() {
		return store.getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	@Test
	public void productsInfoReachesEngineKeyedByItemId() throws Exception {
		launch(true);
		iab.requestProductsInfo(new String[] { "gem10", "gem50", "gem99" });
		await(() -> engineHas("IAB.nativeOnProductsInfo"));
		settle();
		assertEquals(List.of("IAB.nativeOnProductsInfo(\"{\"gem10\":{\"price\":\"$0.99\",\"title\":\"Gems\"},"
				+ "\"gem50\":{\"price\":\"$4.99\",\"title\":\"Bag\"}}\")"),
				GameHost.engineLog().stream().filter(c -> c.startsWith("IAB.nativeOnProductsInfo")).toList());
	}

	@Test
	public void payGetsOrderIdPaysChecksReceiptAndReportsOnceStarted() throws Exception {
		launch(true);
		statuses.put("P1", new ArrayDeque<>(List.of(3, 1))); // check again, then successful
		pay("gem10", "u1");
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		await(() -> store.pendingSku() != null);
		assertFalse(spinner.isShowing());
		assertEquals("order gem10 com.norterel.android.kingof147 uid1", seen.get(0));
		JSONObject payload = new JSONObject(store.pendingPayload());
		assertEquals("u1 P1 gem10", payload.getString("userdata") + " " + payload.getString("orderid") + " " + payload.getString("itemid"));
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, store.pay(store.pendingSku(), store.pendingPayload()));
		await(() -> seen.size() == 3);
		settle();
		assertEquals("receipt P1", seen.get(2));
		assertFalse(engineHas("IAB.nativeOnPurchaseDone"));
		iab.startPurchase();
		await(() -> engineHas(done(1, "gem10", "u1", "P1")));
	}

	@Test
	public void unpaidStoreServerErrorBadAnswerAndStatus2EndFailed() throws Exception {
		launch(true);
		iab.startPurchase();
		pay("gem10", "u1");
		await(() -> store.pendingSku() != null);
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, store.answerBuy());
		await(() -> engineHas(done(0, "gem10", "u1", "P1")));
		pay("err", "u2");
		await(() -> engineHas(done(0, "err", "u2", "")));
		pay("bad", "u3");
		await(() -> engineHas(done(0, "bad", "u3", "")));
		statuses.put("P2", new ArrayDeque<>(List.of(2)));
		buy("gem50", "u4");
		await(() -> engineHas(done(0, "gem50", "u4", "P2")));
		settle();
		assertFalse(engineHas("IAB.nativeOnPurchaseDone(1"));
	}

	@Test
	public void finishConsumesAndForgetsStatus4ConsumesStopHoldsResults() throws Exception {
		launch(true);
		iab.startPurchase();
		buy("gem10", "u1");
		await(() -> engineHas(done(1, "gem10", "u1", "P1")));
		iab.finishPurchase("P1");
		await(() -> owned().isEmpty());
		settle();
		iab.finishPurchase("P1"); // forgotten: no second consume
		statuses.put("P2", new ArrayDeque<>(List.of(4)));
		buy("gem50", "u2");
		await(() -> owned().isEmpty());
		iab.stopPurcase();
		buy("gem10", "u3");
		await(() -> seen.contains("receipt P3"));
		settle();
		assertFalse(engineHas(done(1, "gem10", "u3", "P3")));
		assertEquals(2, helperLog("IabResult: Consume").size());
		assertEquals(0, helperLog("IabResult: Consume").stream().filter(m -> !m.endsWith("(response 0)")).count());
		iab.startPurchase();
		await(() -> engineHas(done(1, "gem10", "u3", "P3")));
		assertFalse(engineHas(done(1, "gem50", "u2", "P2")));
	}

	@Test
	public void ownedPurchasesWithOurPayloadRecheckedOnStartAndBroadcast() throws Exception {
		launch(true);
		store.pay(PKG + "gem10", "{\"userdata\":\"u9\",\"orderid\":\"P9\",\"itemid\":\"gem10\"}");
		store.pay(PKG + "gem50", "not ours");
		iab.startPurchase();
		await(() -> engineHas(done(1, "gem10", "u9", "P9")));
		host.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		await(() -> seen.size() == 2);
		settle();
		assertEquals(List.of("receipt P9", "receipt P9"), seen);
	}

	@Test
	public void noStoreReportsBillingUnavailableAndPaymentFails() throws Exception {
		launch(false);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty());
		iab.startPurchase();
		pay("gem10", "u1");
		await(() -> engineHas(done(0, "gem10", "u1", "P1")));
	}
}
