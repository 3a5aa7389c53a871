// Stand-in for OnActionListener (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb.listeners;

public class OnActionListener<T> {

	public void onComplete(T response) {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}

	public void onThinking() {
	}
}
