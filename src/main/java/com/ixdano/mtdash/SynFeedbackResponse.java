/*
 * Feedback reply holding only whether the feedback was received.
 */
package com.ixdano.mtdash;

class SynFeedbackResponse {
	boolean received;
}
