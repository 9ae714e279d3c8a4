/*
 * Checks the map modes MapsActivity picks from Intent extras: a route shape with its trip stops,
 * live vehicles, a stop or inline point, a trip leg, and the adventure map. It also checks the
 * toasts shown when its server calls fail and AdventureActivity's score screen. Each test opens
 * the screen through open, which returns the GoogleMap, then waits on polylines, circles and
 * markers as loads arrive. Adventure progress lives in the Adventure preference as a JSON array of
 * stop ids, which later tests read and seed directly.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MapsTest extends AppTestBase {
    /**
     * Route JSON sent as the route extra; its color field is the hex value the shape polyline is
     * expected to be drawn in.
     */
    static final String GREEN = "{\"id\":\"GREEN\",\"name\":\"Green\",\"number\":5,\"color\":\"008000\",\"text_color\":\"ffffff\"}";
    MapsActivity maps;

    /**
     * Idling the main looper lets the map fragment attach. The one-element array receives the map
     * from the getMapAsync callback, which must have run before open returns. maps is reassigned
     * each time so snackbar reads the newest screen.
     */
    GoogleMap open(Intent intent) {
        maps = start(MapsActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a click's pending snackbar appear before its text is read from the
        // material snackbar view.
        return ((TextView) maps.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    @Test
    public void shapeModeDrawsShapeAndTripStops() {
        checkIn();
        GoogleMap map = open(new Intent().putExtra("shape", "GREEN_E").putExtra("route", GREEN).putExtra("trip", "GREEN_E_0810"));
        waitFor(() -> map.getPolylines().size() == 2 && map.getCircles().size() == 6);
        // The first polyline is the 14-point shape in the route's colour from GREEN; the second is
        // drawn in white.
        assertEquals(14, map.getPolylines().get(0).getPoints().size());
        assertEquals(Color.parseColor("#008000"), map.getPolylines().get(0).getColor());
        assertEquals(Color.WHITE, map.getPolylines().get(1).getColor());
        // Circles index from zero while the snackbar numbers stops from one, so circle 1 reports
        // Stop #2.
        map.clickCircle(map.getCircles().get(1));
        assertEquals("Stop #2: Illinois Terminal (Platform A), departs at 8:18 AM", snackbar());
    }

    @Test
    public void vehicleModeDrawsBuses() {
        checkIn();
        SynMapResponse[] live = new SynMapResponse[1];
        // The same map call is made directly first so the test knows how many vehicles the server
        // reports.
        AppData.doSyndicateCall("map", SynMapResponse.class, r -> live[0] = r, e -> { });
        waitFor(() -> live[0]);
        GoogleMap map = open(new Intent());
        waitFor(() -> maps.vehicleCircles);
        assertEquals(live[0].vehicles.length == 0, map.getCircles().isEmpty());
        // Every vehicle circle has one fixed radius, (40.152766 - 40.048065) × 440, about 46.07.
        for (Circle c : map.getCircles()) assertEquals((40.152766 - 40.048065) * 440, c.getRadius(), 1e-6);
        if (!map.getCircles().isEmpty()) {
            // Each circle carries its SynVehicle as the tag, which supplies the fields the
            // snackbar text is checked against.
            SynVehicle bus = (SynVehicle) map.getCircles().get(0).getTag();
            map.clickCircle(map.getCircles().get(0));
            String shown = snackbar();
            assertTrue(shown, shown.startsWith("Vehicle #" + bus.vehicle + ": " + bus.route.number) && shown.endsWith(" to " + bus.headsign));
        }
    }

    @Test
    public void stopModesMarkTheStop() {
        checkIn();
        GoogleMap map = open(new Intent().putExtra("stop", "IU"));
        assertEquals(List.of("Illini Union (Green St)", "Illini Union (Wright St)"), titles(map));
        var view = map.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(40.10955, (view.southwest.latitude + view.northeast.latitude) / 2, 1e-9);

        map = open(new Intent().putExtra("stop_point", "{\"stop_name\":\"Parkland College\",\"stop_lat\":40.1222,\"stop_lon\":-88.2934}"));
        assertEquals(List.of("Parkland College"), titles(map));
    }

    @Test
    public void legModeCropsShapeBetweenStops() {
        checkIn();
        String bus = "{\"bus\":true,\"service\":{\"route\":" + GREEN + ",\"trip\":{\"shape\":\"GREEN_W\"},"
                + "\"origin_stop_id\":\"IU:1\",\"origin_stop_name\":\"Illini Union\",\"dest_stop_id\":\"IT:2\",\"dest_stop_name\":\"Illinois Terminal\","
                + "\"start\":{\"lat\":40.1101,\"lon\":-88.227},\"end\":{\"lat\":40.1154,\"lon\":-88.2408}}}";
        GoogleMap map = open(new Intent().putExtra("leg", bus));
        waitFor(() -> map.getPolylines().size() == 2);
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // The shape is cut to 5 points, starting at the leg's start latitude and ending at its end
        // longitude.
        assertEquals(5, points.size());
        assertEquals(40.1101, points.get(0).latitude, 0);
        assertEquals(-88.2408, points.get(4).longitude, 0);
        assertEquals(List.of("Start: Illini Union", "End: Illinois Terminal"), titles(map));

        // With LSQ:2 as the destination id, the line keeps 14 points instead of being cut to 5.
        GoogleMap loop = open(new Intent().putExtra("leg", bus.replace("IT:2", "LSQ:2")));
        waitFor(() -> loop.getPolylines().size() == 2);
        assertEquals(14, loop.getPolylines().get(0).getPoints().size());

        GoogleMap walk = open(new Intent().putExtra("leg", "{\"bus\":false,\"walk\":{\"start\":{\"lat\":40.11,\"lon\":-88.2},\"end\":{\"lat\":40.1,\"lon\":-88.21}}}"));
        assertEquals(List.of("Start", "End"), titles(walk));
        // A walk leg draws no shape; the bounds reach down to 40.1, the lower of its two endpoint
        // latitudes.
        assertEquals(40.1, walk.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, 0);
        assertTrue(walk.getPolylines().isEmpty());
    }

    @Test
    public void callFailuresShowToasts() {
        checkIn();
        // NONE as both shape and trip makes both loads fail, each with its own toast.
        open(new Intent().putExtra("shape", "NONE").putExtra("route", GREEN).putExtra("trip", "NONE"));
        waitFor(() -> ShadowToast.showedToast("Couldn't load route map - please go back and try again")
                && ShadowToast.showedToast("Couldn't load trip stops - try again later"));
        prefs.edit().putString("SyndicateUrl", "http://127.0.0.1:1/").commit();
        open(new Intent());
        waitFor(() -> ShadowToast.showedToast("Couldn't load vehicles - please go back and try again"));
    }

    @Test
    public void adventureShowsScoreAndNearestStop() {
        checkIn();
        AdventureActivity adv = start(AdventureActivity.class, new Intent());
        assertEquals("0", text(adv, R.id.TextAdventureScore));
        assertEquals("0/13 (0%)", text(adv, R.id.TextAdventureFraction));
        waitFor(() -> adv.findViewById(R.id.TextAdventureNearestStop).getVisibility() == View.VISIBLE);
        assertEquals("to Illini Union", text(adv, R.id.TextAdventureNearestStop));
        assertEquals("245 ft", text(adv, R.id.TextAdventureNearestDist));
        // With nothing visited, tapping the score leaves the visited list hidden.
        adv.findViewById(R.id.TextAdventureScore).performClick();
        assertEquals(View.GONE, adv.findViewById(R.id.ListAdventureVisited).getVisibility());

        adv.onButtonGo(null);
        Intent go = shadowOf(adv).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), go.getComponent().getClassName());
        assertTrue(go.getBooleanExtra("adventure", false));
        assertEquals(40.1092, go.getDoubleExtra("lat", 0), 0);
    }

    @Test
    public void adventureMapMarksStopsVisited() {
        checkIn();
        GoogleMap map = open(new Intent().putExtra("adventure", true));
        // The map shows only unvisited stops, so each recorded visit removes one marker: 13, then
        // 12, then 11.
        assertTrue(ShadowToast.showedToast("Only unvisited stops are shown"));
        assertEquals(13, map.getMarkers().size());

        giveLocation(40.10795, -88.2226);
        waitFor(() -> ShadowToast.showedToast("Visited Krannert Center!"));
        assertEquals(12, map.getMarkers().size());

        // The same point is given with third argument 50, then 10. Only the second records a
        // visit, and Illinois Terminal is appended after Krannert in visit order.
        giveLocation(40.1151, -88.2414, 50);
        assertEquals("[\"KRANNERT\"]", prefs.getString("Adventure", null));
        giveLocation(40.1151, -88.2414, 10);
        waitFor(() -> ShadowToast.showedToast("Visited Illinois Terminal!"));
        assertEquals("[\"KRANNERT\",\"IT\"]", prefs.getString("Adventure", null));
        assertEquals(11, map.getMarkers().size());
    }

    @Test
    public void adventureAdminForgetsVisit() {
        // Seeds all thirteen stop ids as visited so the screen reaches its finished state.
        prefs.edit().putString("SyndicateUserId", "a5d1c7e2-4b3f-4e8a-9c21-7f0b3d6e8a91")
                .putString("Adventure", "[\"IT\",\"GRNWRT\",\"IU\",\"PLAZA\",\"KRANNERT\",\"CARLE\",\"LSQ\",\"ISR\",\"PAR\",\"SFC\",\"CFAIR\",\"PKLD\",\"PHILO\"]").commit();
        checkIn();
        AdventureActivity adv = start(AdventureActivity.class, new Intent());
        assertEquals("13/13 (100%!)", text(adv, R.id.TextAdventureFraction));
        assertEquals("N/A - done!", text(adv, R.id.TextAdventureNearestDist));

        adv.findViewById(R.id.TextAdventureScore).performClick();
        ListView list = adv.findViewById(R.id.ListAdventureVisited);
        assertEquals(View.VISIBLE, list.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Illinois Terminal", ((TextView) row).getText().toString());
        // A long press on a visited row asks for confirmation; accepting removes that id and
        // updates the score, fraction (12/13 ≈ 92.3%) and list.
        row.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!prefs.getString("Adventure", "").contains("IT"));
        assertEquals("12", text(adv, R.id.TextAdventureScore));
        assertEquals("12/13 (92.3%)", text(adv, R.id.TextAdventureFraction));
        assertEquals(12, list.getAdapter().getCount());
    }
}
