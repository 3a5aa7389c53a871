// Stand-in for Profile (com.sromku:simple-fb), a Facebook user of the stand-in SimpleFacebook; it
// does no real Facebook sign-in.
package com.sromku.simple.fb.entities;

import java.util.LinkedHashSet;
import java.util.Set;

public class Profile {

	private String mId;
	private String mName;
	private String mEmail;
	private String mPicture;

	/** Builds a stand-in user (for SimpleFacebook.setStandInAccount). */
	public Profile(String id, String name, String email, String picture) {
		mId = id;
		mName = name;
		mEmail = email;
		mPicture = picture;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPicture() {
		return mPicture;
	}

	/** The fields a profile request asks for. */
	public static class Properties {
		public static final String ID = "id";
		public static final String EMAIL = "email";
		public static final String NAME = "name";
		public static final String PICTURE = "picture";

		private Set<String> mProperties;

		private Properties(Set<String> properties) {
			mProperties = properties;
		}

		public static class Builder {
			private Set<String> mProperties = new LinkedHashSet<String>();

			public Builder add(String property) {
				mProperties.add(property);
				return this;
			}

			public Properties build() {
				return new Properties(mProperties);
			}
		}
	}
}
