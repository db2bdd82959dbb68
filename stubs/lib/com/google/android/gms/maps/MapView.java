// Stand-in for play-services-maps' MapView: the served one draws through Google Play services,
// which these machines lack, and never calls onMapReady. This plain view owns one GoogleMap and
// hands it to every getMapAsync callback, posted on the main looper as the real one does.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap googleMap = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain map-coloured area in place of the tiles.
        setBackgroundColor(0xFFE5E3DF);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    // Lifecycle calls the real view needs; the stand-in has no map state to keep.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
