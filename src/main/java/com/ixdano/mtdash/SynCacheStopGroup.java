/*
 * Pairs one stop group with its stop points, which the stop search matches against.
 */
package com.ixdano.mtdash;

import java.util.ArrayList;

class SynCacheStopGroup {
	SynStopGroup group;
	ArrayList<SynStop> points = new ArrayList<>();
}
