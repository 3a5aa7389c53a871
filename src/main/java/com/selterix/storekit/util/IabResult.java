package com.selterix.storekit.util;

/**
 * The outcome of a billing operation: a billing response code (0 is success) or one of IabHelper's
 * own negative codes, with a message.
 */
public class IabResult {

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, so toString always shows it; "OK" with 0 reads "OK
		// (response: 0)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isFailure() {
		// Any nonzero code counts as failure, including IabHelper's own negative codes.
		return mResponse != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
