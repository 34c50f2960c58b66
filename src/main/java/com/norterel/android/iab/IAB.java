/*
 * Connects a native library to Google Play in-app billing and to an order server that issues order
 * ids and checks receipts. A purchase goes through payPurchase, then an order-id request to the
 * server behind a spinner, then the Play purchase flow for SKU "<package>.<productId>" with a JSON
 * payload, then a receipt check. Owned purchases found by inventory queries join at the receipt
 * check. Billing and HTTP callbacks only queue their results in mNotifyList or mProductsInfo under
 * locks. update() later hands these to the native callbacks, so native code receives them on
 * whichever thread calls update().
 */
package com.norterel.android.iab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Window;

import com.norterel.android.iab.util.IabBroadcastReceiver;
import com.norterel.android.iab.util.IabHelper;
import com.norterel.android.iab.util.IabResult;
import com.norterel.android.iab.util.Inventory;
import com.norterel.android.iab.util.Purchase;
import com.norterel.android.iab.util.SkuDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IAB implements IabBroadcastReceiver.IabBroadcastListener {
	/**
	 * Passed to launchPurchaseFlow; the result comes back through onActivityResult, which the host
	 * activity has to forward here.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request number

	Activity mActivity   = null;
	/**
	 * Set true only after billing setup succeeds and the broadcast receiver is registered.
	 */
	boolean  isAvailable = false;

	IabHelper mHelper = null;
	IabBroadcastReceiver mBroadcastReceiver = null;

	static {
		// Loaded in the static initializer so the native methods below are bound before any
		// constructor calls nativeSetup.
		System.loadLibrary("iabplugin");
	}

	/**
	 * State of one order as it moves through the order-id request, the purchase flow, the receipt
	 * check and notification. The same object is the user data of its HTTP stubs and the value
	 * stored in mPayments.
	 */
	private class PayInfo {
		public final static int STATUS_PENDING    = -1;
		public final static int STATUS_FAILED     = 0;
		public final static int STATUS_SUCCESSFUL = 1;

		/**
		 * The values -1, 0 and 1 are passed unchanged as the status argument of
		 * nativeOnPurchaseDone.
		 */
		public int    mStatus         = STATUS_PENDING;

		public int    mServerStatus   = -1;
		public String mOrderId        = "";
		public String mProductId      = "";
		public String mUserData       = "";
		public String mName           = "";
		public String mPrice          = "";
		public String mDescription    = "";
		public String mUID            = "";
		public String mChannel        = "";
		public String mCBURL          = "";
		public String mSignedData     = "";
		public String mSignature      = "";
		/**
		 * finishPurchase needs this to consume; it stays null for orders that failed before Play
		 * returned a purchase.
		 */
		public Purchase mPurchase     = null;
	}

	private final String kHistoryFileName              = "iabhistory.dat";
	private String       mRequestOrderURL              = ""; 
	private String       mAppId                        = ""; 
	private String       mPackageName                  = "";
	private String       mGVersion                     = "";
	/**
	 * Gates delivery of purchase results in update(); product info is delivered whatever its
	 * value.
	 */
	private boolean      mStarted                      = false;
	private ProgressDialog mSpinner                    = null;

	private JSONHttpRequest                                       mJSONHttpRequest = null;
	/**
	 * Non-null while an order-id request is in flight; a new payPurchase cancels it.
	 */
	private JSONHttpRequest.JSONHttpRequestStub                   mRequestOrderIdStub = null;
	private JSONHttpRequest.JSONHttpRequestListener               mRequestOrderListener;
	/**
	 * Non-null while a receipt check is in flight, which keeps receipt checks to one at a time.
	 */
	private JSONHttpRequest.JSONHttpRequestStub                   mGetOrderStatusStub = null;
	private JSONHttpRequest.JSONHttpRequestListener               mGetOrdersStatusListener;

	/**
	 * Orders keyed by order id from the receipt check until consumed; used to find the Purchase to
	 * consume and to skip duplicates.
	 */
	private Hashtable<String, PayInfo>            mPayments = new Hashtable<String, PayInfo>();
	/**
	 * Orders waiting for a receipt check, taken oldest first.
	 */
	private Vector<PayInfo>                       mVerifyList = new Vector<PayInfo>();
	/**
	 * update() replaces this vector rather than clearing it, so results added during native
	 * callbacks land in a fresh vector.
	 */
	private Vector<PayInfo>                       mNotifyList = new Vector<PayInfo>();
	private Object                                mNotifyLocker = new Object();
	/**
	 * Built by the SKU-details listener and cleared when update() hands it to native code.
	 */
	private JSONObject                            mProductsInfo = null;
	private Object                                mProductsInfoLocker = new Object();

	public IAB(Activity ac, String requestorderurl) {
		mActivity          = ac;
		mRequestOrderURL   = requestorderurl;

		// create helper
		mHelper = new IabHelper(ac);

		mHelper.enableDebugLogging(true);

		// Setup finishes asynchronously; the receiver, the availability flag and the first
		// inventory query all wait for a successful result.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess() || mHelper == null) {
					return;
				}

				mBroadcastReceiver = new IabBroadcastReceiver(IAB.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

				isAvailable = true;

				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The application ID is used as the SKU prefix and sent to the server as "pkgid".
		mPackageName = mActivity.getPackageName();

		try {
			// versionName is sent to the server as gversion; "0" is used if the lookup throws.
			mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
		} catch (Exception e) {
			mGVersion = "0";
		}

		mJSONHttpRequest = new JSONHttpRequest(mActivity);

		// Called last, after the helper and the HTTP client exist.
		nativeSetup();
	}

	/**
	 * A purchases-updated broadcast re-runs the inventory query, so new owned purchases that carry
	 * our payload are queued for a receipt check.
	 */
	@Override
	public void receivedBroadcast() {
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
				List<Purchase> purchases = inventory.getAllPurchases();

				// Owned, unconsumed purchases carrying one of our payloads are sent for verification
				// again, so orders left unfinished by an earlier run are picked up.
				for (Purchase purchase: purchases) {
					// A payload that does not parse to an object with itemid, orderid and userdata
					// gives null, and that purchase is skipped.
					PayInfo pinfo = decodePayload(purchase.getDeveloperPayload());

					if (pinfo == null) {
						continue;
					}

					// The fresh PayInfo gets the receipt fields that the server check sends.
					pinfo.mPurchase   = purchase;
					pinfo.mSignedData = purchase.getOriginalJson();
					pinfo.mSignature  = purchase.getSignature();

					addToVerifyList(pinfo);
				}
			}
		}
	};

	// Listener that's called when we finish querying the details of the requested products
	IabHelper.QueryInventoryFinishedListener mGotSkuDetailListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
				// The whole rebuild happens under the lock, so update() never reads a half-filled
				// object.
				synchronized (mProductsInfoLocker) {
					try {
						mProductsInfo = new JSONObject();

						List<SkuDetails> skudetails = inventory.getAllSkuDetails();

						for (SkuDetails skudetail : skudetails) {
							JSONObject skujson = new JSONObject();
							skujson.put("price", skudetail.getPrice());
							skujson.put("title", skudetail.getTitle());
							// Strips "<package>." so results are keyed by the caller's item id:
							// with package com.example.game, SKU com.example.game.gem100 becomes
							// gem100.
							mProductsInfo.put(skudetail.getSku().substring(mPackageName.length() + 1), skujson);
						}
					} catch (Exception e) {
						// Any JSON error discards the partial map, so native code gets nothing
						// rather than an incomplete result.
						mProductsInfo = null;
					}
				}
			}
		}
	};

	/**
	 * The host activity must forward its results here for a purchase flow started with RC_REQUEST
	 * to finish.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * One shared instance serves every purchase flow. mCurPayInfo holds the order whose flow was
	 * last launched, so a result without a purchase can still fail it.
	 */
	class MyIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		PayInfo mCurPayInfo = null;

		public void setPayInfo(PayInfo pinfo) {
			mCurPayInfo = pinfo;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Without a purchase there is no payload to read, so the launched order is failed.
			if (purchase == null) {
				if (mCurPayInfo != null) {
					payFailed(mCurPayInfo);
				}

				mCurPayInfo = null;

				return;
			}

			// When the payload decodes, its PayInfo is used instead of mCurPayInfo. It carries the
			// same product, order id and user data but none of the order-request fields.
			PayInfo pinfo = decodePayload(purchase.getDeveloperPayload());

			if (pinfo == null) {
				if (mCurPayInfo != null) {
					payFailed(mCurPayInfo);
				}

				mCurPayInfo = null;

				return;
			}

			mCurPayInfo = null;

			// Success only moves the order to the receipt check; it is reported successful after
			// the server answers.
			if (!result.isFailure()) {
				pinfo.mPurchase   = purchase;
				pinfo.mSignedData = purchase.getOriginalJson();
				pinfo.mSignature  = purchase.getSignature();

				addToVerifyList(pinfo);
			} else {
				payFailed(pinfo);
			}
		}
	}

	MyIabPurchaseFinishedListener mPurchaseFinishedListener = new MyIabPurchaseFinishedListener();

	public void startPurchase() {
		// Setting the flag lets update() deliver queued results; the inventory query then
		// resubmits owned purchases.
		mStarted = true;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Nothing is sent to Play until the server returns an order id for this request.
	 */
	public void payPurchase(String productId, String price, String name, String description, String uid, String channel, String cburl, String userdata) {
		PayInfo pinfo = new PayInfo();
		pinfo.mProductId = productId;
		pinfo.mPrice = price;
		pinfo.mName = name;
		pinfo.mDescription = description;
		pinfo.mUID = uid;
		pinfo.mChannel = channel;
		pinfo.mCBURL = cburl;
		pinfo.mUserData = userdata;

		doRequestOrderId(pinfo);
	}

	/**
	 * Consumes the Play purchase for an order and forgets the order once consumption succeeds.
	 * Unknown order ids and orders without a Purchase do nothing, and a failed consume leaves the
	 * entry in mPayments.
	 */
	public void finishPurchase(final String orderId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PayInfo pinfo = mPayments.get(orderId);

					if (pinfo == null) {
						return;
					}

					if (pinfo.mPurchase != null) {
						mHelper.consumeAsync(pinfo.mPurchase, new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								if (result.isSuccess()) {
									synchronized (mPayments) {
										mPayments.remove(orderId);
									}
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Results keep queuing while stopped and are delivered after the next startPurchase.
	 */
	public void stopPurcase() {
		mStarted = false;
	}

	public void requestProductsInfo(final String[] itemIds) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> productIds = new ArrayList<String>();

					for (String itemId : itemIds) {
						// Item ids get the package prefix that the SKU-details listener strips
						// again.
						productIds.add(String.format("%s.%s", mPackageName, itemId)); 
					}

					mHelper.querySkuDetailsAsync(productIds, mGotSkuDetailListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hands queued results to native code: product info first, then purchase results only while
	 * started.
	 */
	public void update() {
		// Tested without the lock as a quick check; the value is read and cleared under the lock.
		if (mProductsInfo != null) {
			String text;
			synchronized (mProductsInfoLocker) {
				text = mProductsInfo.toString();
				mProductsInfo = null;
			}

			nativeOnProductsInfo(text);
		}

		if (!mStarted) {
			return;
		}

		Vector<PayInfo> notifylist;

		synchronized (mNotifyLocker) {
			if (mNotifyList.isEmpty()) {
				return;
			}

			// Swapping the vector under the lock lets the native callbacks run without holding it.
			notifylist = mNotifyList;
			mNotifyList = new Vector<PayInfo>();
		}

		for (PayInfo pinfo : notifylist) {
			nativeOnPurchaseDone(pinfo.mStatus, pinfo.mProductId, pinfo.mUserData, pinfo.mOrderId);
		}
	}

	private native void nativeSetup();
	private native void nativeOnPurchaseDone(int status, String productId, String userData, String orderId);
	private native void nativeOnProductsInfo(String jsonstr);

	// internal
	private String encodePayload(PayInfo pinfo) {
		// The payload travels through Play and is read back by decodePayload; null is returned if
		// building the JSON throws.
		String payload = null;

		try {
			JSONObject jobj = new JSONObject();

			jobj.put("userdata", pinfo.mUserData);
			jobj.put("orderid",  pinfo.mOrderId);
			jobj.put("itemid",   pinfo.mProductId);

			payload = jobj.toString();
		} catch (Exception e) {
			
		}

		return payload;
	}

	private PayInfo decodePayload(String payload) {
		// Any parse error or missing key gives null, which callers treat as a purchase that is not
		// theirs.
		try {
			JSONTokener jtoken = new JSONTokener(payload);
			Object jentry      = jtoken.nextValue();

			// The exact class comparison rejects arrays, strings and numbers.
			if (jentry.getClass().equals(org.json.JSONObject.class)) {
				PayInfo pinfo = new PayInfo();
				pinfo.mProductId = ((JSONObject)jentry).getString("itemid");
				pinfo.mOrderId   = ((JSONObject)jentry).getString("orderid");
				pinfo.mUserData  = ((JSONObject)jentry).getString("userdata");
				return pinfo;
			}
		} catch (Exception e) {
			
		}

		return null;
	}

	/**
	 * The PayInfo is set on the shared listener before launch, so a result without a purchase can
	 * still fail it.
	 */
	private void doPay(final PayInfo pinfo) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mPurchaseFinishedListener.setPayInfo(pinfo);
					mHelper.launchPurchaseFlow(mActivity, String.format("%s.%s", mPackageName, pinfo.mProductId), RC_REQUEST, mPurchaseFinishedListener, encodePayload(pinfo));
				} catch (Exception e) {
					// A launch exception reports the order failed at once.
					payFailed(pinfo);		
				}
			}
		});

	}

	/**
	 * Only queues the result; update() delivers it.
	 */
	private void paySuccessful(PayInfo pinfo) {
		pinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;

		synchronized (mNotifyLocker) {
			mNotifyList.add(pinfo);
		}
	}

	private void payFailed(PayInfo pinfo) {
		pinfo.mStatus = PayInfo.STATUS_FAILED;

		synchronized (mNotifyLocker) {
			mNotifyList.add(pinfo);
		}
	}

	private void addToVerifyList(PayInfo pinfo) {
		// An order found again while queued, in verification or awaiting consumption is not
		// queued twice; one that failed is checked again.
		PayInfo known = mPayments.get(pinfo.mOrderId);
		// The identity test lets the status listener requeue the very object it is handling after
		// an error or a status 3.
		if (known != null && known != pinfo && known.mStatus != PayInfo.STATUS_FAILED) {
			return;
		}

		synchronized (mVerifyList) {
			mVerifyList.add(pinfo);
		}

		synchronized (mPayments) {
			mPayments.put(pinfo.mOrderId, pinfo);
		}

		// Starts a check only if none is in flight.
		requestOrderStatus();
	}

	/**
	 * Removes and returns the oldest queued order, or null when the queue is empty.
	 */
	private PayInfo getVerifyInfo() {
		synchronized (mVerifyList) {
			PayInfo pinfo =  null;

			if (!mVerifyList.isEmpty()) {
				pinfo = mVerifyList.get(0);
				mVerifyList.remove(0);
			}

			return pinfo;
		}
	}

	private void doRequestOrderId(final PayInfo pinfo) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one order-id request is kept; a newer payPurchase cancels the older one.
				if (mRequestOrderIdStub != null) {
					mJSONHttpRequest.cancel(mRequestOrderIdStub);
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// "1" marks an order-id request, answered with payId; the receipt check uses
				// "receipt" on the same URL.
				params.add(new BasicNameValuePair("model", "1"));
				params.add(new BasicNameValuePair("uid", pinfo.mUID));
				params.add(new BasicNameValuePair("pkgid", mPackageName));
				params.add(new BasicNameValuePair("productid", pinfo.mProductId));
				params.add(new BasicNameValuePair("price", pinfo.mPrice));
				params.add(new BasicNameValuePair("cburl", pinfo.mCBURL));
				params.add(new BasicNameValuePair("appid", mAppId));
				params.add(new BasicNameValuePair("name", pinfo.mName));
				params.add(new BasicNameValuePair("desc", pinfo.mDescription));
				params.add(new BasicNameValuePair("channel", pinfo.mChannel));
				params.add(new BasicNameValuePair("device_type", "ANDK")); // android
				params.add(new BasicNameValuePair("imei", ""));
				params.add(new BasicNameValuePair("gversion", mGVersion));
				params.add(new BasicNameValuePair("device_id", Build.MODEL));
				params.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));

				mRequestOrderIdStub = mJSONHttpRequest.request(mRequestOrderURL, params, mRequestOrderListener, pinfo);
				showSpinner();
			}
		});
	}

	private void requestOrderStatus() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Returns without dequeuing while a check is in flight; the status listener calls
				// back here when that check ends.
				if (mGetOrderStatusStub == null) {
					PayInfo pinfo = getVerifyInfo();

					if (pinfo != null) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("model", "receipt"));
						params.add(new BasicNameValuePair("signedData", pinfo.mSignedData));
						params.add(new BasicNameValuePair("signature", pinfo.mSignature));
						mGetOrderStatusStub = mJSONHttpRequest.request(mRequestOrderURL, params, mGetOrdersStatusListener, pinfo);
					}
				}
			}
		});
	} 

	private void showSpinner() {
		// Dismissal is queued before creation, so an old dialog is gone before the new one
		// appears.
		hideSpinner();

		mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSpinner = new ProgressDialog(mActivity);
					mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mSpinner.setMessage("Loading...");
					mSpinner.setCancelable(false);
					mSpinner.show();
				}
			});
	}

	private void hideSpinner() {
		mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSpinner != null) {
						mSpinner.dismiss();
						mSpinner = null;
					}
				}
			});
	}

	{
		mRequestOrderListener = new JSONHttpRequest.JSONHttpRequestListener() {
			@Override
			public void OnJSONRequestDone(JSONHttpRequest.JSONHttpRequestStub stub) {
				hideSpinner();
				// Cleared so a following payPurchase does not cancel a request that has already
				// finished.
				mRequestOrderIdStub = null;

				PayInfo pinfo = (PayInfo)stub.mUserData;

				if (stub.mJSONObject != null) {
					try {
						// A response without payId throws and falls through to payFailed.
						pinfo.mOrderId = stub.mJSONObject.getString("payId");
						doPay(pinfo);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				payFailed(pinfo);
			}

			@Override
			public void OnJSONRequestError(JSONHttpRequest.JSONHttpRequestStub stub, int status) {
				hideSpinner();
				mRequestOrderIdStub = null;

				payFailed((PayInfo)stub.mUserData);
			}

			@Override
			public void OnJSONRequestCancel(JSONHttpRequest.JSONHttpRequestStub stub) {
				hideSpinner();
				payFailed((PayInfo)stub.mUserData);
			}
		};
	}

	{
		mGetOrdersStatusListener = new JSONHttpRequest.JSONHttpRequestListener() {
			@Override
			public void OnJSONRequestDone(JSONHttpRequest.JSONHttpRequestStub stub) {
				// Cleared before handling so the requestOrderStatus call at the end can start the
				// next queued check.
				mGetOrderStatusStub = null;

				try {
					if (stub.mJSONArray != null) {
						JSONArray jarray = stub.mJSONArray;

						for (int i = 0; i < jarray.length(); ++i) {
							JSONObject jobj = jarray.getJSONObject(i);
							PayInfo pinfo = (PayInfo)stub.mUserData;

							if (jobj.has("payId") && jobj.has("status")) {
								String orderId = jobj.getString("payId");

								// Only the entry for this stub's order is acted on; other entries
								// are ignored.
								if (orderId.equals(pinfo.mOrderId)) {
									int status = jobj.getInt("status");

									switch (status) {
										case 1: { // successful
											paySuccessful(pinfo);
											break;
										}

										case 2: { // failed
											payFailed(pinfo);
											break;
										}

										case 3: { // verify again
											addToVerifyList(pinfo);
											break;
										}
										case 4: { // do consume
											// Status 4 consumes through finishPurchase without
											// queuing any notification.
											finishPurchase(orderId);
											break;
										}

										// Other status values leave the order unreported and out
										// of the verify queue, though it stays in mPayments.
										default: {
											break;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				requestOrderStatus();
			}

			@Override
			public void OnJSONRequestError(JSONHttpRequest.JSONHttpRequestStub stub, int status) {
				// Errors requeue the same order; addToVerifyList accepts it because the tracked
				// object is identical, and checking restarts.
				mGetOrderStatusStub = null;

				PayInfo pinfo = (PayInfo)stub.mUserData;

				if (pinfo != null) {
					addToVerifyList(pinfo);
				} else {
					requestOrderStatus();
				}
			}

			@Override
			public void OnJSONRequestCancel(JSONHttpRequest.JSONHttpRequestStub stub) {
				mGetOrderStatusStub = null;

				PayInfo pinfo = (PayInfo)stub.mUserData;

				if (pinfo != null) {
					addToVerifyList(pinfo);
				} else {
					requestOrderStatus();
				}
			}
		};
	}
}
