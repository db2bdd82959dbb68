// Stand-in for Fabric's Kit (the Fabric/Crashlytics crash reporting service is not served here):
// the base of what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
