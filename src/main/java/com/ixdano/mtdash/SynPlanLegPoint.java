/*
 * A leg endpoint: latitude, longitude and a time string.
 */
package com.ixdano.mtdash;

class SynPlanLegPoint {
	double lat;
	double lon;
	String time;
}
