/*
 * Wraps an array of route trips, one element per trip.
 */
package com.ixdano.mtdash;

class SynRouteTripsResponse
{
    SynRouteTrip[] trips;
}
