// Stand-in for play-services-maps' OnMapReadyCallback: the served library draws through Google
// Play services, which these machines lack, so this package is a plain stand-in (see MapView).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
