/*
 * Check-in reply: version, stop groups, stop points, double_buses and admin flag.
 */
package com.ixdano.mtdash;

class SynCheckinResponse {
	String version;
	SynStopGroup stop_groups[];
	SynStopWithParent stop_points[];
	String double_buses[];
	boolean admin;
}
