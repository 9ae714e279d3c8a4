// Stand-in for Google Play services on machines without it.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude)
            throw new IllegalArgumentException("south latitude " + southwest.latitude + " is above north latitude " + northeast.latitude);
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
