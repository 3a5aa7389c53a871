// Stand-in for Permission (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb;

public enum Permission {
	/**
	 * Unlike simple-fb, these constants carry no permission name or READ/PUBLISH type.
	 */
	USER_PHOTOS, EMAIL, PUBLIC_PROFILE, USER_FRIENDS;

	public enum Type {
		READ, PUBLISH
	}
}
