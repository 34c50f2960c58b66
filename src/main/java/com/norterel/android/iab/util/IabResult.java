package com.norterel.android.iab.util;

/** The outcome of a billing operation: the store's response code (0 is success) and a message. */
public class IabResult {
	final int    mResponse;
	final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage  = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
