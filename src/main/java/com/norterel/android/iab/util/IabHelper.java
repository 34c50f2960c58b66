/*
 * Wraps the store's billing binder in a fixed order of calls: startSetup binds the service and
 * stores it in mService only when it supports in-app products, and every later call reads mService
 * once and reports billing unavailable while it is null. The two query methods fill a new
 * Inventory on the single worker thread and post the result and inventory back through
 * mMainHandler. launchPurchaseFlow records the pending SKU, request code and listener, and
 * handleActivityResult matches the activity's result against that record to build a Purchase.
 * consumeAsync sends a purchase's token to the store on the worker and posts the store's answer
 * back.
 */
package com.norterel.android.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3) through its binder interface, for
 * one-time products ("inapp"). Queries and consumption run one at a time on a background thread;
 * every listener is called on the main thread. Purchases are not checked against a key here: the
 * game's pay server checks each receipt (purchase JSON and signature).
 */
public class IabHelper {
	/**
	 * Store response codes; IabResult.isSuccess compares against 0, and the helper also uses 3 and
	 * 6 for its own failures, such as no bound service or a malformed answer.
	 */
	static final int BILLING_RESPONSE_RESULT_OK                  = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED       = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR               = 6;

	private static final String TAG             = "IabHelper";
	private static final int    API_VERSION     = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int    SKU_BATCH       = 20; // the store details at most 20 SKUs per call

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single-thread executor runs queries and consumes one at a time in the order they were
	 * submitted; the daemon thread does not keep the process alive.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	private boolean mDebug = false;
	/**
	 * Volatile because the connection callbacks write it while the worker thread reads it; each
	 * method copies it to a local once, so a disconnect during a call cannot null it between the
	 * check and the use.
	 */
	private volatile IInAppBillingService mService = null;

