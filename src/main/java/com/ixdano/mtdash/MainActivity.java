/*
 * Shows upcoming bus departures near the device's location, refreshed on a schedule and when the
 * device moves, plus a dialog for looking up one vehicle by its number. onStart checks or requests
 * the fine location permission, and startTimer then starts three things: a one-minute timer that
 * posts to timerHandler, which calls refreshNearbyBuses; a five-second timer that updates the
 * list's minute counts; and location updates every 20 seconds into onLocationChange. A refresh
 * takes the last known location, picks nearby stop groups from the stop cache, requests their
 * departures and fills the list. onPause stops all three. The vehicle lookup shares its open
 * result dialog with its response callbacks through the vehicleLookupDialog field.
 */
package com.ixdano.mtdash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to true only in onStart, when the permission is already granted, or in
     * onRequestPermissionsResult. It gates refreshNearbyBuses, the swipe handler and onResume's
     * call to startTimer.
     */
    private boolean hasLocationPermission = false;
    private SwipeRefreshLayout refresher;
    /**
     * startTimer creates both timers together and stopTimer cancels both, so a non-null timer also
     * marks estimatedMinsTimer and the location updates as running.
     */
    private Timer timer;
    private Timer estimatedMinsTimer;
    /**
     * Stays null when onCreate returns early for a restart; startTimer and refreshNearbyBuses skip
     * their work in that case.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Assigned at the end of onCreate, so it is still null after an early return;
     * onCreateOptionsMenu checks for this.
     */
    private SharedPreferences preferences;

    /**
     * Holds the open lookup result dialog and is cleared when it is dismissed or the request
     * fails, so a response that arrives late finds null and is dropped.
     */
    private AlertDialog vehicleLookupDialog;

    /**
     * Asks for a vehicle number, then starts the lookup request and opens the result dialog
     * straight away, so the dialog's loading view shows while the request runs. The callbacks find
     * that dialog later through vehicleLookupDialog.
     */
    @SuppressLint("InflateParams")
    void showVehicleLookup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_vehiclelookup, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton("Lookup", (dialog, which) -> {
            String vehicleId = ((EditText) dialogView.findViewById(R.id.editTextVehicle)).getText().toString();
            // The typed text is URL-encoded, so spaces or symbols cannot break the query string.
            AppData.doSyndicateCall("vehiclelookup", "vehicle=" + Uri.encode(vehicleId), SynVehicleLookupResponse.class,
                    (result) -> showVehicleLookupResults(result),
                    (error) -> {
                        Toast.makeText(this, "Lookup request failed", Toast.LENGTH_LONG).show();
                        // The result dialog may already have been closed by the user; only an open
                        // one is dismissed and cleared.
                        if (vehicleLookupDialog != null) {
                            vehicleLookupDialog.dismiss();
                            vehicleLookupDialog = null;
                        }
                    });
            // The request was issued first, but the callbacks only act through
            // vehicleLookupDialog, which is set here. Success checks it for null, so a response
            // that finds no dialog does nothing.
            showVehicleLookupResultDialog();
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.create().show();
    }

    @SuppressLint("InflateParams")
    void showVehicleLookupResultDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_vehiclelocation, null));
        alertDialogBuilder.setOnDismissListener((dialog) -> vehicleLookupDialog = null);
        vehicleLookupDialog = alertDialogBuilder.create();
        vehicleLookupDialog.show();
    }

    /**
     * Builds one sentence from three cases. A non-null block means the vehicle is on a trip, e.g.
     * "Vehicle 1234 is currently a <headsign> near <stop>." A name with a named next stop means a
     * coming trip: "will depart <stop> at <time> (<relative>) as a <headsign>." Anything else
     * reads "is not currently online." The stop chosen then decides which buttons appear.
     */
    void showVehicleLookupResults(SynVehicleLookupResponse result) {
        if (vehicleLookupDialog == null) {
            return; // The result dialog was dismissed before the results arrived
        }
        // The loading icon and picture are hidden and the results layout is shown in their place.
        View loadingIcon = vehicleLookupDialog.findViewById(R.id.loadingLookup);
        loadingIcon.setVisibility(View.GONE);
        View lookupPicture = vehicleLookupDialog.findViewById(R.id.picLookup);
        lookupPicture.setVisibility(View.GONE);
        View results = vehicleLookupDialog.findViewById(R.id.layoutLookupResults);
        results.setVisibility(View.VISIBLE);
        TextView message = vehicleLookupDialog.findViewById(R.id.textLookup);

        // The colour of the textAdditional view is passed to addSpannedMessage for the vehicle
        // number, the stop names and the relative time.
        int defaultTextColor = ((TextView) vehicleLookupDialog.findViewById(R.id.textAdditional)).getCurrentTextColor();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SynStop stop = null;
        builder.append("Vehicle ");
        StopDeparturesActivity.addSpannedMessage(builder, String.valueOf(result.vehicle), defaultTextColor);

        if (result.block != null) {
            builder.append(" is currently a ");
            String line = MapsActivity.busName(result.direction, result.route);
            // Non-breaking spaces keep the line name from wrapping in the middle of the sentence.
            line = noBreak(line);
            StopsActivity.appendColoredHeadsign(builder, line, result.route);
            // The previous stop is used only when it has an id; otherwise the vehicle is described
            // as waiting at its trip's origin stop.
            if (result.prev_stop != null && result.prev_stop.stop_id != null) {
                builder.append(" near ");
                stop = result.prev_stop;
            } else {
                builder.append(" waiting at ");
                stop = result.origin_stop;
            }
            StopDeparturesActivity.addSpannedMessage(builder, stop.stop_name, defaultTextColor);
            builder.append(".");
        } else if (result.name != null && result.next_stop != null && result.next_stop.stop_name != null) {
            builder.append(" will depart ");
            stop = result.next_stop;
            StopDeparturesActivity.addSpannedMessage(builder, stop.stop_name, defaultTextColor);
            builder.append(" at ");
            builder.append(AppData.formatMtdTime(preferences, result.estimated_departure));
            builder.append(" (");
            // The relative wording is computed against the current clock time, so it reflects the
            // moment the result arrives.
            String minsDescription = SynDeparture.describeRelativeDepartureTime(Calendar.getInstance().getTime(), result.estimated_departure);
            StopDeparturesActivity.addSpannedMessage(builder, minsDescription, defaultTextColor);
            builder.append(") as a ");
            StopsActivity.appendColoredHeadsign(builder, noBreak(result.name), result.route);
            builder.append(".");
        } else {
            builder.append(" is not currently online.");
            // Clearing stop here keeps the Details and Show Trip buttons hidden for an offline
            // vehicle.
            stop = null;
        }

        message.setText(builder);

        // Details opens the map with the chosen stop passed as JSON under "stop_point".
        if (stop != null) {
            Button details = vehicleLookupDialog.findViewById(R.id.buttonDetails);
            details.setVisibility(View.VISIBLE);
            SynStop finalStop = stop;
            details.setOnClickListener(
                    (view) -> {
                        Intent intent = new Intent(this, MapsActivity.class);
                        intent.putExtra("stop_point", AppData.toJson(finalStop));
                        startActivity(intent);
                    });
        }
        if (result.trip != null) {
            // Show Trip needs both the trip and a stop, because the stop id is passed to the trip
            // screen for highlighting.
            if (stop != null) {
                Button showTrip = vehicleLookupDialog.findViewById(R.id.buttonShowTrip);
                showTrip.setVisibility(View.VISIBLE);
                SynStop finalStop = stop;
                showTrip.setOnClickListener(
                        (view) -> {
                            Intent intent = new Intent(this, TripDetailsActivity.class);
                            intent.putExtra("trip", result.trip);
                            intent.putExtra("route", AppData.toJson(result.route));
                            intent.putExtra("highlight_stop_id", finalStop.stop_id);
                            startActivity(intent);
                        });
            }
            // Show Road depends only on trip and shape, so it can appear even when no stop was
            // chosen.
            if (result.shape != null) {
                Button showRoad = vehicleLookupDialog.findViewById(R.id.buttonShowRoad);
                showRoad.setVisibility(View.VISIBLE);
                showRoad.setOnClickListener(
                        (view) -> {
                            Intent intent = new Intent(this, MapsActivity.class);
                            intent.putExtra("shape", result.shape);
                            intent.putExtra("route", AppData.toJson(result.route));
                            intent.putExtra("trip", result.trip);
                            startActivity(intent);
                        });
            }
        }

        Button close = vehicleLookupDialog.findViewById(R.id.buttonClose);
        // Dismissing runs the dismiss listener, which clears vehicleLookupDialog.
        close.setOnClickListener((view) -> vehicleLookupDialog.dismiss());
    }

    /**
     * Bound to the main looper, so the Timer thread's minute messages become refreshNearbyBuses
     * calls on the UI thread, where views may be touched.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            refreshNearbyBuses();
        }
    };

    /**
     * Created in onCreate from the departures list. startTimer posts to it every five seconds,
     * which it can only reach once onCreate got past the restart check, because the client is null
     * otherwise.
     */
    private Handler estimatedMinsHandler;

    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates, so
     * stopTimer removes exactly these updates.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChange(locationResult);
        }
    };
    /**
     * The position at the last location-triggered refresh, not the last fix. Small moves therefore
     * add up: two moves of 30 put the device 60 away, which passes the 50 check on the second fix.
     */
    private LatLng lastLocation = null;

    private static String noBreak(String s) {
        // Swaps every ordinary space for U+00A0 so a TextView will not break the line between the
        // words.
        return s.replace(' ', '\u00A0');
    }

    /**
     * Triggers a refresh on the first fix and then only when the new fix is more than 50 from
     * lastLocation by StopsActivity.getDistanceTo, so small drift between the 20-second updates
     * does not re-query departures.
     */
    private void onLocationChange(LocationResult result) {
        if (result == null || result.getLastLocation() == null) {
            return;
        }

        LatLng location = new LatLng(result.getLastLocation().getLatitude(), result.getLastLocation().getLongitude());
        if (lastLocation == null || StopsActivity.getDistanceTo(location, lastLocation) > 50) {
            refreshNearbyBuses();
            lastLocation = location;
        }
    }

    private void refreshNearbyBuses() {
        // The spinner is started here, and every path below ends it: a null location, a failure, a
        // cancel, a SecurityException, or the departure callbacks in
        // refreshNearbyBusesUsingNearbyStops.
        if (hasLocationPermission && fusedLocationProviderClient != null && !AppData.waitingForRestart()) {
            refresher.setRefreshing(true);
            try {
                fusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener((Location location) -> {
                            // The last location can be null if no location is available
                            if (location == null) {
                                refresher.setRefreshing(false);
                                return;
                            }
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            // The position goes through TestingActivity.getLocationWithSimulation,
                            // and its return value replaces the real one for the rest of the
                            // refresh.
                            latLng = TestingActivity.getLocationWithSimulation(latLng, this);
                            // Location accuracy is a radius in metres; 100 or worse still
                            // refreshes but adds a note to the label that fine location was not
                            // available.
                            boolean isKnownBad = location.getAccuracy() >= 100;
                            refreshNearbyBusesUsingLocation(latLng, !isKnownBad);
                        })
                        .addOnFailureListener((e) -> {
                            Toast.makeText(this, "Refresh failed - couldn't get location", Toast.LENGTH_SHORT).show();
                            refresher.setRefreshing(false);
                        })
                        .addOnCanceledListener(() -> {
                            Toast.makeText(this, "Couldn't get location - swipe to retry", Toast.LENGTH_SHORT).show();
                            refresher.setRefreshing(false);
                        });
            } catch (SecurityException e) {
                Log.e("AppData", "Couldn't get location - permissions problem");
                refresher.setRefreshing(false);
            }
        }
    }

    private void refreshNearbyBusesUsingLocation(LatLng latLng, boolean fineLocationGranted) {
        // Passes AppData.cachedStops directly, and getNearbyStops sorts that array in place.
        SynStop[] groups = getNearbyStops(latLng, AppData.cachedStops);
        refreshNearbyBusesUsingNearbyStops(groups, latLng, fineLocationGranted);
    }

    /**
     * Walks the groups by increasing distance and stops at the first one that breaks a tier: over
     * 1500 always ends the walk; over 800 once one group is taken; over 500 once five are taken;
     * over 300 once ten are taken. For example, twelve groups within 250 and the next at 350 give
     * twelve. If the nearest is at 900, it is still taken, and a second at 950 stops the walk. An
     * empty cache gives an empty array.
     */
    static SynStop[] getNearbyStops(LatLng latLng, SynCacheStopGroup[] cache) {
        ArrayList<SynStop> groups = new ArrayList<>();
        // Nearest stop groups first; the further away, the fewer groups are taken
        Arrays.sort(cache, Comparator.comparingDouble((g) -> StopsActivity.getDistanceTo(latLng, g.group.getLatLng())));
        for (SynCacheStopGroup group : cache) {
            double distance = StopsActivity.getDistanceTo(latLng, group.group.getLatLng());
            if (distance > 1500) {
                break;
            } else if (distance > 800 && groups.size() >= 1) {
                break;
            } else if (distance > 500 && groups.size() >= 5) {
                break;
            } else if (distance > 300 && groups.size() >= 10) {
                break;
            }
            groups.add(group.group);
        }
        return groups.toArray(new SynStop[0]);
    }

    /**
     * Sends one request for all chosen stop ids, joined with commas, with a 30-minute lookahead.
     * Success fills the list and the "last refreshed" label; failure shows a toast. Both end the
     * spinner.
     */
    private void refreshNearbyBusesUsingNearbyStops(SynStop[] groups, LatLng latLng, boolean fineLocationGranted) {
        String[] stops = new String[groups.length];
        for (int i = 0; i < groups.length; ++i) {
            stops[i] = groups[i].stop_id;
        }
        AppData.doSyndicateCall("departures", "lookahead=30&stops=" + TextUtils.join(",", stops), SynDeparturesResponse.class,
                (departureResponse) -> {
                    // Remove duplicates and sort the departures
                    finishNearbyBusesSetup(StopDeparturesActivity.sortDepartures(
                            StopDeparturesActivity.getUniqueDepartures(departureResponse.departures, latLng)));

                    TextView updateTime = findViewById(R.id.updatedLabel);
                    SpannableStringBuilder updateLabel = new SpannableStringBuilder();
                    updateLabel.append("Data provided by CUMTD. Last refreshed ").append(AppData.getCurrentTime()).append(".");
                    // Set false when the fix was 100 m or worse, as decided in refreshNearbyBuses.
                    if (!fineLocationGranted) {
                        updateLabel.append(" Fine location was not available; consider using the Stops list.");
                    }
                    StopDeparturesActivity.addCriticalMessage(this, updateLabel, departureResponse);
                    updateTime.setText(updateLabel);
                    refresher.setRefreshing(false);

                    // A server message is shown once: the text is saved under "ServerMessage" and
                    // the same text is not shown again. isFinishing avoids opening a dialog on an
                    // activity that is closing.
                    if (departureResponse.message != null && !departureResponse.message.equals("") && !isFinishing()) {
                        if (!departureResponse.message.equals(preferences.getString("ServerMessage", ""))) {
                            AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
                            messageDialog.setMessage(departureResponse.message);
                            messageDialog.setPositiveButton("OK", null);
                            messageDialog.create().show();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("ServerMessage", departureResponse.message);
                            editor.apply();
                        }
                    }
                },
                (error) -> {
                    Log.e("AppData", error.toString());
                    // The reasons are checked in order: a "JSON parsing failed" message wins over
                    // an HTTP 500, and anything else is reported as a likely connection problem.
                    String errorType = "poor connection?";
                    if (error.getMessage() != null && error.getMessage().equals("JSON parsing failed")) {
                        errorType = "server data unavailable";
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
                        errorType = "server error";
                    }
                    Toast.makeText(this, "Refresh failed (" + errorType + ") - pull to retry", Toast.LENGTH_LONG).show();
                    refresher.setRefreshing(false);
                });
    }

    private void finishNearbyBusesSetup(SynDeparture[] result) {
        ListView list = findViewById(R.id.nearbyDepartures);
        StopDeparturesActivity.fillDeparturesList(list, result, this);
    }

    /**
     * The timer == null check makes repeated calls from onStart and onResume start things only
     * once. The minute timer's zero delay makes the first refresh happen at once, and the location
     * request asks for high-accuracy fixes about every 20 seconds.
     */
    private void startTimer() {
        if (timer == null && fusedLocationProviderClient != null && !AppData.waitingForRestart()) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.obtainMessage().sendToTarget();
                }
            }, 0, 1000 * 60);

            estimatedMinsTimer = new Timer();
            estimatedMinsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    estimatedMinsHandler.obtainMessage().sendToTarget();
                }
            }, 0, 1000 * 5);

            LocationRequest locationRequest = new LocationRequest.Builder(1000 * 20)
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .build();
            // Passing null for the looper sends the updates to the calling thread's looper, here
            // the main thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    /**
     * Returns at once when nothing is running, so onPause can call it even if startTimer never
     * ran.
     */
    private void stopTimer() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        estimatedMinsTimer.cancel();
        estimatedMinsTimer = null;
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After this early return the client, refresher, handler and preferences stay null; the
        // lifecycle methods check AppData.waitingForRestart and return before using them.
        if (AppData.needsRestart(this)) {
            return;
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        refresher = findViewById(R.id.nearbyRefresher);
        // A swipe without the permission shows a toast and ends the spinner at once instead of
        // refreshing.
        refresher.setOnRefreshListener(() -> {
            if (hasLocationPermission) {
                refreshNearbyBuses();
            } else {
                Toast.makeText(this, "Cannot get nearby stops without the location permission - please use the Stops list", Toast.LENGTH_LONG).show();
                refresher.setRefreshing(false);
            }
        });

        // The location client is not expected to be null here; this toast only covers that case.
        if (fusedLocationProviderClient == null) {
            Toast.makeText(this, "Location services are not available - please use the Stops list", Toast.LENGTH_LONG).show();
        }

        ListView list = findViewById(R.id.nearbyDepartures);
        estimatedMinsHandler = StopDeparturesActivity.createHandlerForListViewDepartureRefresh(list);

        preferences = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
        // Rebuilds the menu now that preferences is set, since a menu built before this point came
        // back empty.
        invalidateOptionsMenu();
        updateAdPlacement();
    }

    public void onButtonPlan(View view) {
        startActivity(new Intent(this, NavigationActivity.class));
    }

    public void onButtonRoutes(View view) {
        startActivity(new Intent(this, RoutesActivity.class));
    }

    public void onButtonStops(View view) {
        startActivity(new Intent(this, StopsActivity.class));
    }

    /**
     * The check marks are restored from saved preferences. The lower-ad option is shown only when
     * not pro, the adventure item only when pro, and the testing item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (preferences == null) {
            return true;
        }
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem metricDistance = menu.findItem(R.id.menu_main_metricDistance);
        metricDistance.setChecked(preferences.getBoolean("MetricDistance", false));
        MenuItem rawTime = menu.findItem(R.id.menu_main_rawTime);
        rawTime.setChecked(preferences.getBoolean("RawTime", false));
        MenuItem lowerAd = menu.findItem(R.id.menu_main_lowerAd);
        lowerAd.setChecked(preferences.getBoolean("LowerAd", false));
        lowerAd.setVisible(!AppData.isPro());

        menu.findItem(R.id.menu_main_testing).setVisible(false);
        menu.findItem(R.id.menu_main_adventure).setVisible(AppData.isPro());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toggle flips its check mark and saves the new state at once; the lower-ad toggle
        // also moves the ad. The help item opens a web page through ACTION_VIEW.
        switch (item.getItemId()) {
            case R.id.menu_main_metricDistance:
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor metricDistanceEditor = preferences.edit();
                metricDistanceEditor.putBoolean("MetricDistance", item.isChecked());
                metricDistanceEditor.apply();
                return true;
            case R.id.menu_main_rawTime:
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor rawTimeEditor = preferences.edit();
                rawTimeEditor.putBoolean("RawTime", item.isChecked());
                rawTimeEditor.apply();
                return true;
            case R.id.menu_main_lowerAd:
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor lowerAdEditor = preferences.edit();
                lowerAdEditor.putBoolean("LowerAd", item.isChecked());
                lowerAdEditor.apply();
                updateAdPlacement();
                return true;
            case R.id.menu_main_adventure:
                startActivity(new Intent(this, AdventureActivity.class));
                return true;
            case R.id.menu_main_testing:
                startActivity(new Intent(this, TestingActivity.class));
                return true;
            case R.id.menu_main_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.menu_main_help:
                Intent intentHelp = new Intent(Intent.ACTION_VIEW);
                intentHelp.setData(Uri.parse("https://mtd.org/maps-and-schedules/reroutes/"));
                startActivity(intentHelp);
                return true;
            case R.id.menu_main_reroutes:
                startActivity(new Intent(this, MapsActivity.class));
                return true;
            case R.id.menu_main_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_main_vehicleLookup:
                showVehicleLookup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Restarts the polling that onPause stopped, but only once the permission is known; startTimer
     * ignores the call if onStart already started it.
     */
    @Override
    @SuppressLint("MissingPermission")
    protected void onResume() {
        super.onResume();
        if (AppData.waitingForRestart()) {
            return;
        }

        if (hasLocationPermission) {
            startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            refreshNearbyBuses();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppData.waitingForRestart()) {
            return;
        }

        // Without the permission, the request is made with code 0 and the result arrives in
        // onRequestPermissionsResult; with it, polling starts here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            hasLocationPermission = true;
            startTimer();
        }
    }

    /**
     * Exactly one of the two ad containers is visible, chosen by the "LowerAd" preference, and the
     * ad is loaded into the visible one. It is called from onCreate and again whenever the toggle
     * changes.
     */
    void updateAdPlacement() {
        boolean lowerAd = preferences.getBoolean("LowerAd", false);
        FrameLayout adLowerContainer = findViewById(R.id.adAreaLower);
        FrameLayout adUpperContainer = findViewById(R.id.adAreaUpper);

        adLowerContainer.setVisibility(lowerAd ? View.VISIBLE : View.GONE);
        adUpperContainer.setVisibility(lowerAd ? View.GONE : View.VISIBLE);

        AppData.getAd(this, lowerAd ? adLowerContainer : adUpperContainer);
    }
}
