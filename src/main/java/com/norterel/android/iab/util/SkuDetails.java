/*
 * Parses one DETAILS_LIST entry: productId is required, and its absence throws JSONException,
 * while a missing price or title becomes an empty string.
 */
package com.norterel.android.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
	final String mSku;
	final String mPrice;
	final String mTitle;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);

		mSku   = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
