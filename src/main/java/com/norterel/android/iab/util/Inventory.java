/*
 * Collects a query's results: IabHelper's worker fills the package-private lists, and the getters
 * return copies so callers cannot change them.
 */
package com.norterel.android.iab.util;

import java.util.ArrayList;
import java.util.List;

/** What a query found: owned purchases and product details. */
public class Inventory {
	final List<Purchase>   mPurchases  = new ArrayList<Purchase>();
	final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuDetails);
	}
}
