package com.ixdano.mtdash;

class NavThing {
    String name; // human readable name
    String addr;

    NavLocation loc;

    public String getCacheKey() {
        return new StringBuilder().append(name == null ? addr : name).append("@").append(Double.toString(loc.lat)).append(",").append(Double.toString(loc.lon)).toString();
    }
}