	// The purchase flow waiting for its activity result (main thread only).
	private int    mPurchaseRequestCode = 0;
	private String mPurchaseSku         = null;
	/**
	 * A non-null listener marks a purchase flow in progress, and handleActivityResult tests it
	 * first.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context) {
		Context app = context.getApplicationContext();
		// The application context is used for binding and package lookups, so the helper does not
		// hold on to the context it was given; that context is kept only when it has no
		// application context.
		mContext = app != null ? app : context;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	private void logDebug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds the store's billing service. The listener hears success once the service is bound and
	 * supports version 3 in-app products, and "billing unavailable" when nothing binds (no store)
	 * or the store says it isn't supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			// Keeps the setup listener to a single call even if the system reconnects the service
			// and onServiceConnected runs again.
			private boolean mReported = false;

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable, so a null interface is reported the same way as a store
				// that does not support billing.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

				if (service != null) {
					try {
						response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = BILLING_RESPONSE_RESULT_ERROR;
					}
				}

				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = service;
				} else {
					// A service that does not support billing is unbound rather than kept, so
					// mService stays null and later calls report billing unavailable.
					try {
						mContext.unbindService(this);
					} catch (Exception e) {
						// not bound after all
					}
				}

				if (!mReported) {
					mReported = true;
					// Every non-OK answer, including 6 from a RemoteException, reaches the
					// listener as 3.
					IabResult result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Setup successful.")
							: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing v3 unavailable.");
					logDebug(result.toString());
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then report billing unavailable; if the system reconnects and the
				// service supports billing again, onServiceConnected sets mService once more,
				// although the listener is not called a second time.
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Binding needs an explicit package, because an implicit intent cannot be used with
		// bindService on Android 5.0 and later.
		intent.setPackage("com.android.vending");

		boolean bound;

		try {
			// A SecurityException is treated the same as a failed bind.
			bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}

		if (!bound) {
			logDebug("No billing service to bind.");
			// Posted instead of called directly, so the failure reaches the listener on the main
			// thread after startSetup has returned.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
				}
			});
		}
	}

	/** Owned, unconsumed purchases, into Inventory.getAllPurchases(). */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				// Each query gets a new Inventory, so results from separate calls never mix.
				final Inventory inventory = new Inventory();
				final IabResult result    = queryPurchases(inventory);
				logDebug("Purchases query: " + result);

				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		});
	}

	/** Details of the given SKUs the store knows, into Inventory.getAllSkuDetails(). */
	public void querySkuDetailsAsync(List<String> skus, final QueryInventoryFinishedListener listener) {
		// The SKU list is copied, so changes the caller makes after this call do not reach the
		// worker thread.
		final List<String> skuList = new ArrayList<String>(skus);

		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result    = querySkuDetails(skuList, inventory);
				logDebug("SKU details query: " + result);

				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		});
	}

	/**
	 * Starts the store's buy screen for sku; the activity must pass its results to
	 * handleActivityResult. Failures before the screen starts reach the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		IInAppBillingService service = mService;

		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
			return;
		}

		try {
			Bundle buy   = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			// A non-zero code from the store goes to the listener unchanged, and no flow is
			// recorded.
			int response = responseOf(buy);

			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("getBuyIntent for " + sku + ": response " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}

			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");

			// The flow is recorded just before the buy screen starts, so handleActivityResult can
			// match its request code; a new launch replaces any earlier record.
			mPurchaseRequestCode = requestCode;
			mPurchaseSku         = sku;
			mPurchaseListener    = listener;

			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) { // RemoteException, SendIntentException, no BUY_INTENT
			// Clearing the listener keeps a later activity result from being taken for this flow,
			// which has already been reported as failed.
			mPurchaseListener = null;
			logDebug("Purchase flow for " + sku + " failed: " + e);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase flow: " + e), null);
		}
	}

	/**
	 * Takes the buy screen's answer; returns false if it isn't for the purchase flow in progress.
	 * Success needs RESULT_OK, RESPONSE_CODE 0 and a readable INAPP_PURCHASE_DATA for the SKU
	 * bought, with its INAPP_DATA_SIGNATURE; anything else ends the flow with no purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes so the activity can route them elsewhere; while no
		// flow is pending, every result is passed over.
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return false;
		}

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchaseSku;
		// The record is cleared before the listener runs, so each flow reports only once, and a
		// listener that starts a new flow does not have its record wiped.
		mPurchaseListener = null;
		mPurchaseSku      = null;

		// Missing data counts as error 6; for example, RESULT_OK with null data skips the first
		// branch and ends in the last one with code 6.
		int response = data != null ? responseOf(data.getExtras()) : BILLING_RESPONSE_RESULT_ERROR;
		logDebug("Purchase result: code " + resultCode + ", response " + response);

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String json      = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = null;

			try {
				if (json != null && signature != null) {
					purchase = new Purchase(json, signature);
				}
			} catch (JSONException e) {
				purchase = null;
			}

			// productId is read with optString, so a purchase that has no id gives an empty string
			// and fails this match as well.
			if (purchase == null || !sku.equals(purchase.mSku)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel whose response is 0 becomes 1, user cancelled, while a store error sent
			// with the cancel is kept; for example, response 3 is reported as 3.
			int code = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(code, "Purchase canceled."), null);
		} else {
			// For any other result code, a response of 0 is turned into 6, so this branch never
			// reports success.
			int code = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
			listener.onIabPurchaseFinished(new IabResult(code, "Purchase failed (result code " + resultCode + ")."), null);
		}

		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				IInAppBillingService service = mService;
				int response;

				if (service == null) {
					response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				} else if (TextUtils.isEmpty(purchase.mToken)) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				} else {
					try {
						response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					} catch (RemoteException e) {
						response = BILLING_RESPONSE_RESULT_ERROR;
					}
				}

				final IabResult result = new IabResult(response, "Consume " + purchase.mSku + ".");
				logDebug(result.toString());

				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	// worker thread
	private IabResult queryPurchases(Inventory inventory) {
		IInAppBillingService service = mService;

		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable.");
		}

		try {
			String continuation = null;

			do {
				// The first page is requested with a null continuation, then each returned token,
				// until the store returns none; every page appends to the same inventory.
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
				int response = responseOf(owned);

				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing purchases.");
				}

				ArrayList<String> data       = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				// Each data entry needs a signature at the same index; extra signatures are
				// ignored. When a later page fails, the purchases already added stay in the
				// inventory that is posted with the failed result.
				if (data == null || signatures == null || signatures.size() < data.size()) {
					return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchases answer.");
				}

				for (int i = 0; i < data.size(); i++) {
					// A malformed purchase JSON throws JSONException and ends the whole query with
					// error 6.
					inventory.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
				}

				continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuation));
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception: " + e);
		} catch (JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e);
		}

		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases refreshed.");
	}

	// worker thread
	private IabResult querySkuDetails(List<String> skus, Inventory inventory) {
		IInAppBillingService service = mService;

		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable.");
		}

		try {
			// Requests go in slices of SKU_BATCH; for example, 45 SKUs make three calls covering
			// indexes 0–19, 20–39 and 40–44.
			for (int from = 0; from < skus.size(); from += SKU_BATCH) {
				Bundle query = new Bundle();
				// The subList view is copied because putStringArrayList takes an ArrayList.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + SKU_BATCH, skus.size()))));

				Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				int response   = responseOf(details);

				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing SKU details.");
				}

				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");

				if (list == null) {
					return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad SKU details answer.");
				}

				for (String json : list) {
					// An entry without productId throws in SkuDetails and fails the whole query,
					// although entries from earlier batches remain in the inventory.
					inventory.mSkuDetails.add(new SkuDetails(json));
				}
			}
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception: " + e);
		} catch (JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad SKU details: " + e);
		}

		return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details refreshed.");
	}

	/** RESPONSE_CODE of a store answer: missing means OK; no answer or another type is an error. */
	private static int responseOf(Bundle bundle) {
		// A null answer, for example from a failed binder call, counts as error 6.
		if (bundle == null) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}

		Object code = bundle.get("RESPONSE_CODE");

		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		// A Long is also accepted and narrowed with intValue, so a Long 3 gives 3; any other type,
		// such as a String, gives 6.
		if (code instanceof Integer || code instanceof Long) {
			return ((Number)code).intValue();
		}

		return BILLING_RESPONSE_RESULT_ERROR;
	}
}
