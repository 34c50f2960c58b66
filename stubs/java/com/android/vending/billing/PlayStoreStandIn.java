/*
 * Stand-in for the Play Store's in-app billing service (version 3): a plain store with no payment.
 * It sells from a product table its caller fills (putProduct), and every purchase flow ends
 * unpaid: the buy screen's answer is the activity result RESULT_CANCELED with RESPONSE_CODE
 * BILLING_RESPONSE_RESULT_USER_CANCELED (answerBuy), and no purchase is made. Nothing here, no
 * setting and no start, makes a purchase; only test code may, through the protected addPurchase.
 *
 * A test or launcher binds it for IabHelper's intent, e.g. under Robolectric:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent(PlayStoreStandIn.BIND_ACTION).setPackage(PlayStoreStandIn.PACKAGE),
 *       new ComponentName(PlayStoreStandIn.PACKAGE, "PlayStoreStandIn"), store);
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	public static final String PACKAGE     = "com.android.vending";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/** The action of the buy screen's intent inside BUY_INTENT (this stand-in's own name). */
	public static final String BUY_ACTION  = "com.android.vending.billing.standin.BUY";

	public static final int BILLING_RESPONSE_RESULT_OK                  = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED       = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED      = 8;

	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final Map<String, String[]> mProducts = new LinkedHashMap<String, String[]>(); // sku -> {title, price}
	private final Map<String, String[]> mOwned    = new LinkedHashMap<String, String[]>(); // token -> {sku, json, signature}
	private String mPendingSku     = null;
	private String mPendingPayload = null;
	private int    mCount          = 0;

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	/** Adds or replaces a product: what getSkuDetails answers and getBuyIntent sells. */
	public synchronized void putProduct(String sku, String title, String price) {
		mProducts.put(sku, new String[] { title, price });
	}

	/** The SKU and payload of the purchase flow started last and not answered yet, or null. */
	public synchronized String pendingSku() {
		return mPendingSku;
	}

	public synchronized String pendingPayload() {
		return mPendingPayload;
	}

	/**
	 * The buy screen's answer, always unpaid: the host delivers it to the activity that started
	 * BUY_INTENT as onActivityResult(requestCode, Activity.RESULT_CANCELED, answerBuy()).
	 */
	public synchronized Intent answerBuy() {
		mPendingSku     = null;
		mPendingPayload = null;

		return new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
	}

	/**
	 * Test code only (nothing in main or stubs calls it): makes sku owned as if paid, with payload
	 * as developer payload, and returns the buy screen's paid answer (RESPONSE_CODE 0,
	 * INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), to be delivered with Activity.RESULT_OK.
	 * The signature is the Base64 SHA-256 of the purchase JSON: the stand-in has no key.
	 */
	protected synchronized Intent addPurchase(String sku, String payload) {
		try {
			mCount++;

			JSONObject json = new JSONObject();
			json.put("orderId", "STANDIN." + mCount);
			json.put("packageName", mContext.getPackageName());
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", payload);
			json.put("purchaseToken", "standin-token-" + mCount);

			String data      = json.toString();
			String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);

			mOwned.put("standin-token-" + mCount, new String[] { sku, data, signature });
			mPendingSku     = null;
			mPendingPayload = null;

			return new Intent()
					.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean supported(int apiVersion, String type) {
		return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!supported(apiVersion, type)) {
			return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}

		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus    = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;

		if (skus != null) {
			for (String sku : skus) {
				String[] product = mProducts.get(sku);

				if (product == null) {
					continue;
				}

				try {
					JSONObject json = new JSONObject();
					json.put("productId", sku);
					json.put("type", ITEM_TYPE_INAPP);
					json.put("title", product[0]);
					json.put("price", product[1]);
					details.add(json.toString());
				} catch (Exception e) {
					// the values are plain strings: not reached
				}
			}
		}

		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!supported(apiVersion, type)) {
			return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}

		if (!mProducts.containsKey(sku)) {
			return response(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		}

		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) {
				return response(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
			}
		}

		mPendingSku     = sku;
		mPendingPayload = developerPayload;

		// A plain activity PendingIntent: the host starting it plays the buy screen, and the
		// screen's answer is answerBuy() (unpaid).
		Intent buy = new Intent(BUY_ACTION)
				.setPackage(PACKAGE)
				.putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;

		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, flags));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!supported(apiVersion, type)) {
			return response(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}

		ArrayList<String> skus       = new ArrayList<String>();
		ArrayList<String> data       = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();

		for (String[] owned : mOwned.values()) {
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}

		Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		return mOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
