// Stand-in for SimpleFacebookConfiguration (com.sromku:simple-fb); it only holds the settings and
// does no real Facebook sign-in.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

	String mAppId;
	String mNamespace;
	Permission[] mPermissions;

	private SimpleFacebookConfiguration(Builder builder) {
		mAppId = builder.mAppId;
		mNamespace = builder.mNamespace;
		mPermissions = builder.mPermissions;
	}

	public static class Builder {
		private String mAppId;
		private String mNamespace;
		private Permission[] mPermissions;

		public Builder setAppId(String appId) {
			mAppId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			mNamespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			mPermissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}
