/*
 * Map reply: an array of vehicles parsed from JSON.
 */
package com.ixdano.mtdash;

class SynMapResponse {
	SynVehicle vehicles[];
}
