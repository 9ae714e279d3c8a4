/*
 * Drives trip planning end to end. NavigationActivity's pickers and timing dialog build a request.
 * The plan returns as SynTripPlanResponse JSON in the response extra. NavResultsActivity lists
 * itineraries and legs and opens trip details or the leg map. The helpers work through
 * nav.showingDialog, so a picker or timing dialog must be open before filter or pick runs. One
 * test changes the default time zone, which is restored after each test from the value captured
 * when the instance was built.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PlanTripTest extends AppTestBase {
    /**
     * JUnit builds a new instance per test, so this holds the zone in effect before the test body
     * changes it.
     */
    final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The open picker's rows as "name / subtitle" after typing. */
    static List<String> filter(NavigationActivity nav, String typed) {
        ((EditText) nav.showingDialog.findViewById(R.id.nav_pick_filter)).setText(typed);
        // Setting the filter text is expected to refilter at once; rows are rebuilt from the
        // adapter instead of read from on-screen views.
        ListView list = nav.showingDialog.findViewById(R.id.nav_pick_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.stop_name) + " / " + text(row, R.id.stop_url));
        }
        return rows;
    }

    /**
     * Clicks the first row left after filtering, so the typed text must bring the wanted entry to
     * the top.
     */
    static void pick(NavigationActivity nav, String typed) {
        filter(nav, typed);
        ListView list = nav.showingDialog.findViewById(R.id.nav_pick_list);
        list.getAdapter().getView(0, null, list).performClick();
    }

    /** Picks Illinois Terminal as the destination and plans from the current location. */
    Intent planToTerminal(NavigationActivity nav) {
        // Waiting on nav.location ensures a fix exists, so the plan can start from the current
        // location.
        waitFor(() -> nav.location);
        nav.onPickDestination(null);
        // With no favourites and an empty filter the destination picker lists nothing.
        assertEquals(List.of(), filter(nav, ""));
        pick(nav, "mtd3121");
        assertEquals("Illinois Terminal", text(nav, R.id.nav_end));
        nav.findViewById(R.id.nav_plantrip).performClick();
        return waitFor(() -> shadowOf(nav).getNextStartedActivity());
    }

    @Test
    public void plansToPickedStopAtChicagoTime() {
        checkIn();
        NavigationActivity nav = start(NavigationActivity.class, new Intent());
        // Switching to a zone far from Chicago after the screen opens checks that the picked clock
        // time is not tied to the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        nav.onEditTiming(null);
        // Spinner selection 1 and the picked date are read back in the label checked below;
        // DatePicker months start at zero, so 5 is the sixth month, shown as June.
        AlertDialog timing = (AlertDialog) nav.showingDialog;
        ((Spinner) timing.findViewById(R.id.timingSpinner)).setSelection(1);
        ((DatePicker) timing.findViewById(R.id.date_picker)).updateDate(2031, 5, 11);
        TimePicker time = timing.findViewById(R.id.time_picker);
        time.setHour(14);
        time.setMinute(30);
        timing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("depart 2:30 PM June 11", text(nav, R.id.nav_txt_timing));

        Intent results = planToTerminal(nav);
        assertEquals(NavResultsActivity.class.getName(), results.getComponent().getClassName());
        SynPlan plan = AppData.fromJson(results.getStringExtra("response"), SynTripPlanResponse.class).itineraries[0];
        String leave = plan.legs[0].getInfo().start.time;
        // ISO timestamps in one format compare correctly as strings, so this bounds the first
        // leg's start to the picked day from 00:30 onward.
        assertTrue(leave, leave.compareTo("2031-06-11T00:30") >= 0 && leave.compareTo("2031-06-12") < 0);
        assertEquals(View.GONE, nav.findViewById(R.id.nav_busyspinner).getVisibility());
    }

    @Test
    public void resultsShowLegsAndOpenTripAndMap() {
        checkIn();
        Intent results = planToTerminal(start(NavigationActivity.class, new Intent()));
        SynPlan plan = AppData.fromJson(results.getStringExtra("response"), SynTripPlanResponse.class).itineraries[0];
        NavResultsActivity res = start(NavResultsActivity.class, results);
        assertEquals("From: Current location", text(res, R.id.issueContext));
        assertEquals("To: Illinois Terminal", text(res, R.id.issueReporter));
        assertEquals("Directions computed by MTDash using real-time information.", text(res, R.id.planTeaserText));
        ListView plans = res.findViewById(R.id.navResultsList);
        View row = plans.getAdapter().getView(0, null, plans);
        // The expected duration runs from the first leg's start to the third leg's end, parsed
        // with their offsets, in whole minutes.
        long minutes = Duration.between(OffsetDateTime.parse(plan.legs[0].getInfo().start.time),
                OffsetDateTime.parse(plan.legs[2].getInfo().end.time)).toMinutes();
        assertEquals(minutes + " minutes", text(row, R.id.durationText));
        ListView legs = row.findViewById(R.id.legList);
        View walk = legs.getAdapter().getView(0, null, legs), bus = legs.getAdapter().getView(1, null, legs);
        assertTrue(text(walk, R.id.legPurposeText).matches("Walk \\(\\d+:\\d\\d [AP]M - \\d+:\\d\\d [AP]M\\)"));
        assertTrue(text(bus, R.id.legPurposeText).startsWith("5W Green ("));
        assertEquals("from Illini Union (Green St)", text(bus, R.id.legOriginText));
        assertEquals("to Illinois Terminal (Platform B)", text(bus, R.id.legDestText));

        walk.performClick();
        // Tapping a walk leg starts nothing; tapping a bus leg opens its trip with the boarding
        // stop IU:1 highlighted.
        assertNull(shadowOf(res).getNextStartedActivity());
        bus.performClick();
        Intent trip = shadowOf(res).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(plan.legs[1].service.trip.id, trip.getStringExtra("trip"));
        assertEquals("IU:1", trip.getStringExtra("highlight_stop_id"));
        bus.findViewById(R.id.legMapButton).performClick();
        Intent map = shadowOf(res).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The map button passes the whole leg as JSON, checked here through its destination stop
        // id.
        assertEquals("IT:2", AppData.fromJson(map.getStringExtra("leg"), SynPlanLeg.class).service.dest_stop_id);

        SynTripPlanResponse unreadable = AppData.fromJson(results.getStringExtra("response"), SynTripPlanResponse.class);
        // An unparsable end time on the walk leg makes its row drop the time range and report the
        // duration as unknown instead of failing.
        unreadable.itineraries[0].legs[0].getInfo().end.time = "unknown";
        res = start(NavResultsActivity.class, new Intent(results).putExtra("response", AppData.toJson(unreadable)));
        plans = res.findViewById(R.id.navResultsList);
        legs = plans.getAdapter().getView(0, null, plans).findViewById(R.id.legList);
        walk = legs.getAdapter().getView(0, null, legs);
        assertEquals("Walk", text(walk, R.id.legPurposeText));
        assertEquals("Error - duration unknown", text(walk, R.id.legOriginText));

        res = start(NavResultsActivity.class, new Intent().putExtra("response", "{\"authority\":\"mtd\",\"itineraries\":[]}"));
        assertEquals("No plans found", ShadowToast.getTextOfLatestToast());
        assertEquals("Neither MTD nor MTDash could find a plan for this trip.", text(res, R.id.planTeaserText));
    }

    @Test
    public void pickerFilterTiersAndOrder() {
        // One favourite stop and one favourite place, stored as name@lat,lon, form the picker's
        // top tier.
        prefs.edit().putString("FavoriteStops", "[\"KRANNERT\"]")
                .putString("FavoritePlaces", "[\"Illini Union@40.1092,-88.2272\"]").commit();
        checkIn();
        NavigationActivity nav = start(NavigationActivity.class, new Intent());
        nav.onPickOrigin(null);
        View keepTyping = nav.showingDialog.findViewById(R.id.nav_pick_keeptyping);
        // With an empty filter the order is current location, then favourite places, then
        // favourite stops.
        assertEquals(List.of("Current location / ", "Illini Union / 1401 W Green St, Urbana", "Krannert Center / MTD7210"), filter(nav, ""));
        // A two-letter filter matches only favourites and shows the keep-typing hint.
        assertEquals(List.of("Illini Union / 1401 W Green St, Urbana"), filter(nav, "il"));
        assertEquals(View.VISIBLE, keepTyping.getVisibility());
        // Three letters, trimmed and matched without regard to case, search all stops and places
        // and hide the hint, with favourites still first.
        assertEquals(List.of("Illini Union / 1401 W Green St, Urbana", "Illini Union / MTD6620", "Illinois Street Residence Hall / MTD3350",
                "Illinois Terminal / MTD3121", "Illinois Terminal / 45 E University Ave, Champaign"), filter(nav, " ILL "));
        assertEquals(View.GONE, keepTyping.getVisibility());

        ListView list = nav.showingDialog.findViewById(R.id.nav_pick_list);
        // Row 1 is the Illini Union stop, so its star appends IU after the existing favourite.
        list.getAdapter().getView(1, null, list).findViewById(R.id.stop_fav).performClick();
        assertEquals("[\"KRANNERT\",\"IU\"]", prefs.getString("FavoriteStops", null));
    }

    @Test
    public void planFailuresShowToast() {
        // Clearing the GPS last-known location makes planning from the current location fail at
        // once with a toast.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        checkIn();
        NavigationActivity nav = start(NavigationActivity.class, new Intent());
        nav.onPickDestination(null);
        pick(nav, "mtd3121");
        nav.findViewById(R.id.nav_plantrip).performClick();
        assertEquals("Couldn't get current location - select origin manually", ShadowToast.getTextOfLatestToast());

        nav.onPickOrigin(null);
        pick(nav, "mtd6620");
        prefs.edit().putString("SyndicateUrl", "http://127.0.0.1:1/").commit();
        nav.findViewById(R.id.nav_plantrip).performClick();
        // The spinner appears as soon as the request starts; after the failure toast it is hidden
        // and the plan button is shown again.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.nav_busyspinner).getVisibility());
        waitFor(() -> ShadowToast.showedToast("Error - couldn't contact server"));
        assertEquals(View.GONE, nav.findViewById(R.id.nav_busyspinner).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.nav_plantrip).getVisibility());
    }
}
