/*
 * Carries a user location as a Google Maps LatLng, given at construction and returned unchanged by
 * its getter.
 */
package obtevik.al.bbd.data.event;

import com.google.android.gms.maps.model.LatLng;

public class GetUserLocationEvent {
    private LatLng userLocation;

    public GetUserLocationEvent(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    public LatLng getUserLocation() {
        return userLocation;
    }
}
