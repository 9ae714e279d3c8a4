/*
 * Answer for one vehicle: its route, trip, shape and block, plus the previous, next and origin
 * stops.
 */
package com.ixdano.mtdash;

class SynVehicleLookupResponse
{
    SynRoute route;
    String shape;
    String trip;
    String block;
    String vehicle;
    String direction;
    String headsign;
    String estimated_departure;
    SynStop next_stop;
    SynStop prev_stop;
    SynStop origin_stop;
    String name;
}
