// Stand-in for Fabric (io.fabric.sdk.android). It does no real sign-in: with() only records the
// kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

	private static List<Kit> mKits = new ArrayList<Kit>();

	public static Fabric with(Context context, Kit... kits) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// Each call replaces the kits; Fabric keeps its first setup.
		mKits = new ArrayList<Kit>();
		for (Kit kit : kits) {
			mKits.add(kit);
		}
		return new Fabric();
	}

	/** The recorded kit of that class, or null. */
	public static <T extends Kit> T getKit(Class<T> cls) {
		for (Kit kit : mKits) {
			if (cls.isInstance(kit)) {
				return cls.cast(kit);
			}
		}
		return null;
	}
}
