/*
 * Drives the departures screens end to end against the test server. It covers the live departures
 * list for the first cached stop group with its refresh, map, stop id and schedule menu actions.
 * It also covers the details screen opened from a row with its buttons, and the scheduled
 * departures list. Each test checks in first, and the intents each screen starts are taken and
 * checked rather than run.
 */
package com.ixdano.mtdash;

import static com.ixdano.mtdash.StopsTest.next;
import static com.ixdano.mtdash.StopsTest.pick;
import static com.ixdano.mtdash.StopsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class DeparturesTest extends AppTestBase {
    StopDeparturesActivity openIT() {
        checkIn();
        StopDeparturesActivity deps = start(StopDeparturesActivity.class, new Intent().putExtra("stop", AppData.toJson(AppData.cachedStops[0].group)));
        // The last refresh label is filled once the first load is shown, so a non-empty label
        // means the data is in.
        waitFor(() -> ((TextView) deps.findViewById(R.id.stop_departures_last_refresh)).length() > 0);
        return deps;
    }

    @Test
    public void stopDeparturesLoadRefreshMapAndMenu() throws Exception {
        StopDeparturesActivity deps = openIT();
        TextView label = deps.findViewById(R.id.stop_departures_last_refresh);
        assertTrue(label.getText().toString().matches("Data provided by CUMTD\\. Last refreshed .*\\. Snow emergency.*"));

        SwipeRefreshLayout refresher = deps.findViewById(R.id.stop_departures_refresher);
        // The label is cleared so that the wait below sees the new load and not the old one.
        label.setText("");
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // The spinner must be on right after the refresh starts and off once the label is filled
        // again.
        assertTrue(refresher.isRefreshing());
        waitFor(() -> label.length() > 0);
        assertEquals(false, refresher.isRefreshing());

        click(deps, "Show stop on map");
        assertEquals("IT", next(deps, MapsActivity.class).getStringExtra("stop"));
        pick(deps, R.id.action_retrieve_stop_id);
        assertEquals("Internal ID: IT\r\nStop code: MTD3121", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pick(deps, R.id.action_see_schedule);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month index is zero-based, so index 0 appears as 01 in the date extra
        // checked below.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the schedule screen's start is queued before taking it.
        waitFor(() -> shadowOf(deps).peekNextStartedActivity());
        Intent schedule = next(deps, StopScheduleActivity.class);
        assertEquals("20260105", schedule.getStringExtra("date"));
        assertEquals("IT", schedule.getStringExtra("stop"));
        assertEquals("Illinois Terminal", schedule.getStringExtra("stop_name"));
    }

    @Test
    public void departureRowOpensDetailsWhoseButtonsOpenTripAndMap() {
        StopDeparturesActivity deps = openIT();
        SynDeparturesResponse[] day = new SynDeparturesResponse[1];
        // Asks for a full day of departures (1440 minutes) and fills the screen's list with them,
        // so row 0 holds a known departure.
        AppData.doSyndicateCall("departures", "stops=IT&lookahead=1440", SynDeparturesResponse.class, r -> day[0] = r, null);
        waitFor(() -> day[0]);
        ListView list = deps.findViewById(R.id.stop_departures_listview);
        StopDeparturesActivity.fillDeparturesList(list, day[0].departures, deps);
        SynDeparture d = (SynDeparture) list.getItemAtPosition(0);
        row(list, 0).performClick();

        // The intent queued by the row click is started, so the details screen gets the same JSON
        // the row sent.
        DepartureDetailsActivity details = start(DepartureDetailsActivity.class, next(deps, DepartureDetailsActivity.class));
        String shown = text(details, R.id.departureDetailsText);
        assertTrue(shown, shown.startsWith(d.route.name + " - " + d.headsign + "\r\nFrom " + d.stop.stop_name + "\r\nScheduled: "));
        click(details, "Trip details");
        Intent trip = next(details, TripDetailsActivity.class);
        assertEquals(d.trip, trip.getStringExtra("trip"));
        assertEquals(d.stop.stop_id, trip.getStringExtra("highlight_stop_id"));
        assertEquals(d.route.id, AppData.fromJson(trip.getStringExtra("route"), SynRoute.class).id);
        click(details, "Show on map");
        Intent map = next(details, MapsActivity.class);
        assertEquals(d.shape, map.getStringExtra("shape"));

        // A departure without a shape is passed straight in, and the map button must then be
        // hidden.
        d.shape = null;
        details = start(DepartureDetailsActivity.class, new Intent().putExtra("departure", AppData.toJson(d)));
        assertEquals(View.GONE, details.findViewById(R.id.departureDetailsMapButton).getVisibility());

        // With expected set to "unknown" and expected_mins set to 4, the row must show the minute
        // count instead of a clock time.
        d.expected = "unknown";
        d.expected_mins = 4;
        StopDeparturesActivity.fillDeparturesList(list, new SynDeparture[]{d}, deps);
        assertEquals("4 min from " + d.stop.stop_name, text(row(list, 0), R.id.busTimeBacking));
    }

    @Test
    public void stopScheduleIsSortedByTimeAndRowOpensTrip() {
        checkIn();
        StopScheduleActivity schedule = start(StopScheduleActivity.class,
                new Intent().putExtra("stop", "IT").putExtra("stop_name", "Illinois Terminal").putExtra("date", "20260105"));
        ListView list = schedule.findViewById(R.id.scheduleList);
        waitFor(() -> list.getAdapter());
        assertEquals(View.GONE, schedule.findViewById(R.id.stop_schedule_progress).getVisibility());
        // Each departure's depart string must not come after the next one's, compared as strings.
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(((SynScheduledDeparture) list.getItemAtPosition(i - 1)).depart.compareTo(((SynScheduledDeparture) list.getItemAtPosition(i)).depart) <= 0);
        View first = row(list, 0);
        assertEquals("6:05 AM from Illinois Terminal (Platform C)", text(first, R.id.busTimeBacking));
        first.performClick();
        Intent trip = next(schedule, TripDetailsActivity.class);
        assertEquals("ILLINI_S_0605", trip.getStringExtra("trip"));
        assertEquals("IT:3", trip.getStringExtra("highlight_stop_id"));
        assertEquals("ILLINI", AppData.fromJson(trip.getStringExtra("route"), SynRoute.class).id);
    }
}
