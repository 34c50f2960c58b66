package com.norterel.android.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase as the store reports it: its JSON and the store's signature of it. */
public class Purchase {
	final String mOriginalJson;
	final String mSignature;
	final String mSku;
	final String mToken;
	final String mDeveloperPayload;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);

		mOriginalJson     = json;
		mSignature        = signature;
		mSku              = o.optString("productId");
		mToken            = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
