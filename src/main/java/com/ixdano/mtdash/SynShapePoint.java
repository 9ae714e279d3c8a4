/*
 * One coordinate of a shape, tied to a stop id and ordered by sequence.
 */
package com.ixdano.mtdash;

class SynShapePoint
{
    String stop_id;
    double lat;
    double lon;
    int sequence;
}
