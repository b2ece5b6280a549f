package com.util;

/**
 * The outcome of a billing operation: a Google Play response code (0 is success) or one of the
 * helper's own negative codes, with a message.
 */
public class IabResult {

	final int mResponse;

	final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
