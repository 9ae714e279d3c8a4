/*
 * Holds one departure read from JSON and turns its expected time string into a Date and a short
 * relative label such as "due" or "5 min". Times are parsed by one shared formatter set to the
 * America/Chicago zone, after the six-character offset is cut off. When parsing fails,
 * expected_mins is used instead, both for the label and in the sort comparator.
 */
package com.ixdano.mtdash;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

class SynDeparture {
	String trip;
	String shape;
	SynRoute route;
	SynStop stop;
	String headsign;
	String scheduled;
	String expected;
	boolean is_istop;
	boolean is_scheduled;
	String vehicle;
	int expected_mins;
	/**
	 * The pattern has no zone field, so the static block below sets the zone used to read the
	 * wall-clock times.
	 */
	static private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
	}

	/**
	 * Turns a ParseException into null; the instance methods and the comparator check for that
	 * null.
	 */
	private static Date getExpectedAsDate(String expected) {
		try {
			return parseMtdTime(expected);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Rounds the difference to the nearest minute; for example, an expected time 90 s after
	 * theirTime gives 1.5, which rounds to 2.
	 */
	private static int getRelativeDepartureMinutes(Date theirTime, String expected) {
		Date expectedTime = getExpectedAsDate(expected);
		return Math.round((expectedTime.getTime() - theirTime.getTime()) / 60000.0f);
	}

	// drops the trailing six-character UTC offset before parsing
	static Date parseMtdTime(String s) throws ParseException {
		return timeFormat.parse(s.substring(0, s.length() - 6));
	}

	String describeRelativeDepartureTime(Date theirTime) {
		// An unreadable expected time is described from expected_mins instead.
		if (getExpectedAsDate() == null)
			return expected_mins < 0 ? "past due" : expected_mins == 0 ? "due" : expected_mins + " min";
		return describeRelativeDepartureTime(theirTime, this.expected);
	}

	/**
	 * Negative minutes read "past due", zero reads "due", and anything else reads "N min".
	 */
	static String describeRelativeDepartureTime(Date theirTime, String expected) {
		int mins = getRelativeDepartureMinutes(theirTime, expected);
		if (mins < 0)
			return "past due";
		else if (mins == 0)
			return "due";
		else
			return mins + " min";
	}

	Date getExpectedAsDate() {
		return getExpectedAsDate(this.expected);
	}

	int getRelativeDepartureMinutes(Date theirTime) {
		// An unreadable expected time falls back on expected_mins, as the comparator below does.
		if (getExpectedAsDate() == null) return expected_mins;
		return getRelativeDepartureMinutes(theirTime, this.expected);
	}

	/**
	 * Calling compareTo on a null date throws a NullPointerException, so when either time is
	 * unreadable both departures are compared by expected_mins.
	 */
	static Comparator<SynDeparture> expectedTimeComparator = (a, b) -> {
		try {
			return a.getExpectedAsDate().compareTo(b.getExpectedAsDate());
		} catch (NullPointerException e) {
			// fall back on expected_mins
			return Integer.compare(a.expected_mins, b.expected_mins);
		}
	};
}
