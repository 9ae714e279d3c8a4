/*
 * Base trip record of id, direction, service, headsign, shape and block strings.
 */
package com.ixdano.mtdash;

class SynTrip
{
    String id;
    String direction;
    String service;
    String headsign;
    String shape;
    String block;
}
