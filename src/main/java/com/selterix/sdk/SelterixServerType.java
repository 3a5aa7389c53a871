package com.selterix.sdk;

/**
 * The Selterix server a game talks to; dev is the server on this machine.
 */
public enum SelterixServerType {
	live("https://api.selterix.com"),
	dev("http://localhost:18089");

	private final String mAddress;

	SelterixServerType(String sAddress) {
		mAddress = sAddress;
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * The "type" of SetGameEnvironment; null or an unknown name gives live.
	 */
	public static SelterixServerType getType(String sType) {
		for (SelterixServerType type : values()) {
			// Names match case-sensitively, so "Dev" gives live.
			if (type.name().equals(sType))
				return type;
		}
		return live;
	}
}
