/*
 * Holds a stop's id, name and coordinates, and turns the coordinates into a map LatLng on demand.
 */
package com.ixdano.mtdash;

import com.google.android.gms.maps.model.LatLng;

class SynStop
{
    String stop_id;
    String stop_name;
    double stop_lat;
    double stop_lon;

    public LatLng getLatLng()
    {
        return new LatLng(stop_lat, stop_lon);
    }
}
