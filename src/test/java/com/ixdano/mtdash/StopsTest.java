/*
 * Robolectric tests of the stop list: favourites ordering, at-a-glance and service rows, starring
 * and tapping, search matching and sort, route chips, and failure toasts on three stop screens.
 * The static helpers at the top are shared with RoutesTest. pick selects an options-menu item, row
 * builds a list row, next takes the Activity that was started, and stopId reads the stop out of an
 * Intent. search clears the list's adapter, types into the search box and waits for the adapter
 * the new text produces, then reads stop ids from the row tags.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopsTest extends AppTestBase {
    /**
     * The PopupMenu serves only to supply a Menu, which the activity fills in onCreateOptionsMenu
     * before handling the item as if tapped. An id the activity doesn't add gives a null item.
     */
    static void pick(Activity a, int id) {
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
    }

    /**
     * Passing null as the recycled view builds a new row each time, so the row reflects the
     * adapter's current state and settings.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static Intent next(Activity a, Class<?> cls) {
        // Takes the Intent off the shadow's queue, so each started activity is returned once. If
        // none was started, the Intent is null and getComponent throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String stopId(Intent intent) {
        // The "stop" extra holds a SynStopGroup as JSON.
        return AppData.fromJson(intent.getStringExtra("stop"), SynStopGroup.class).stop_id;
    }

    List<String> search(StopsActivity stops, String text) {
        ListView list = stops.findViewById(R.id.stops_list);
        // Clearing the adapter first makes waitFor wait for the adapter set for this text rather
        // than return on the old one.
        list.setAdapter(null);
        ((EditText) stops.findViewById(R.id.stops_search_textbox)).setText(text);
        waitFor(() -> list.getAdapter());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            ids.add(((SynStopGroup) row(list, i).getTag()).stop_id);
        return ids;
    }

    @Test
    public void stopsListFavouritesFirstWithGlanceServicesStarAndTap() {
        checkIn();
        List<String> favs = Arrays.asList("IT", "GRNWRT", "PLAZA", "KRANNERT", "CARLE", "LSQ", "ISR", "PAR", "PHILO");
        prefs.edit().putString("FavoriteStops", AppData.toJson(favs)).commit();
        StopsActivity stops = start(StopsActivity.class, new Intent());
        ListView list = stops.findViewById(R.id.stops_list);
        // Waits until current services and IT's departures have loaded, so the rows built below
        // show them rather than loading text.
        waitFor(() -> stops.currentService != null && stops.favStopsDepartures.containsKey("IT"));
        List<String> ids = search(stops, "");
        assertEquals(13, ids.size());
        // The nine favourites come first, in any order, followed by IU.
        assertTrue(favs.containsAll(ids.subList(0, 9)));
        assertEquals("IU", ids.get(9));
        View iu = row(list, 9);
        assertTrue(text(iu, R.id.stop_distance).endsWith(" away"));
        assertNotEquals("Loading current service...", text(iu, R.id.served_by));
        // PHILO shows this message in place of departures.
        assertEquals("Too many favorited stops to load departures", text(row(list, ids.indexOf("PHILO")), R.id.stop_at_a_glance));

        iu.findViewById(R.id.stop_star_button).performClick();
        // Starring IU appends it after PHILO, the last favourite.
        assertTrue(prefs.getString("FavoriteStops", "").endsWith(",\"PHILO\",\"IU\"]"));
        iu.performClick();
        assertEquals("IU", stopId(next(stops, StopDeparturesActivity.class)));

        pick(stops, R.id.action_show_glance);
        pick(stops, R.id.action_show_services);
        // Both preferences default to true here, so false proves that each pick wrote its value.
        assertEquals(false, prefs.getBoolean("GlanceDepartures", true));
        assertEquals(false, prefs.getBoolean("StopServices", true));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.stop_at_a_glance).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.served_by).getVisibility());
    }

    @Test
    public void searchMatchesNameCodeAndPointNameSortsByNameWithoutFixAndChipsOrderAbbreviations() {
        checkIn();
        SynStop lot = new SynStop();
        lot.stop_name = "Stadium Lot (far end)";
        // Adds a point named "Stadium Lot (far end)" to stop group 11. A search for "stadium" then
        // finds PKLD through it, while "far end" finds nothing.
        AppData.cachedStops[11].points.add(lot);
        // With no last fix, stops sort by name (CARLE first) and the distance is hidden.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        StopsActivity stops = start(StopsActivity.class, new Intent());
        assertEquals("CARLE", search(stops, "").get(0));
        assertEquals(View.GONE, row(stops.findViewById(R.id.stops_list), 0).findViewById(R.id.stop_distance).getVisibility());
        // Surrounding spaces and letter case are ignored.
        assertEquals(Arrays.asList("IU"), search(stops, " UNION "));
        // The "MTD3" code matches three stops, listed by name.
        assertEquals(Arrays.asList("ISR", "IT", "PAR"), search(stops, "MTD3"));
        assertEquals(Arrays.asList("IU"), search(stops, "6620"));
        assertEquals(Arrays.asList("PKLD"), search(stops, "stadium"));
        assertEquals(Arrays.asList(), search(stops, "far end"));

        // Waits for the loaded services before replacing them with a map holding only IU.
        waitFor(() -> stops.currentService);
        SynStopService iu = new SynStopService();
        String[] routes = {"ILLINI ALT:22", "GREENHOPPER:5", "TEN:10", "2EXPRESS:2", "GREEN:5", "SILVER LIMITED:13"};
        iu.routes = new SynRoute[routes.length];
        for (int i = 0; i < routes.length; i++) {
            String[] r = routes[i].split(":");
            iu.routes[i] = AppData.fromJson("{id:'" + r[0] + "',number:" + r[1] + ",color:'008000',text_color:'ffffff'}", SynRoute.class);
        }
        stops.currentService = new HashMap<>();
        stops.currentService.put("IU", iu);
        search(stops, "union");
        String chips = text(row(stops.findViewById(R.id.stops_list), 0), R.id.served_by).replace('\u00A0', '_');
        // Chips sort by route number, each padded with no-break spaces (shown as _): 2EXPRESS
        // gives "2X alt", GREEN gives "5" ahead of GREENHOPPER's "5hop", then TEN gives 10, SILVER
        // LIMITED "13 ltd" and ILLINI ALT "22 alt".
        assertEquals("served by _2X_alt_ _5_ _5hop_ _10_ _13_ltd_ _22_alt_", chips);
    }

    @Test
    public void failedCallsToastOnStopsDeparturesAndSchedule() {
        checkIn();
        // Calls to port 1 on this machine fail, as the toasts below require.
        prefs.edit().putString("SyndicateUrl", "http://127.0.0.1:1/").commit();
        start(StopsActivity.class, new Intent());
        waitFor(() -> ShadowToast.showedToast("Couldn't load at-a-glance departures") && ShadowToast.showedToast("Couldn't load current services"));

        StopDeparturesActivity deps = start(StopDeparturesActivity.class, new Intent().putExtra("stop", AppData.toJson(AppData.cachedStops[0].group)));
        waitFor(() -> ShadowToast.showedToast("Failed to refresh departures list"));
        // The refresh spinner must be stopped after the failure.
        assertEquals(false, ((SwipeRefreshLayout) deps.findViewById(R.id.stop_departures_refresher)).isRefreshing());

        StopScheduleActivity schedule = start(StopScheduleActivity.class, new Intent().putExtra("stop", "IT").putExtra("date", "20260105"));
        waitFor(() -> ShadowToast.showedToast("Failed to load schedule"));
        assertEquals(View.GONE, schedule.findViewById(R.id.stop_schedule_progress).getVisibility());
    }
}
