/*
 * Register reply: every check-in field plus a key string.
 */
package com.ixdano.mtdash;

class SynRegisterResponse extends SynCheckinResponse {
	String key;
}
