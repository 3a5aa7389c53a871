// Stand-in for GraphObject (Facebook Android SDK 3.x); it does no real Facebook sign-in.
package com.facebook;

public interface GraphObject {
	Object getProperty(String propertyName);
}
