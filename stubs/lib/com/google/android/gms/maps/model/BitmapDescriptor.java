// Stand-in for play-services-maps' BitmapDescriptor (see com.google.android.gms.maps.MapView):
// names the drawable resource a marker icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
