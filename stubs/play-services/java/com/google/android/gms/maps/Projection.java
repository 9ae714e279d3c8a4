// Stand-in for Google Play services on machines without it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLngBounds camera;

    Projection(LatLngBounds camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(camera);
    }
}
