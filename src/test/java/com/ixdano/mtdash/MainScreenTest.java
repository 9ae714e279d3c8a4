/*
 * Drives the main screen and the screens it opens against the test server. It covers nearby
 * departures, the one-time server message, refresh on movement, menu settings and ad placement,
 * vehicle lookup, feedback and a simulated location. Network failures come from repointing the
 * SyndicateUrl preference at CLOSED mid-test, because later calls are expected to use the URL in
 * place when they are made. Static helpers also call the list logic of MainActivity and
 * StopDeparturesActivity directly with hand-built objects. These cover stop thinning, duplicate
 * removal, staleness and sorting without any UI.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainScreenTest extends AppTestBase {
    /**
     * Loopback address at port 1, used whenever a test needs the server to be unreachable.
     */
    static final String CLOSED = "http://127.0.0.1:1/";

    /**
     * Checks in, opens a fresh main screen and blocks until the data label shows the first load
     * has finished, so callers see populated views.
     */
    MainActivity openMain() {
        checkIn();
        MainActivity main = start(MainActivity.class, new Intent());
        waitFor(() -> text(main, R.id.updatedLabel).startsWith("Data provided"));
        return main;
    }

    /**
     * shown is the toast count already seen; waiting until the count exceeds it makes sure the
     * returned text belongs to a new toast, not an earlier one.
     */
    static String nextToast(int shown) {
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * getNextStartedActivity removes the Intent it returns from the shadow's queue, so consecutive
     * calls check consecutive launches in order.
     */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsNearbyDeparturesAndTheServerMessageOnce() {
        MainActivity main = openMain();
        assertTrue(text(main, R.id.updatedLabel).endsWith(". Snow emergency: buses may run up to 10 minutes late."));
        ListView list = main.findViewById(R.id.nearbyDepartures);
        // Each departure row must read as a relative time, one of the five stop names and an
        // opening parenthesis, e.g. "3 min from Illini Union (...".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = text(list.getAdapter().getView(i, null, list), R.id.busTimeBacking);
            assertTrue(row, row.matches("(past due|due|\\d+ min) from (Illini Union|Transit Plaza|Green & Wright|Krannert Center|Illinois Street Residence Hall) \\(.*"));
        }
        String message = "Winter service begins Sunday. Check your trips before you travel.";
        assertEquals(message, text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertEquals(message, prefs.getString("ServerMessage", null));
        // A second main screen must not show the message again: the shown-dialog count staying at
        // one proves the saved ServerMessage suppresses repeats.
        MainActivity again = start(MainActivity.class, new Intent());
        waitFor(() -> text(again, R.id.updatedLabel).startsWith("Data provided"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(main, "Plan");
        assertEquals(NavigationActivity.class.getName(), started(main));
        click(main, "Routes");
        assertEquals(RoutesActivity.class.getName(), started(main));
        click(main, "Stops");
        assertEquals(StopsActivity.class.getName(), started(main));
    }

    @Test
    public void movesOverFiftyMetresRefreshAndAFailedRefreshToastsAndStopsSpinner() {
        MainActivity main = openMain();
        SwipeRefreshLayout refresher = main.findViewById(R.id.nearbyRefresher);
        // From here every refresh fails, since the URL now points at the closed port.
        prefs.edit().putString("SyndicateUrl", CLOSED).commit();
        giveLocation(40.1150, -88.2410);
        assertEquals("Refresh failed (poor connection?) - pull to retry", nextToast(0));
        assertFalse(refresher.isRefreshing());
        // 0.0003 degrees of latitude is about 33 metres (0.0003 × 110574), under the fifty-metre
        // threshold, so no refresh starts and no second toast appears.
        giveLocation(40.1153, -88.2410);
        assertFalse(refresher.isRefreshing() || ShadowToast.shownToastCount() > 1);
        // This point is 0.0005 degrees, about 55 metres, from where the last refresh ran, but only
        // about 22 metres from the previous fix; a refresh is still expected, so distance is
        // measured from the last refresh point.
        giveLocation(40.1155, -88.2410);
        nextToast(1);
        assertFalse(refresher.isRefreshing());
    }

    @Test
    public void mainMenuSavesSettingsMovesTheAdAndOpensScreens() {
        MainActivity main = openMain();
        ViewGroup upper = main.findViewById(R.id.adAreaUpper), lower = main.findViewById(R.id.adAreaLower);
        assertTrue(upper.getChildAt(0) instanceof AdView && lower.getVisibility() == View.GONE);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_main_adventure).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_main_metricDistance));
        main.onOptionsItemSelected(menu.findItem(R.id.menu_main_rawTime));
        // Each of the three items toggles its preference from false to true; the lower-ad toggle
        // also moves the AdView into the lower area and hides the upper one.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_main_lowerAd));
        assertTrue(prefs.getBoolean("MetricDistance", false) && prefs.getBoolean("RawTime", false) && prefs.getBoolean("LowerAd", false));
        assertTrue(lower.getChildAt(0) instanceof AdView && upper.getVisibility() == View.GONE);

        main.onOptionsItemSelected(menu.findItem(R.id.menu_main_help));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://mtd.org/maps-and-schedules/reroutes/", help.getAction() + " " + help.getDataString());
        int[] items = {R.id.menu_main_feedback, R.id.menu_main_reroutes, R.id.menu_main_about};
        Class<?>[] screens = {FeedbackActivity.class, MapsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), started(main));
        }

        // AppData.pro is static, so it is set before the next screen is created; that screen then
        // has no ad in either area and hides the lower-ad item.
        AppData.pro = true;
        MainActivity pro = start(MainActivity.class, new Intent());
        RoboMenu proMenu = new RoboMenu(pro);
        pro.onCreateOptionsMenu(proMenu);
        assertFalse(proMenu.findItem(R.id.menu_main_lowerAd).isVisible());
        assertEquals(0, ((ViewGroup) pro.findViewById(R.id.adAreaLower)).getChildCount() + ((ViewGroup) pro.findViewById(R.id.adAreaUpper)).getChildCount());
        pro.onOptionsItemSelected(proMenu.findItem(R.id.menu_main_adventure));
        assertEquals(AdventureActivity.class.getName(), started(pro));
    }

    /**
     * Opens the lookup dialog from the menu, submits the number and idles the main looper so the
     * click's work runs. The latest dialog is returned: the results dialog on success, or one that
     * is no longer showing on failure.
     */
    AlertDialog lookUp(MainActivity main, String vehicle) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_vehicleLookup));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editTextVehicle)).setText(vehicle);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void vehicleLookupShowsTheBusAndOpensItsTripOrSaysOffline() {
        MainActivity main = openMain();
        AlertDialog found = lookUp(main, "1101");
        waitFor(() -> found.findViewById(R.id.layoutLookupResults).getVisibility() == View.VISIBLE);
        String said = text(found, R.id.textLookup);
        // Either the bus is on a 5E or 5W Green trip, near or waiting at a stop, or it will depart
        // later at a clock time as such a trip; both wordings end with a full stop.
        assertTrue(said, said.matches("Vehicle 1101 (is currently a .*5[EW].Green.* (near|waiting at) .*|will depart .* at \\d+:\\d\\d [AP]M \\(.*\\) as a .*5[EW].Green.*)\\."));
        found.findViewById(R.id.buttonShowTrip).performClick();
        Intent trip = shadowOf(main).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), trip.getComponent().getClassName());
        // Trip and shape ids both start with GREEN_, and the highlighted stop id contains a colon,
        // in the same form as IU:1 in the trip-planning tests.
        assertTrue(trip.getStringExtra("trip").startsWith("GREEN_") && trip.getStringExtra("highlight_stop_id").contains(":"));
        found.findViewById(R.id.buttonShowRoad).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("shape").startsWith("GREEN_"));

        AlertDialog offline = lookUp(main, "1104");
        waitFor(() -> offline.findViewById(R.id.layoutLookupResults).getVisibility() == View.VISIBLE);
        assertEquals("Vehicle 1104 is not currently online.", text(offline, R.id.textLookup));
        assertEquals(View.GONE, offline.findViewById(R.id.buttonShowTrip).getVisibility());

        prefs.edit().putString("SyndicateUrl", CLOSED).commit();
        // With the server closed the lookup yields a toast, and the dialog lookUp returns is no
        // longer showing.
        AlertDialog failed = lookUp(main, "1101");
        assertEquals("Lookup request failed", nextToast(0));
        assertFalse(failed.isShowing());
    }

    @Test
    public void feedbackIsReceivedOrReportedNotSent() {
        checkIn();
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
        // Sending an empty box fails with the same toast as a network error, even while the server
        // is reachable.
        click(feedback, "Send");
        assertEquals("Feedback couldn't be sent - please try again", nextToast(0));
        EditText box = feedback.findViewById(R.id.feedbackText);
        box.setText("Great app");
        prefs.edit().putString("SyndicateUrl", CLOSED).commit();
        click(feedback, "Send");
        assertEquals("Feedback couldn't be sent - please try again", nextToast(1));
        // A failed send keeps the screen open so the typed text can be sent again; only a
        // successful send finishes it.
        assertFalse(feedback.isFinishing());
        prefs.edit().putString("SyndicateUrl", server.url()).commit();
        click(feedback, "Send");
        assertEquals("Feedback received - thanks!", nextToast(2));
        assertTrue(feedback.isFinishing());
    }

    /**
     * Returns the name on the first row of the stops list, which these tests treat as the stop
     * nearest the location in use.
     */
    String nearestStopShown() {
        StopsActivity stops = start(StopsActivity.class, new Intent());
        ListView list = stops.findViewById(R.id.stops_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return text(list.getAdapter().getView(0, null, list), R.id.stop_name);
    }

    @Test
    public void advancedScreenSetsASimulatedLocationThatStopsUse() {
        checkIn();
        TestingActivity testing = start(TestingActivity.class, new Intent());
        EditText box = testing.findViewById(R.id.coordinatesBox);
        // Rejected entries: three values instead of two, a latitude the screen refuses, and
        // non-numeric text; none may store the preference or show a toast.
        for (String rejected : new String[]{"40.1,-88.2,1", "41.5,-88.2", "abc,def"}) {
            box.setText(rejected);
            click(testing, "Set");
        }
        assertFalse(prefs.contains("SimulatedLocation"));
        assertNull(ShadowToast.getLatestToast());
        box.setText("40.0843,-88.19");
        click(testing, "Set");
        assertEquals("Simulated location set", ShadowToast.getTextOfLatestToast());
        // With the simulated point set, the nearest stop changes from Illini Union to Philo &
        // Windsor, and a reopened screen shows the saved value again.
        assertEquals("Philo & Windsor", nearestStopShown());
        assertEquals("40.0843,-88.19", text(start(TestingActivity.class, new Intent()), R.id.coordinatesBox));
        click(testing, "Clear");
        assertEquals("Illini Union", nearestStopShown());
    }

    /**
     * Places one stop group per distance due north of 40,-88.2. Dividing metres by 110574, roughly
     * metres per degree of latitude, gives the offset, so 100 becomes about 0.0009 degrees. The id
     * records the distance, e.g. G250, so the returned order reads directly.
     */
    static String nearby(double... metres) {
        SynCacheStopGroup[] cache = new SynCacheStopGroup[metres.length];
        for (int i = 0; i < metres.length; i++) {
            cache[i] = new SynCacheStopGroup();
            cache[i].group = new SynStopGroup();
            cache[i].group.stop_id = "G" + (int) metres[i];
            cache[i].group.stop_lat = 40 + metres[i] / 110574;
            cache[i].group.stop_lon = -88.2;
        }
        StringBuilder kept = new StringBuilder();
        for (SynStop group : MainActivity.getNearbyStops(new LatLng(40, -88.2), cache))
            kept.append(group.stop_id).append(' ');
        return kept.toString().trim();
    }

    @Test
    public void nearbyStopGroupsThinOutWithDistance() {
        // These cases pin down getNearbyStops. Groups come back nearest first. 900 metres is
        // dropped beside nearer groups, but a lone group at 1200 metres is kept. 1600 metres is
        // dropped even alone. 600 survives with three nearer groups but not with five. Thirteen
        // groups within 400 metres yield twelve.
        assertEquals("G100 G250 G400 G600", nearby(900, 400, 100, 600, 250));
        assertEquals("G1200", nearby(1200));
        assertEquals("", nearby(1600));
        assertEquals("G100 G150 G200 G350 G450", nearby(100, 150, 200, 350, 450, 600));
        assertEquals(12, nearby(100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 400).split(" ").length);
    }

    static SynDeparture departure(String vehicle, String trip, double lat, String expected, int mins) {
        SynDeparture d = new SynDeparture();
        d.route = new SynRoute();
        d.route.id = "GREEN";
        d.vehicle = vehicle;
        d.trip = trip;
        d.stop = new SynStop();
        d.stop.stop_lat = lat;
        d.stop.stop_lon = -88.2272;
        d.expected = expected;
        d.expected_mins = mins;
        return d;
    }

    /**
     * Formats Chicago wall-clock time mins minutes from now, so -15 gives fifteen minutes ago, and
     * appends a fixed -06:00 offset; 60000L keeps the product in long arithmetic.
     */
    static String minutesFromNow(int mins) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        return format.format(new Date(System.currentTimeMillis() + mins * 60000L)) + "-06:00";
    }

    @Test
    public void duplicateAndLongGoneDeparturesAreDropped() {
        // near is 0.0001 degrees (about 11 metres) from the query point and far about 0.0108
        // degrees (about 1.2 km); both are bus 1101 on trip T1, so only one may survive.
        SynDeparture far = departure("1101", "T1", 40.12, null, 0), near = departure("1101", "T1", 40.1093, null, 0);
        SynDeparture otherBus = departure("1102", "T1", 40.11, null, 0), otherTrip = departure("1101", "T2", 40.11, null, 0);
        // The nearer duplicate takes the first slot, where far stood; a different bus or a
        // different trip does not count as a duplicate.
        assertArrayEquals(new SynDeparture[]{near, otherBus, otherTrip},
                StopDeparturesActivity.getUniqueDepartures(new SynDeparture[]{far, otherBus, near, otherTrip}, new LatLng(40.1092, -88.2272)));
        // Without a location the first of two duplicates is kept.
        assertArrayEquals(new SynDeparture[]{far}, StopDeparturesActivity.getUniqueDepartures(new SynDeparture[]{far, near}, null));

        SynDeparture gone = departure(null, "A", 0, minutesFromNow(-15), 0), recent = departure(null, "B", 0, minutesFromNow(-14), 0);
        SynDeparture soon = departure(null, "C", 0, minutesFromNow(5), 5);
        // The cut-off lies between 14 and 15 minutes in the past: the departure 15 minutes gone is
        // removed and the one 14 minutes gone is kept.
        assertArrayEquals(new SynDeparture[]{recent, soon}, StopDeparturesActivity.removeLongGoneDepartures(new SynDeparture[]{gone, recent, soon}));
    }

    @Test
    public void departuresSortByExpectedTimeElseMinutesAndReadRelatively() throws Exception {
        SynDeparture later = departure(null, null, 0, "2026-12-17T08:10:00-06:00", 0), sooner = departure(null, null, 0, "2026-12-17T08:05:00-06:00", 9);
        // sooner has the larger expected_mins (9 against 0) yet sorts first, so an expected
        // timestamp outranks the minute count when present; without timestamps the counts decide,
        // 3 before 7.
        assertArrayEquals(new SynDeparture[]{sooner, later}, StopDeparturesActivity.sortDepartures(new SynDeparture[]{later, sooner}));
        SynDeparture seven = departure(null, null, 0, null, 7), three = departure(null, null, 0, null, 3);
        assertArrayEquals(new SynDeparture[]{three, seven}, StopDeparturesActivity.sortDepartures(new SynDeparture[]{seven, three}));

        long at = SynDeparture.parseMtdTime(sooner.expected).getTime();
        // 120000 ms is two minutes after departure, 20000 ms is twenty seconds before and 300000
        // ms is five minutes before, giving past due, due and 5 min.
        assertEquals("past due", sooner.describeRelativeDepartureTime(new Date(at + 120000)));
        assertEquals("due", sooner.describeRelativeDepartureTime(new Date(at - 20000)));
        assertEquals("5 min", sooner.describeRelativeDepartureTime(new Date(at - 300000)));
    }
}
