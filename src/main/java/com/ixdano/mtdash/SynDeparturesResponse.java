/*
 * Departures reply; StopsActivity ignores it when departures is null.
 */
package com.ixdano.mtdash;

class SynDeparturesResponse {
	SynDeparture departures[];
	String message;
	String critical_message;
}
