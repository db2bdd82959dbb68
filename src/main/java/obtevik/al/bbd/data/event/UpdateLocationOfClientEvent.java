package obtevik.al.bbd.data.event;

import com.google.android.gms.maps.model.LatLng;

/**
 * Carries a newer location fix; subscribers take it as it is, null included.
 */
public class UpdateLocationOfClientEvent {
    private LatLng latLng;

    public UpdateLocationOfClientEvent(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
