/*
 * Checks AppData's time and distance formatting, and checks that doSyndicateCall either hands back
 * raw text or reports a parse failure, against the server set up by AppTestBase.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.VolleyError;

import org.junit.Test;

public class AppDataTest extends AppTestBase {
    @Test
    public void timesShowRawOrTwelveHour() {
        // RawTime reaches only the overload that reads prefs; the other calls pass false directly.
        prefs.edit().putBoolean("RawTime", true).commit();
        assertEquals("25:10", AppData.formatMtdTime(prefs, "25:10:00"));
        assertEquals("8:05 AM", AppData.formatMtdTime(false, "2026-12-17T08:05:00-06:00"));
        assertEquals("12:30 PM", AppData.formatMtdTime(false, "12:30:00"));
        assertEquals("1:05 PM", AppData.formatMtdTime(false, "13:05:00"));
        assertEquals("12:15 AM", AppData.formatMtdTime(false, "24:15:00"));
    }

    @Test
    public void distancesShowImperialOrMetric() {
        assertEquals("98 ft", AppData.formatDistance(prefs, 30));
        assertEquals("1.0 mi", AppData.formatDistance(prefs, 1609.344));
        prefs.edit().putBoolean("MetricDistance", true).commit();
        assertEquals("250 m", AppData.formatDistance(prefs, 250.4));
        assertEquals("1.5 km", AppData.formatDistance(prefs, 1500));
    }

    @Test
    public void callGivesRawTextOrFailsOnAnswerThatDoesNotParse() {
        checkIn();
        String[] raw = new String[1];
        VolleyError[] error = new VolleyError[1];
        AppData.doSyndicateCall("feedback", "text=hi", String.class, r -> raw[0] = r, e -> fail(e.toString()));
        // The same answer read as String[] cannot be parsed by Gson, so it must reach the error
        // listener. Both calls run at once, and each result is waited for separately.
        AppData.doSyndicateCall("feedback", "text=hi", String[].class, r -> fail(), e -> error[0] = e);
        assertTrue(waitFor(() -> raw[0]).contains("\"received\":true"));
        assertEquals("JSON parsing failed", waitFor(() -> error[0]).getMessage());
    }
}
