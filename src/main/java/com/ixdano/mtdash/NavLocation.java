/*
 * A plain pair of latitude and longitude values.
 */
package com.ixdano.mtdash;

class NavLocation {
    double lat;
    double lon;
}
