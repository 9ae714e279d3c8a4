// Stand-in for Google Play services on machines without it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }

    // The view shows one 256 dp tile's width of the world: 360 degrees at zoom 0, halving with
    // each zoom level.
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        double half = 180 / Math.pow(2, zoom);
        return new CameraUpdate(new LatLngBounds(
                new LatLng(latLng.latitude - half, latLng.longitude - half),
                new LatLng(latLng.latitude + half, latLng.longitude + half)));
    }
}
