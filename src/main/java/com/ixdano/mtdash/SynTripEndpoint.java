/*
 * A named stop with a fixed-width HH:MM:SS time, ordered chronologically by comparing hour, then
 * minute, then second.
 */
package com.ixdano.mtdash;

class SynTripEndpoint implements Comparable<SynTripEndpoint>
{
    String stop_name;
    String time; // HH:MM:SS

    /**
     * Each field is read at a fixed offset and must be two digits, so "07:05:09" gives 7, 5 and 9.
     */
    int getHour() { return Integer.parseInt(time.substring(0, 2)); }
    int getMinute() { return Integer.parseInt(time.substring(3, 5)); }
    int getSecond() { return Integer.parseInt(time.substring(6, 8)); }

    @Override
    public int compareTo(SynTripEndpoint other)
    {
        int hourComparison = Integer.compare(getHour(), other.getHour());
        if (hourComparison != 0) return hourComparison;

        int minuteComparison = Integer.compare(getMinute(), other.getMinute());
        if (minuteComparison != 0) return minuteComparison;

        return Integer.compare(getSecond(), other.getSecond());
    }
}
