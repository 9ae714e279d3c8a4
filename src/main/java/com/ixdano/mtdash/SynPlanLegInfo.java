/*
 * Start and end points shared by the bus and walk leg details.
 */
package com.ixdano.mtdash;

class SynPlanLegInfo {
	SynPlanLegPoint start;
	SynPlanLegPoint end;
}
