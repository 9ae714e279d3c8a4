/*
 * Wraps an array of scheduled departures under a single field.
 */
package com.ixdano.mtdash;

class SynScheduledDeparturesResponse
{
    SynScheduledDeparture[] scheduled_departures;
}
