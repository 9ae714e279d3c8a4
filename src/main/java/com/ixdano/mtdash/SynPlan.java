/*
 * A trip plan, held as an array of bus and walk legs.
 */
package com.ixdano.mtdash;

class SynPlan {
	SynPlanLeg legs[];
}
