/*
 * Extends a trip with its landmarks, stop count, active flag, vehicle and both endpoints.
 */
package com.ixdano.mtdash;

class SynRouteTrip extends SynTrip
{
    String landmarks;
    int stops;
    int active;
    SynTripEndpoint terminus;
    SynTripEndpoint origin;
    String vehicle;
}
