/*
 * Pairs a trip id with its stop, route, direction and departure time string.
 */
package com.ixdano.mtdash;

class SynScheduledDeparture
{
    String trip;
    SynStop stop;
    String depart;
    SynRoute route;
    String direction;
}
