/*
 * Drives the billing flow the engine uses through IAB, against a local store that test code can
 * make pay and a local pay server whose answers each test adjusts. launch sets up products and
 * GameHost, then waits on IabHelper's log until setup ends. await idles the main looper and calls
 * iab.update() as engine frames do, so results reach GameHost.engineLog(). Tests assert on the
 * server's request record (seen), the store's owned purchases and the engine calls.
 */
package com.norterel.android.kingof147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.norterel.android.iab.IAB;
import com.norterel.android.iab.JSONHttpRequest;
import com.norterel.server.GameServerStandIn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Billing: the engine's calls on IAB, the store stand-in, the pay server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Store product ids are this prefix plus the engine's item id, for example PKG + "gem10" for
	 * "gem10".
	 */
	static final String PKG = "com.norterel.android.kingof147.";
	static final int RC_REQUEST = 10001; // IAB's request code for the buy screen

	/** Test code alone may pay, through the store's protected addPurchase. */
	static class PaidStore extends PlayStoreStandIn {
		PaidStore(Context context) {
			super(context);
		}

		/**
		 * Records a purchase in the store and returns the Intent a buy screen would hand back.
		 */
		Intent pay(String sku, String payload) {
			return addPurchase(sku, payload);
		}
	}

	/**
	 * Queued receipt statuses per order id; each status check takes one, and when the queue is
	 * empty the server decides. The map is concurrent because server threads read it.
	 */
	final Map<String, Deque<Integer>> statuses = new ConcurrentHashMap<>();
	GameServerStandIn server;
	List<String> seen;
	PaidStore store;
	GameHost host;
	IAB iab;

	/** The pay server stand-in; for these tests "err" breaks the order request, "bad" gets no payId, statuses override a receipt's. */
	@Before
	public void payServer() throws Exception {
		server = new GameServerStandIn() {
			@Override
			protected String order(Map<String, String> params) {
				if ("err".equals(params.get("productid"))) {
					throw new IllegalStateException("server down");
				}
				return "bad".equals(params.get("productid")) ? "{}" : super.order(params);
			}

			@Override
			protected int status(String orderId, boolean verified) {
				// Without an entry the new empty deque yields null, which falls through to the
				// server's own status.
				Integer status = statuses.getOrDefault(orderId, new ArrayDeque<>()).poll();
				return status == null ? super.status(orderId, verified) : status;
			}
		};
		server.start();
		// One string per pay request, in arrival order, such as "order gem10 ..." then "receipt
		// P1".
		seen = server.payRequests;
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Products are added in both cases. Without bindStore, setup logs that billing is unavailable
	 * instead of querying purchases.
	 */
	void launch(boolean withStore) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = new PaidStore(app);
		store.putProduct(PKG + "gem10", "Gems", "$0.99");
		store.putProduct(PKG + "gem50", "Bag", "$4.99");
		if (withStore) {
			GameHost.bindStore(store);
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
		// Fails the test after 10 s; each pass idles, calls update and sleeps 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.idle();
			iab.update();
			Thread.sleep(20);
		}
	}

	/**
	 * Keeps frames running for 500 ms, so late callbacks show up before an assertion that
	 * something did not happen.
	 */
	void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
	}

	static boolean engineHas(String prefix) {
		return GameHost.engineLog().stream().anyMatch(c -> c.startsWith(prefix));
	}

	/**
	 * Builds the exact log text, such as done(1, "gem10", "u1", "P1").
	 */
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

	/**
	 * API version 3 and no continuation token; each entry is a purchase's JSON data.
	 */
	ArrayList<String> owned() {
		return store.getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	@Test
	public void productsInfoReachesEngineKeyedByItemId() throws Exception {
		launch(true);
		// gem99 is not in the store and is absent from the result; the JSON keys are item ids
		// without PKG.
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
		// P1's first status check answers 3; later checks go to the server.
		statuses.put("P1", new ArrayDeque<>(List.of(3))); // check again, then the stand-in's own check
		pay("gem10", "u1");
		// The spinner shows while the order request runs and is gone once the buy screen is
		// waiting.
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		await(() -> store.pendingSku() != null);
		assertFalse(spinner.isShowing());
		assertEquals("order gem10 com.norterel.android.kingof147 uid1", seen.get(0));
		JSONObject payload = new JSONObject(store.pendingPayload());
		// The purchase payload carries the engine's user data, the server's order id and the item
		// id.
		assertEquals("u1 P1 gem10", payload.getString("userdata") + " " + payload.getString("orderid") + " " + payload.getString("itemid"));
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, store.pay(store.pendingSku(), store.pendingPayload()));
		await(() -> seen.size() == 3);
		settle();
		assertEquals("receipt P1", seen.get(2));
		// No result reaches the engine before startPurchase.
		assertFalse(engineHas("IAB.nativeOnPurchaseDone"));
		iab.startPurchase(); // P1 awaits consumption: not queued again
		await(() -> engineHas(done(1, "gem10", "u1", "P1")));
		settle();
		// The three pay requests seen before startPurchase are all there are, and the result is
		// reported once.
		assertEquals(3, seen.size());
		assertEquals(1, GameHost.engineLog().stream().filter(c -> c.startsWith("IAB.nativeOnPurchaseDone")).count());
	}

	@Test
	public void workerPoolRunsEveryRequest() throws Exception {
		launch(true);
		// A pool of 2 workers serves all four requests; the results are sorted because they finish
		// in any order.
		JSONHttpRequest http = new JSONHttpRequest(host.activity, 2);
		List<String> got = new ArrayList<>();
		JSONHttpRequest.JSONHttpRequestListener listener = new JSONHttpRequest.JSONHttpRequestListener() {
			public void OnJSONRequestDone(JSONHttpRequest.JSONHttpRequestStub stub) { got.add(stub.mJSONObject.optString("payId")); }
			public void OnJSONRequestError(JSONHttpRequest.JSONHttpRequestStub stub, int error) { got.add("error " + error); }
			public void OnJSONRequestCancel(JSONHttpRequest.JSONHttpRequestStub stub) {}
		};
		for (int i = 0; i < 4; i++) {
			http.request("http://pay.studio.example:10021/monitor/google", List.<NameValuePair>of(new BasicNameValuePair("model", "1")), listener, null);
		}
		await(() -> got.size() == 4);
		http.close();
		got.sort(null);
		assertEquals(List.of("P1", "P2", "P3", "P4"), got);
	}

	@Test
	public void unpaidStoreServerErrorBadAnswerAndForgedReceiptEndFailed() throws Exception {
		launch(true);
		iab.startPurchase();
		pay("gem10", "u1");
		await(() -> store.pendingSku() != null);
		// A canceled buy ends with status 0 and still carries P1, since the order had been issued.
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, store.answerBuy());
		await(() -> engineHas(done(0, "gem10", "u1", "P1")));
		pay("err", "u2");
		// The server throwing, or answering without a payId, gives status 0 with an empty order
		// id.
		await(() -> engineHas(done(0, "err", "u2", "")));
		pay("bad", "u3");
		await(() -> engineHas(done(0, "bad", "u3", "")));
		pay("gem50", "u4");
		await(() -> store.pendingSku() != null);
		Intent paid = store.pay(store.pendingSku(), store.pendingPayload());
		// A forged signature fails the check, giving 0 for P2, and no purchase ever reports 1.
		host.activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, paid.putExtra("INAPP_DATA_SIGNATURE", "forged"));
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
		// finishPurchase consumes P1, so the store's owned list becomes empty.
		iab.finishPurchase("P1");
		await(() -> owned().isEmpty());
		settle();
		iab.finishPurchase("P1"); // forgotten: no second consume
		// Status 4 for P2 leads to a consume without any success report for gem50.
		statuses.put("P2", new ArrayDeque<>(List.of(4)));
		buy("gem50", "u2");
		await(() -> owned().isEmpty());
		// While stopped, P3's receipt is checked but its result waits for startPurchase.
		iab.stopPurcase();
		buy("gem10", "u3");
		await(() -> seen.contains("receipt P3"));
		settle();
		assertFalse(engineHas(done(1, "gem10", "u3", "P3")));
		// Exactly two consumes, P1 and P2, both with response 0.
		assertEquals(2, helperLog("IabResult: Consume").size());
		assertEquals(0, helperLog("IabResult: Consume").stream().filter(m -> !m.endsWith("(response 0)")).count());
		iab.startPurchase();
		await(() -> engineHas(done(1, "gem10", "u3", "P3")));
		assertFalse(engineHas(done(1, "gem50", "u2", "P2")));
	}

	@Test
	public void ownedPurchasesWithOurPayloadRecheckedOnStartAndBroadcastUnissuedRefused() throws Exception {
		launch(true);
		// One owned purchase has a payload in this code's JSON shape and one does not; only the
		// first is rechecked, as receipt P9.
		store.pay(PKG + "gem10", "{\"userdata\":\"u9\",\"orderid\":\"P9\",\"itemid\":\"gem10\"}");
		store.pay(PKG + "gem50", "not ours");
		iab.startPurchase();
		await(() -> engineHas(done(0, "gem10", "u9", "P9")));
		// The PURCHASES_UPDATED broadcast triggers a second check of P9, and the engine still gets
		// status 0 for it.
		host.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		await(() -> seen.size() == 2);
		settle();
		assertEquals(List.of("receipt P9", "receipt P9"), seen);
	}

	@Test
	public void noStoreReportsBillingUnavailableAndPaymentFails() throws Exception {
		launch(false);
		// Without a store no receiver is registered for PURCHASES_UPDATED.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty());
		iab.startPurchase();
		pay("gem10", "u1");
		// Payment fails with status 0 but still carries P1, so the order request still went out.
		await(() -> engineHas(done(0, "gem10", "u1", "P1")));
	}
}
