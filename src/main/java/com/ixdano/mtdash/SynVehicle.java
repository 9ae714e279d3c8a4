/*
 * A vehicle's position, route, direction and headsign, keyed by a vehicle string.
 */
package com.ixdano.mtdash;

class SynVehicle
{
    String direction;
    String headsign;
    double lat;
    double lon;
    SynRoute route;
    String vehicle;
}
