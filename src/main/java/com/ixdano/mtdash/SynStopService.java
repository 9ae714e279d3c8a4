/*
 * Lists the routes that serve the stop named by stop_id.
 */
package com.ixdano.mtdash;

class SynStopService
{
    String stop_id;
    SynRoute[] routes;
}
