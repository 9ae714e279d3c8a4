/*
 * One stop on a trip, with its sequence, arrive and depart times and a vehicle.
 */
package com.ixdano.mtdash;

class SynTripStop
{
    SynStop stop;
    int sequence;
    String depart;
    String arrive;
    String vehicle;
}
