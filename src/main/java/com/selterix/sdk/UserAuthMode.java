package com.selterix.sdk;

/**
 * How a user signed in. The number is what the server and the saved preferences carry: -1 no user,
 * 0 quick join (guest), 1 phone, 2 email, 3 and up SNS.
 */
public enum UserAuthMode {
	none(-1),
	fast(0),
	phone(1),
	email(2),
	facebook(3),
	twitter(4);

	private final int mNum;

	/**
	 * These numbers are saved and sent to the server, so changing one breaks stored and remote
	 * data.
	 */
	UserAuthMode(int nNum) {
		mNum = nNum;
	}

	public int getNum() {
		return mNum;
	}

	/**
	 * An unknown number gives none.
	 */
	public static UserAuthMode getMode(int nNum) {
		for (UserAuthMode mode : values()) {
			if (mode.mNum == nNum)
				return mode;
		}
		return none;
	}

	/**
	 * Looks a mode up by its name, for example "facebook"; a null or unknown name gives none.
	 */
	public static UserAuthMode getMode(String sName) {
		for (UserAuthMode mode : values()) {
			// The match is exact and case-sensitive: "Facebook" gives none.
			if (mode.name().equals(sName))
				return mode;
		}
		return none;
	}
}
