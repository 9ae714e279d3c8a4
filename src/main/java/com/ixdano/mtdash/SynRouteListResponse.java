/*
 * Route list reply wrapping an array of routes.
 */
package com.ixdano.mtdash;

class SynRouteListResponse {
	SynRoute routes[];
}
