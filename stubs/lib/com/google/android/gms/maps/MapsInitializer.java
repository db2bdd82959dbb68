// Stand-in for play-services-maps' MapsInitializer: the stand-in maps need no Google Play
// services, so there is nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
