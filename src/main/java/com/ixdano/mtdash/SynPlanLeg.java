/*
 * One plan leg; getInfo returns service when bus is true, else walk.
 */
package com.ixdano.mtdash;

class SynPlanLeg {
	boolean bus;
	SynPlanBusLegInfo service;
	SynPlanWalkLegInfo walk;

	public SynPlanLegInfo getInfo() {
		return bus ? service : walk;
	}
}
