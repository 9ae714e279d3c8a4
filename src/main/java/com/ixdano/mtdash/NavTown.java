/*
 * Groups an array of NavThing places with a note string.
 */
package com.ixdano.mtdash;

class NavTown {
    String note;
    NavThing[] things;
}
