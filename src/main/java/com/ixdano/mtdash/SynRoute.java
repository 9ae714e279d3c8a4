/*
 * Route fields; abbreviateRouteName reads id and number, and both colors go through
 * AppData.parseColor.
 */
package com.ixdano.mtdash;

class SynRoute {
	String id;
	String name;
	String text_color;
	String color;
	int number;
	int vehicles;
}
