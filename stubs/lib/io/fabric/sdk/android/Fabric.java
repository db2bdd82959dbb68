// Stand-in for Fabric (the Fabric/Crashlytics crash reporting service is not served here): with
// no service to report to, starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric singleton = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return singleton;
    }
}
