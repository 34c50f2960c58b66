/*
 * Stand-in for the game's own log and pay server, which can't be had here: a plain local HTTP
 * server on 127.0.0.1 at the ports of MainActivity's kLogURL (10051) and kPayURL (10021). It runs
 * on the JVM beside Robolectric (the start and the tests), whose hosts file maps the servers' host
 * names to this machine.
 *
 * Log path (/log/jsError.jsp): records each post, URL-decoded.
 * Pay path (/monitor/google), form posts:
 *   model=1        issues a new order id: {"payId":"P<n>"}.
 *   model=receipt  [{"payId":<the receipt's order id>,"status":N}]: 1 (successful) only when the
 *                  receipt verifies as far as PlayStoreStandIn makes that possible (its signature is
 *                  the Base64 SHA-256 of the signed data, and the order id in its developer payload
 *                  was issued here); everything else is refused with 2 (failed).
 */
package com.norterel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class GameServerStandIn {
	public static final int LOG_PORT = 10051;
	public static final int PAY_PORT = 10021;

	/** Each post the log path got, URL-decoded, oldest first. */
	public final BlockingQueue<String> logPosts = new LinkedBlockingQueue<String>();
	/** "order <productid> <pkgid> <uid>" or "receipt <order id>" per pay request, oldest first. */
	public final List<String> payRequests = Collections.synchronizedList(new ArrayList<String>());

	private final Set<String> mIssued = new HashSet<String>();
	private HttpServer mLog;
	private HttpServer mPay;

	public void start() throws IOException {
		mLog = HttpServer.create(new InetSocketAddress("127.0.0.1", LOG_PORT), 0);
		mLog.createContext("/log/jsError.jsp", ex -> {
			logPosts.add(URLDecoder.decode(body(ex), "UTF-8"));
			reply(ex, "");
		});
		mPay = HttpServer.create(new InetSocketAddress("127.0.0.1", PAY_PORT), 0);
		mPay.createContext("/monitor/google", ex -> {
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : body(ex).split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			if ("receipt".equals(params.get("model"))) {
				reply(ex, receipt(params.get("signedData"), params.get("signature")));
			} else {
				payRequests.add("order " + params.get("productid") + " " + params.get("pkgid") + " " + params.get("uid"));
				reply(ex, order(params));
			}
		});
		mLog.start();
		mPay.start();
	}

	public void stop() {
		mLog.stop(0);
		mPay.stop(0);
	}

	/** model=1: a new order id. */
	protected synchronized String order(Map<String, String> params) {
		String id = "P" + (mIssued.size() + 1);
		mIssued.add(id);
		return "{\"payId\":\"" + id + "\"}";
	}

	/** A receipt's status: 1 (successful) when it verifies, otherwise 2 (failed). */
	protected int status(String orderId, boolean verified) {
		return verified ? 1 : 2;
	}

	private String receipt(String signedData, String signature) {
		String orderId = "";
		boolean verified = false;
		try {
			orderId = new JSONObject(new JSONObject(signedData).getString("developerPayload")).getString("orderid");
			String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8")));
			synchronized (this) {
				verified = digest.equals(signature) && mIssued.contains(orderId);
			}
		} catch (Exception e) {
			// not a purchase with our payload: refused
		}
		payRequests.add("receipt " + orderId);
		return "[{\"payId\":" + JSONObject.quote(orderId) + ",\"status\":" + status(orderId, verified) + "}]";
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
