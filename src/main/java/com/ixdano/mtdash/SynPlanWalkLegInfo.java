/*
 * Walk leg details that add a direction string to start and end.
 */
package com.ixdano.mtdash;

class SynPlanWalkLegInfo extends SynPlanLegInfo {
	String direction;
}
