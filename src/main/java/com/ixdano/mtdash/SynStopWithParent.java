/*
 * A stop point that names the group it belongs to through group_id.
 */
package com.ixdano.mtdash;

class SynStopWithParent extends SynStop
{
    String group_id;
}
