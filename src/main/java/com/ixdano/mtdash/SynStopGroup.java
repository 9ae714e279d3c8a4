/*
 * A stop that also carries a code string alongside its inherited fields.
 */
package com.ixdano.mtdash;

class SynStopGroup extends SynStop
{
    String code;
}
