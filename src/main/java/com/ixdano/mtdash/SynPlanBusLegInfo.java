/*
 * Bus leg details: route, trip, and origin and destination stop ids and names.
 */
package com.ixdano.mtdash;

class SynPlanBusLegInfo extends SynPlanLegInfo {
	SynRoute route;
	SynTrip trip;
	String dest_stop_id;
	String dest_stop_name;
	String origin_stop_id;
	String origin_stop_name;
}
