/*
 * Robolectric tests that drive three screens: the route list, the trips on one route and a trip's
 * details. Each test opens a screen, waits for its list adapter, then checks rows, tab counts,
 * menu toggles and the Intent that a tap starts. open attaches the GREEN route to every Intent and
 * pauses so that an answer requested in onCreate can arrive before the first layout. For custom
 * trips, serve runs a local HttpServer on a free port and points the SyndicateUrl preference at
 * it, and stopFixture shuts it after each test. Row building, menu picks and started-Intent checks
 * reuse the static helpers of StopsTest.
 */
package com.ixdano.mtdash;

import static com.ixdano.mtdash.StopsTest.next;
import static com.ixdano.mtdash.StopsTest.pick;
import static com.ixdano.mtdash.StopsTest.row;
import static com.ixdano.mtdash.StopsTest.stopId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RoutesTest extends AppTestBase {
    /**
     * JSON of a route that carries only its id. open puts it in every Intent as the "route" extra,
     * and two tests check that the same string is passed on to the next screen.
     */
    static final String GREEN = "{\"id\":\"GREEN\"}";
    /**
     * Null unless serve ran in this test, which is why stopFixture checks it.
     */
    HttpServer fixture;

    /** Answers every call with body, for trips the stand-in's timetable doesn't hold. */
    void serve(String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building the URL below.
        // Backlog 0 means the system default.
        fixture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixture.createContext("/", ex -> {
            // A length of 0 tells HttpServer the body length is unknown, so the body is sent
            // chunked. Closing the exchange ends the body.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        fixture.start();
        // commit writes synchronously, so the URL is stored before the screen under test reads it.
        prefs.edit().putString("SyndicateUrl", "http://127.0.0.1:" + fixture.getAddress().getPort() + "/").commit();
    }

    @After
    public void stopFixture() {
        // Stops at once, without waiting for open exchanges.
        if (fixture != null) fixture.stop(0);
    }

    /** Starts the screen as start does, but lets an answer asked for in onCreate come back before the first layout. */
    <A extends Activity> A open(Class<A> cls, Intent intent) {
        // Only onCreate runs here. The Intent always gets route=GREEN, replacing any route the
        // caller set, and its component is set to cls.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent.putExtra("route", GREEN).setClass(app, cls)).create();
        started.add(controller);
        // Half a second of wall time, polled through waitFor, gives the request started in
        // onCreate time to answer before the view is laid out.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        // The rest of the lifecycle runs in Android's order, and get returns the activity once it
        // is visible.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * The tab's view must already exist, or getView is null. The method returns only once the list
     * has an adapter.
     */
    static ListView list(Fragment tab, int id) {
        ListView list = tab.getView().findViewById(id);
        waitFor(() -> list.getAdapter());
        return list;
    }

    /**
     * No-break spaces become underscores so assertions can tell them from plain spaces; for
     * example, "6 stops in 25 min" joined by no-break spaces reads "6_stops_in_25_min".
     */
    static String stopsLine(ListView list, int i) {
        return text(row(list, i), R.id.trip_stops_duration).replace('\u00A0', '_');
    }

    /**
     * Tab 1 lists all four routes and tab 0 only those with vehicles above zero. Tapping the first
     * row, GREEN, must start RouteTripsActivity with that route as JSON.
     */
    @Test
    public void routesTabsListActiveAndAllRoutesAndTapOpensTrips() {
        checkIn();
        RoutesActivity routes = open(RoutesActivity.class, new Intent());
        assertEquals("Explore Routes", ((Toolbar) routes.findViewById(R.id.toolbar)).getTitle().toString());
        ListView all = list(routes.routeListFragments[1], R.id.routesList);
        assertEquals(4, all.getCount());
        // Counts the routes with vehicles in the full list; the first tab must hold exactly that
        // many.
        int running = 0;
        for (int i = 0; i < 4; i++)
            running += ((SynRoute) all.getItemAtPosition(i)).vehicles > 0 ? 1 : 0;
        assertEquals(running, list(routes.routeListFragments[0], R.id.routesList).getCount());
        TextView green = (TextView) row(all, 0);
        assertEquals("GREEN", green.getText().toString());
        green.performClick();
        assertEquals("GREEN", AppData.fromJson(next(routes, RouteTripsActivity.class).getStringExtra("route"), SynRoute.class).id);
    }

    /**
     * On GREEN, tab 1 holds all 106 trips and tab 0 the active ones. Tab 0 is selected when any
     * trip is active, otherwise tab 1.
     */
    @Test
    public void routeTripsTabsTogglesAndTapOpensTrip() {
        checkIn();
        RouteTripsActivity trips = open(RouteTripsActivity.class, new Intent());
        assertEquals("Trips on GREEN", ((Toolbar) trips.findViewById(R.id.toolbar)).getTitle().toString());
        ListView all = list(trips.tripListFragments[1], R.id.tripsList);
        assertEquals(106, all.getCount());
        int running = 0;
        for (int i = 0; i < all.getCount(); i++)
            running += ((SynRouteTrip) all.getItemAtPosition(i)).active;
        assertEquals(running, list(trips.tripListFragments[0], R.id.tripsList).getCount());
        assertEquals(running > 0 ? 0 : 1, ((TabLayout) trips.findViewById(R.id.tabs)).getSelectedTabPosition());
        View first = row(all, 0);
        assertEquals("East: Lincoln Square", text(first, R.id.trip_headsign));
        assertEquals("departs Country Fair (Springfield Ave) at 6:10 AM", text(first, R.id.trip_start));
        assertEquals("service ID: G1 DAILY", text(first, R.id.trip_serviceID));
        String landmarks = "Country Fair \u3009Illinois Terminal \u3009Green & Wright \u3009Illini Union \u3009Carle Hospital \u3009Lincoln Square";
        // By default the line shows landmarks followed by stop count and duration. Each stopsLine
        // call builds a fresh row, so it shows the current menu settings.
        assertEquals(landmarks + " (6_stops_in_25_min)", stopsLine(all, 0));
        // Turning length off leaves only the landmarks.
        pick(trips, R.id.enhancement_length);
        assertEquals(landmarks, stopsLine(all, 0));
        // With landmarks also turned off, nothing is left to show, so the line is hidden.
        pick(trips, R.id.enhancement_landmarks);
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.trip_stops_duration).getVisibility());
        // Length back on without landmarks gives the "serves ... over ..." form.
        pick(trips, R.id.enhancement_length);
        assertEquals("serves 6 stops over 25_min", stopsLine(all, 0));

        // first was built before the toggles, and its click still opens trip GREEN_E_0610.
        first.performClick();
        Intent trip = next(trips, TripDetailsActivity.class);
        assertEquals("GREEN_E_0610", trip.getStringExtra("trip"));
        assertEquals(GREEN, trip.getStringExtra("route"));
    }

    @Test
    public void tripsWithStopsComeFirstByOriginThenServiceAndTheRestByHeadsign() throws IOException {
        checkIn();
        String body = "";
        // Each entry is id, headsign, service, stops, active and origin time, split on spaces into
        // a JSON object with single-quoted strings. All trips share the terminus time 11:10:00 and
        // the same three landmarks.
        for (String t : new String[] {"n2 B S 0 0 08:00:00", "n1 A S 0 0 08:00:00", "a H S 3 1 10:00:00", "b H S 2 0 09:59:59",
                "c H S 3 0 09:58:59", "d H B 3 0 09:59:58", "e H A 3 0 09:59:58"})
            body += String.format(",{id:'%s',headsign:'%s',service:'%s',stops:%s,active:%s,direction:'N/A',landmarks:'Main\\\\N,Main\\\\S,Park',"
                    + "origin:{stop_name:'O',time:'%s'},terminus:{stop_name:'T',time:'11:10:00'}}", (Object[]) t.split(" "));
        // substring(1) drops the leading comma of the first entry.
        serve("{trips:[" + body.substring(1) + "]}");
        RouteTripsActivity trips = open(RouteTripsActivity.class, new Intent());
        ListView all = list(trips.tripListFragments[1], R.id.tripsList);
        String order = "";
        for (int i = 0; i < all.getCount(); i++)
            order += ((SynRouteTrip) all.getItemAtPosition(i)).id;
        // Trips with stops come first, by origin time: c at 09:58:59, then e and d tied at
        // 09:59:58 and ordered by service A before B, then b at 09:59:59 and a at 10:00:00. The
        // zero-stop trips follow by headsign, n1 (A) before n2 (B).
        assertEquals("cedban1n2", order);
        // Only trip a is active.
        assertEquals(1, list(trips.tripListFragments[0], R.id.tripsList).getCount());
        // Row 4 is trip a: 3 stops from 10:00:00 to 11:10:00 give 1 hr 10 min, and the two Main
        // landmarks show once.
        assertEquals("Main \u3009Park (3_stops_in_1_hr_10_min)", stopsLine(all, 4));
        // Row 3 is trip b: 09:59:59 to 11:10:00 is 70 min 1 s, shown as 1 hr 11 min, so a leftover
        // second adds a minute.
        assertEquals("serves 2 stops over 1_hr_11_min", stopsLine(all, 3));
        // Row 5 is n1, a trip with 0 stops, which shows this text in place of a departure.
        assertEquals("details not yet ready", text(row(all, 5), R.id.trip_start));
    }

    /**
     * With IU as a favourite and IU:1 highlighted, the fourth row (IU) is bold with its image
     * shown, while the origin row is plain without one.
     */
    @Test
    public void tripDetailsHighlightMarkFavouritesAndOpenStopAndMap() {
        checkIn();
        prefs.edit().putString("FavoriteStops", "[\"IU\"]").commit();
        // This uses start, not open, so the route extra is set here by hand.
        TripDetailsActivity details = start(TripDetailsActivity.class,
                new Intent().putExtra("trip", "GREEN_E_0610").putExtra("route", GREEN).putExtra("highlight_stop_id", "IU:1"));
        ListView list = details.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter());
        assertEquals("Lincoln Square", text(details, R.id.detailsHeadsign));
        assertEquals(6, list.getCount());
        View origin = row(list, 0), iu = row(list, 3);
        assertEquals("departs at 6:26 AM", text(iu, R.id.cardDirection));
        assertEquals(Typeface.BOLD, ((TextView) iu.findViewById(R.id.cardHeadline)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) origin.findViewById(R.id.cardHeadline)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, iu.findViewById(R.id.cardImage).getVisibility());
        assertEquals(View.GONE, origin.findViewById(R.id.cardImage).getVisibility());

        iu.performClick();
        assertEquals("IU", stopId(next(details, StopDeparturesActivity.class)));
        details.findViewById(R.id.showMapButton).performClick();
        Intent map = next(details, MapsActivity.class);
        assertEquals("GREEN_E", map.getStringExtra("shape"));
        assertEquals(GREEN, map.getStringExtra("route"));
    }

    /**
     * Every download fails. Each screen shows its own toast and hides its spinners, and trip
     * details falls back to the headsign "unknown" with the map button disabled.
     */
    @Test
    public void failedCallsToastAndHideSpinners() {
        checkIn();
        prefs.edit().putString("SyndicateUrl", MainScreenTest.CLOSED).commit();
        RoutesActivity routes = open(RoutesActivity.class, new Intent());
        waitFor(() -> ShadowToast.showedToast("Couldn't download routes - please go back and try again"));
        for (Fragment tab : routes.routeListFragments)
            assertEquals(View.GONE, tab.getView().findViewById(R.id.routesLoading).getVisibility());
        RouteTripsActivity trips = open(RouteTripsActivity.class, new Intent());
        waitFor(() -> ShadowToast.showedToast("Couldn't download trips - please go back and try again"));
        for (Fragment tab : trips.tripListFragments)
            assertEquals(View.GONE, tab.getView().findViewById(R.id.tripsLoading).getVisibility());
        TripDetailsActivity details = open(TripDetailsActivity.class, new Intent().putExtra("trip", "GREEN_E_0610"));
        waitFor(() -> ShadowToast.showedToast("Couldn't download trip details - please go back and try again"));
        assertEquals(View.GONE, details.findViewById(R.id.progressBar).getVisibility());
        assertEquals("unknown", text(details, R.id.detailsHeadsign));
        assertFalse(details.findViewById(R.id.showMapButton).isEnabled());
    }
}
