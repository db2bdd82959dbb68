// Stand-in for Crashlytics (a crash reporting service, not served here): a kit that reports
// nothing (see io.fabric.sdk.android.Fabric).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
