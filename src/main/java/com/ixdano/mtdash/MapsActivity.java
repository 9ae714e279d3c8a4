/*
 * Shows a map in one mode picked by the first matching intent extra: a route shape with its trip
 * stops, a stop group, a single stop point, a planned leg, an adventure mode that tracks unvisited
 * stops, or live vehicles by default. Setup needs both the map callback and the first layout of
 * the map fragment's view; each event sets its own state and calls tryPrepareMap, which goes on
 * only when both have happened. Fetched data arrives through AppData.doSyndicateCall callbacks
 * that add polylines, circles and markers. In adventure mode, location updates start in
 * tryPrepareMap, restart in onResume and stop in onStop, and visited stop ids are kept as a JSON
 * list in preferences.
 */
package com.ixdano.mtdash;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.arch.core.util.Function;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Passed to Snackbar.make as a raw millisecond count rather than a Snackbar length constant,
     * which is why onCircleClick suppresses the WrongConstant lint check.
     */
    private static final int SNACKBAR_LENGTH_MS = 4000;
    private GoogleMap mMap;
    /**
     * Set by the first global layout of the map view; the newLatLngBounds camera moves in
     * tryPrepareMap need the map view to have a size.
     */
    private boolean didLayout = false;

    /**
     * Only filled in the default vehicle mode; the camera-move listener resizes these circles only
     * when this list is non-null.
     */
    ArrayList<Circle> vehicleCircles;
    /**
     * Last visible latitude span, times 10000 and truncated, that the vehicle circles were sized
     * for; it lets repeated camera moves skip resizing.
     */
    int lastWidth;

    static String vehicleInfo(SynVehicle vehicle) {
        return busName(vehicle.direction, vehicle.route) + " to " + vehicle.headsign;
    }

    SynTripStop[] currentTripStops;

    /**
     * Adds the route number, plus the first letter of the direction unless that is null or "N/A",
     * only when the route name does not start with a digit. For example, number 5, direction
     * "North" and name "Green" give "5N Green", while a name "12 Teal" is returned unchanged. The
     * name must be non-empty.
     */
    public static String busName(String direction, SynRoute route) {
        String name = "";
        if(!Character.isDigit(route.name.charAt(0))) {
            name += Integer.toString(route.number);
            if(direction != null && !direction.equals("N/A")) name += direction.charAt(0);
            name += " ";
        }
        name += route.name;
        return name;
    }

    SharedPreferences prefs;

    /**
     * Fetches the shape's points, sorts them by sequence and draws them as two stacked polylines,
     * fitting the camera to their bounding box. A null start stop draws the whole shape; otherwise
     * only the part from the start stop to the first end stop after it is drawn, and the end stop
     * id must then be non-null.
     */
    void plotShape(SynRoute route, String shape_id, String start_stop_id, String end_stop_id) {
        AppData.doSyndicateCall("shape", "shape=" + AppData.urlEncode(shape_id), SynShapeResponse.class, resp -> {
            if(resp.shape_points == null || resp.shape_points.length == 0) {
                Toast.makeText(this, "Route map not found - please try again later", Toast.LENGTH_LONG).show();
                return;
            }

            Arrays.sort(resp.shape_points, (synShapePoint, t1) -> Integer.compare(synShapePoint.sequence, t1.sequence));
            // Plot the route shape
            PolylineOptions opts = new PolylineOptions().width(12.0f).zIndex(1);
            PolylineOptions child_opts = new PolylineOptions().width(15);

            int start_sequence = 0;
            // The end is taken only while it lies below the current start. For example, with the
            // end stop at sequences 3 and 25 and the start stop at 10, it becomes 3 at point 3,
            // then 25 once the start has reached 10, and stays 25 after that.
            int end_sequence = Integer.MIN_VALUE;
            if (start_stop_id != null) {
                for (SynShapePoint point : resp.shape_points) {
                    if (start_stop_id.equals(point.stop_id)) start_sequence = point.sequence;
                    if (end_stop_id.equals(point.stop_id) && end_sequence < start_sequence)
                        end_sequence = point.sequence;
                }
                // With no end stop after the start stop, the leg can't be placed on the shape, so
                // the whole shape is drawn.
                if (end_sequence < start_sequence) {
                    start_sequence = 0;
                    end_sequence = Integer.MAX_VALUE;
                }
            }

            // Sentinels outside the valid lat/lon ranges, so the first plotted point replaces all
            // four.
            double min_lat = 1000, min_lon = 1000, max_lat = -1000, max_lon = -1000;

            for (SynShapePoint point : resp.shape_points) {
                if (start_stop_id != null) {
                    // The points are sorted, so those before the start are skipped and the loop
                    // ends at the first point past the end.
                    if (start_sequence > point.sequence) continue;
                    if (end_sequence < point.sequence) break;
                }

                min_lat = Math.min(min_lat, point.lat);
                min_lon = Math.min(min_lon, point.lon);
                max_lat = Math.max(max_lat, point.lat);
                max_lon = Math.max(max_lon, point.lon);

                LatLng point_loc = new LatLng(point.lat, point.lon);
                opts.add(point_loc);
                child_opts.add(point_loc);
            }

            // Zoom camera to the size of the route
            LatLng southwest = new LatLng(min_lat, min_lon);
            LatLng northeast = new LatLng(max_lat, max_lon);
            LatLngBounds bounds = new LatLngBounds(southwest,northeast);
            // Padding of 50 pixels keeps the line ends off the screen edge.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

            RoundCap pattern = new RoundCap();
            opts.color(Color.parseColor("#" + route.color)).startCap(pattern).endCap(pattern);
            opts.jointType(2);
            child_opts.color(Color.parseColor("#" + route.text_color)).startCap(pattern).endCap(pattern);
            child_opts.jointType(2);

            // The route-colour line has z-index 1 and the wider text-colour line has the default
            // of 0, so the text colour shows as a 1.5-pixel border on each side of the route
            // colour.
            mMap.addPolyline(opts);
            mMap.addPolyline(child_opts);
        }, error -> {
            Toast.makeText(this, "Couldn't load route map - please go back and try again", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Runs its body once: whichever of onMapReady and the first layout comes second finds both
     * mMap and didLayout set. The default camera set here is overridden by the camera moves of the
     * chosen mode.
     */
    private void tryPrepareMap() {
        if(mMap == null) return;
        if(!didLayout) return;

        LatLng cu = new LatLng(40.048065, -88.322875);
        LatLng mtd_hab = new LatLng(40.152766, -88.159994);

        // The first corner has the lower latitude and the more western longitude, as LatLngBounds
        // requires for its southwest and northeast arguments.
        LatLngBounds bounds = new LatLngBounds(cu, mtd_hab);
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        try {
            // Throws SecurityException when location permission has not been granted; the map
            // still works without the blue dot.
            mMap.setMyLocationEnabled(true);
        } catch(SecurityException ex) {
            Log.e("AppData", "Location isn't enabled");
        }

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mMap.setOnCircleClickListener(this::onCircleClick);
        mMap.setOnCameraMoveListener(() -> {
            if(vehicleCircles != null)
                resizeVehicleCircles();
        });

        Intent i = this.getIntent();
        // Extras are checked in this order, so an intent with several of them uses only the first
        // that matches.
        if(i.hasExtra("shape")) {
            String shape_id = i.getStringExtra("shape");
            SynRoute route = AppData.fromJson(i.getStringExtra("route"), SynRoute.class);
            plotShape(route, shape_id, null, null);

            // Numbers the stops from 1 in array order and writes that number into each stop, which
            // onCircleClick shows. Circles have a 7-metre radius and z-index 2, which puts them
            // above both shape polylines.
            Function<SynTripStop[], Void> stopPlot = (given) -> {
                int seq = 1;
                for(SynTripStop synTripStop : given) {
                    synTripStop.sequence = seq++;
                    CircleOptions opts = new CircleOptions();
                    opts.center(new LatLng(synTripStop.stop.stop_lat, synTripStop.stop.stop_lon));
                    opts.radius(7.0);
                    opts.fillColor(Color.parseColor("#" + route.color));
                    opts.strokeColor(Color.parseColor("#" + route.text_color));
                    opts.strokeWidth(1.0f);
                    opts.zIndex(2.0f);
                    Circle circle = mMap.addCircle(opts);
                    circle.setTag(synTripStop);
                    circle.setClickable(true);
                }
                return null;
            };
            // With neither departures nor a trip id, only the shape is drawn and currentTripStops
            // stays null.
            if(i.hasExtra("departures")) {
                currentTripStops = AppData.fromJson(i.getStringExtra("departures"), SynTripStop[].class);
                stopPlot.apply(currentTripStops);
            } else if(i.hasExtra("trip")) {
                String trip = i.getStringExtra("trip");
                AppData.doSyndicateCall("tripdetails", "route=" + AppData.urlEncode(route.id) + "&trip=" + AppData.urlEncode(trip),
                        SynTripDetailsResponse.class, (given) -> {
                            currentTripStops = given.times;
                            stopPlot.apply(currentTripStops);
                        }, (error) -> {
                            Toast.makeText(this, "Couldn't load trip stops - try again later", Toast.LENGTH_SHORT).show();
                        });
            }
        } else if(i.hasExtra("stop")) {
            String stop_id = i.getStringExtra("stop");
            SynCacheStopGroup group = null;
            for(SynCacheStopGroup group_search : AppData.cachedStops) {
                if (group_search.group.stop_id.equals(stop_id)) {
                    group = group_search;
                    break;
                }
            }
            // An unknown stop id leaves only the default camera view.
            if(group == null)
            {
                return;
            }

            // The camera centres on the plain average of the points' coordinates; the size check
            // below returns before the division, so an empty group never divides by zero.
            double lat = 0, lon = 0;
            for(SynStop synStop : group.points)
            {
                MarkerOptions marker = new MarkerOptions();
                marker.position(new LatLng(synStop.stop_lat, synStop.stop_lon));
                lat += synStop.stop_lat;
                lon += synStop.stop_lon;
                marker.title(synStop.stop_name);
                mMap.addMarker(marker);
            }
            if(group.points.size() == 0) {
                Toast.makeText(this, "No stop points found - try again later", Toast.LENGTH_LONG).show();
                return;
            }
            lat /= group.points.size();
            lon /= group.points.size();
            LatLng center = new LatLng(lat, lon);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));
        } else if(i.hasExtra("stop_point")) {
            SynStop synStop = AppData.fromJson(i.getStringExtra("stop_point"), SynStop.class);
            LatLng center = new LatLng(synStop.stop_lat, synStop.stop_lon);
            mMap.addMarker(new MarkerOptions().position(center).title(synStop.stop_name));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));
        } else if(i.hasExtra("leg")) {
            SynPlanLeg leg = AppData.fromJson(i.getStringExtra("leg"), SynPlanLeg.class);
            SynPlanLegInfo info = leg.getInfo();
            MarkerOptions start = new MarkerOptions().position(new LatLng(info.start.lat, info.start.lon));
            // Hue 0 gives a red start marker and hue 120 a green end marker.
            start.icon(BitmapDescriptorFactory.defaultMarker(0));
            MarkerOptions end = new MarkerOptions().position(new LatLng(info.end.lat, info.end.lon));
            end.icon(BitmapDescriptorFactory.defaultMarker(120));

            // For bus legs, plotShape fits the camera to the trimmed shape; walking legs fit it to
            // the box spanned by the two endpoints.
            if(leg.bus) {
                start.title("Start: " + leg.service.origin_stop_name);
                end.title("End: " + leg.service.dest_stop_name);

                // plot the bus route
                plotShape(leg.service.route, leg.service.trip.shape, leg.service.origin_stop_id, leg.service.dest_stop_id);
            } else {
                start.title("Start");
                end.title("End");

                // Zoom camera to the size of the route
                double min_lat = Math.min(info.start.lat, info.end.lat);
                double max_lat = Math.max(info.start.lat, info.end.lat);
                double min_lon = Math.min(info.start.lon, info.end.lon);
                double max_lon = Math.max(info.start.lon, info.end.lon);
                LatLng southwest = new LatLng(min_lat, min_lon);
                LatLng northeast = new LatLng(max_lat, max_lon);
                LatLngBounds legBounds = new LatLngBounds(southwest,northeast);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(legBounds, 50));
            }

            mMap.addMarker(start);
            mMap.addMarker(end);
        } else if(i.hasExtra("adventure")) {
            // This maps screen shows you where the unvisited stops are and then collects them as you go
            adventuring = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // Updates are ignored while a restart is pending and when the fix's accuracy
                    // radius is over 35 metres.
                    if(AppData.waitingForRestart()) return;
                    if(result == null) return;

                    Location location = result.getLastLocation();
                    if(location.getAccuracy() > 35) return;
                    updateAdventureWithLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            };
            enableAdventuring();

            Toast.makeText(this, "Only unvisited stops are shown", Toast.LENGTH_SHORT).show();
            // The longitude defaults to 0 when only lat is given.
            if(i.hasExtra("lat")) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(i.getDoubleExtra("lat", 0), i.getDoubleExtra("lon", 0)), 17));
            }

            // Draws the unvisited stops right away instead of waiting for the first location fix.
            updateAdventureStatus();
        } else {
            AppData.doSyndicateCall("map", SynMapResponse.class, (resp) -> {

                vehicleCircles = new ArrayList<>();
                for(SynVehicle vehicle : resp.vehicles) {
                    CircleOptions opts = new CircleOptions();
                    opts.center(new LatLng(vehicle.lat, vehicle.lon));
                    opts.fillColor(Color.parseColor("#" + vehicle.route.color));
                    opts.strokeColor(Color.parseColor("#" + vehicle.route.text_color));
                    opts.radius(14.0);
                    opts.strokeWidth(2.0f);
                    Circle circle = mMap.addCircle(opts);
                    circle.setClickable(true);
                    circle.setTag(vehicle);
                    vehicleCircles.add(circle);
                }
                // Sizes the new circles for the current view, since the camera-move listener only
                // fires on later moves.
                resizeVehicleCircles();
            }, (error) -> {
                Toast.makeText(this, "Couldn't load vehicles - please go back and try again", Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Non-null only in adventure mode, which is how onResume knows to restart location updates.
     */
    LocationCallback adventuring;
    FusedLocationProviderClient locationProviderClient;
    LocationRequest locationRequest;

    /**
     * Removes the updates but keeps the client and callback, so enableAdventuring can request them
     * again.
     */
    void disableAdventuring() {
        if(locationProviderClient != null)
        {
            locationProviderClient.removeLocationUpdates(adventuring);
        }
    }

    /**
     * The client and the request are created once and reused on each resume; the request asks for
     * high-accuracy fixes at a 5000 ms interval. A missing location permission is ignored, and no
     * updates arrive.
     */
    void enableAdventuring() {
        if(locationProviderClient == null)
            locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if(locationRequest == null)
            locationRequest = new LocationRequest.Builder(5000)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY).build();
        try {
            locationProviderClient.requestLocationUpdates(locationRequest, adventuring, null);
        } catch(SecurityException ignored) {
        }
    }

    @SuppressLint("WrongConstant")
    void onCircleClick(Circle circle) {
        String message = null;
        if(currentTripStops != null) {
            SynTripStop stop =  (SynTripStop)circle.getTag();
            message = "Stop #" + stop.sequence + ": " +
                    stop.stop.stop_name + ", departs at " + AppData.formatMtdTime(prefs, stop.depart);
        } else {
            SynVehicle vehicle = (SynVehicle) circle.getTag();
            message = "Vehicle #" + vehicle.vehicle + ": " + vehicleInfo(vehicle);
        }

        Snackbar.make(findViewById(android.R.id.content), message, SNACKBAR_LENGTH_MS).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // When a restart is needed, setup stops here, so neither the map callback nor the layout
        // listener is registered and tryPrepareMap never runs.
        if(AppData.needsRestart(this))return;
        prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Leads to onMapReady, which is one of the two events tryPrepareMap waits for.
        mapFragment.getMapAsync(this);

        // The listener stays registered but does nothing after the first layout.
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if(didLayout) return;
            didLayout = true;
            tryPrepareMap();
        });
    }

    /**
     * Called once the map is ready to be used; stores it and prepares the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(AppData.waitingForRestart()) return;
        mMap = googleMap;
        tryPrepareMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume adventuring
        if(adventuring != null) {
            // onStop removed the updates, so they are requested again here; on the first resume
            // adventuring is still null, and tryPrepareMap starts the updates instead.
            enableAdventuring();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        disableAdventuring();
    }

    /**
     * Sets each circle's radius to the visible latitude span in degrees times 440, so the circles
     * keep about the same on-screen size at every zoom. For example, a span of 0.05 degrees gives
     * a 22-metre radius and a lastWidth of 500; a change under 0.0001 degrees truncates to the
     * same value and is skipped.
     */
    void resizeVehicleCircles() {
        LatLngBounds visible = mMap.getProjection().getVisibleRegion().latLngBounds;
        double lat_size = visible.northeast.latitude - visible.southwest.latitude;
        int new_size = (int)(10000 * (visible.northeast.latitude - visible.southwest.latitude));
        if(new_size == lastWidth)
            return;
        lastWidth = new_size;
        int meters = 440;
        for(Circle vehicleCircle : vehicleCircles) {
            vehicleCircle.setRadius(lat_size * meters);
        }
    }

    /**
     * Clears every map object, then adds a marker for each cached stop group whose id is not in
     * the stored visited list.
     */
    void updateAdventureStatus() {
        mMap.clear();

        // The visited list is a JSON array of stop group ids under "Adventure"; when nothing is
        // stored it starts as an empty list.
        ArrayList<String> visited = new Gson().fromJson(prefs.getString("Adventure", "[]"),
                new TypeToken<ArrayList<String>>() {
                }.getType());
        for (SynCacheStopGroup synStop : AppData.cachedStops) {
            if(!visited.contains(synStop.group.stop_id)) {
                MarkerOptions marker = new MarkerOptions();
                marker.title(synStop.group.stop_name);
                marker.position(synStop.group.getLatLng());
                mMap.addMarker(marker);
            }
        }

        try {
            // Turned on again here because this method is also called after location updates.
            mMap.setMyLocationEnabled(true);
        } catch(SecurityException ignored) {
        }
    }

    /**
     * Marks an unvisited group as visited when StopsActivity.getDistanceTo from the location is
     * under 20.0 to the group's position, or under 12.0 to any one of its points. The list is
     * saved and the map redrawn only when something changed.
     */
    void updateAdventureWithLocation(LatLng location) {
        if(AppData.waitingForRestart()) return;
        ArrayList<String> visited = new Gson().fromJson(prefs.getString("Adventure", "[]"),
                new TypeToken<ArrayList<String>>() {}.getType());
        boolean changed = false;
        for (SynCacheStopGroup synStop : AppData.cachedStops) {
            if(!visited.contains(synStop.group.stop_id)) {
                if(StopsActivity.getDistanceTo(location, synStop.group.getLatLng()) < 20.0) {
                    visited.add(synStop.group.stop_id);
                    changed = true;
                    Toast.makeText(this, "Visited " + synStop.group.stop_name + "!", Toast.LENGTH_LONG).show();
                } else {
                    // The loop stops at the first close point, so a group is added and announced
                    // at most once per update.
                    for(SynStop child : synStop.points) {
                        if (StopsActivity.getDistanceTo(location, child.getLatLng()) < 12.0) {
                            visited.add(synStop.group.stop_id);
                            changed = true;
                            Toast.makeText(this, "Visited " + synStop.group.stop_name + "!", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }
        }
        if(changed) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("Adventure", AppData.toJson(visited));
            edit.apply();
            updateAdventureStatus();
        }
    }
}
