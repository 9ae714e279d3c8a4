/*
 * Current-service reply: one SynStopService per stop, later keyed by stop_id.
 */
package com.ixdano.mtdash;

class SynCurrentServiceResponse {
	SynStopService stops[];
}
