/*
 * Result type of the tripdetails call: the trip itself plus its per-stop times.
 */
package com.ixdano.mtdash;

class SynTripDetailsResponse
{
    SynTrip trip;
    SynTripStop[] times;
}
