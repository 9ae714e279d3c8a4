/*
 * Holds a place's name, address and location, and builds a cache key from them.
 */
package com.ixdano.mtdash;

class NavThing {
    String name; // human readable name
    String addr;

    NavLocation loc;

    public String getCacheKey() {
        return (name == null ? addr : name) + "@" + loc.lat + "," + loc.lon;
    }
}
