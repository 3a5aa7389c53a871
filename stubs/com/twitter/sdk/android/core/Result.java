// Stand-in for Result (Twitter Kit); it does no real Twitter sign-in.
package com.twitter.sdk.android.core;

public class Result<T> {
	public final T data;

	public Result(T data) {
		this.data = data;
	}
}
