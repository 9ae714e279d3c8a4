/*
 * Holds an authority string and an array of itineraries for a trip plan.
 */
package com.ixdano.mtdash;

class SynTripPlanResponse
{
    String authority;
    SynPlan[] itineraries;
}
