// Stand-in for Kit (Fabric, io.fabric.sdk.android); it does no real sign-in.
package io.fabric.sdk.android;

public abstract class Kit {
}
