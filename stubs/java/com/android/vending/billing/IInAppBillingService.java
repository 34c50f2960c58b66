/*
 * Stand-in for the Play Store's in-app billing interface (version 3), which isn't served as a
 * package. Written as the AIDL compiler would generate it, with only the calls IabHelper makes,
 * in the store's order, so it also talks to a real store's binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the five billing calls across a Binder: a Proxy writes the interface token, apiVersion
 * and packageName, then each call's own arguments, into a Parcel and sends it under that call's
 * transaction code. Stub.onTransact checks the token, reads the fields back in the same order and
 * dispatches to the implementing class. A Bundle travels behind a 0/1 flag for null, and each
 * reply starts with the exception header, so both sides must keep the same field order.
 */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails      = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent       = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases       = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase    = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the binder is in this process, a Proxy otherwise; null for null. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface local = obj.queryLocalInterface(DESCRIPTOR);

			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService)local;
			}

			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
				return super.onTransact(code, data, reply, flags);
			}

			data.enforceInterface(DESCRIPTOR);

			int apiVersion     = data.readInt();
			String packageName = data.readString();

			switch (code) {
				case TRANSACTION_isBillingSupported: {
					int result = isBillingSupported(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}

				case TRANSACTION_getSkuDetails: {
					String type = data.readString();
					Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}

				case TRANSACTION_getBuyIntent: {
					String sku  = data.readString();
					String type = data.readString();
					Bundle result = getBuyIntent(apiVersion, packageName, sku, type, data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}

				case TRANSACTION_getPurchases: {
					String type = data.readString();
					Bundle result = getPurchases(apiVersion, packageName, type, data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}

				default: { // TRANSACTION_consumePurchase
					int result = consumePurchase(apiVersion, packageName, data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
		}

		static Bundle readBundle(Parcel parcel) {
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		static void writeBundle(Parcel parcel, Bundle bundle) {
			if (bundle == null) {
				parcel.writeInt(0);
			} else {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			}
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** A parcel headed with the descriptor and the two leading arguments every call has. */
			private Parcel begin(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			/** Sends data (recycled here) and returns the reply, which the caller recycles. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();

				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private int callInt(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);

				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			private Bundle callBundle(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);

				try {
					return readBundle(reply);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = begin(apiVersion, packageName);
				data.writeString(type);
				return callInt(TRANSACTION_isBillingSupported, data);
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = begin(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return callBundle(TRANSACTION_getSkuDetails, data);
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = begin(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return callBundle(TRANSACTION_getBuyIntent, data);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = begin(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return callBundle(TRANSACTION_getPurchases, data);
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = begin(apiVersion, packageName);
				data.writeString(purchaseToken);
				return callInt(TRANSACTION_consumePurchase, data);
			}
		}
	}
}
