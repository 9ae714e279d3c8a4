/*
 * Runs a stop-visiting game. Visited stop IDs are kept as a JSON list under "Adventure" in the
 * "MTDash_Settings" preferences, and onResume rebuilds every value from that list and
 * AppData.cachedStops each time it runs. The screen shows the visited count and fraction, and asks
 * the fused location provider for the last location to find the nearest unvisited stop. That
 * location is stored so onButtonGo can hand it to MapsActivity. For admins, tapping the score
 * toggles a list of visited stops, and long-pressing an entry forgets it.
 */
package com.ixdano.mtdash;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AdventureActivity extends AppCompatActivity {
    /**
     * Set only inside the location callback, so it stays null until a last location has arrived.
     */
    LatLng lastLoc;		//last known location
    boolean showVisitedStopsList;	//adminworkaround: if true, display a list of visited stops

    /**
     * Opens the map in adventure mode, adding lat/lon extras only when a location is known.
     */
    public void onButtonGo(View v) {
        Intent launchActivity = new Intent(this, MapsActivity.class);
        launchActivity.putExtra("adventure", true);
        if (lastLoc != null) {
            launchActivity.putExtra("lat", lastLoc.latitude);
            launchActivity.putExtra("lon", lastLoc.longitude);
        }
        startActivity(launchActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adventure);

        if (AppData.needsRestart(this)) {
            return;
        }

        setTitle("Go Adventuring");

        TextView textVisited = findViewById(R.id.TextAdventureScore);
        ListView listVisited = findViewById(R.id.ListAdventureVisited);
        showVisitedStopsList = false;

        // The list starts hidden. Toggling calls onResume directly so the adapter is filled as
        // soon as the list is shown.
        textVisited.setOnClickListener((View v) -> {
            //only admins can toggle the list of visited stops
            if (!AppData.admin) return;
            showVisitedStopsList = !showVisitedStopsList;
            listVisited.setVisibility(showVisitedStopsList ? View.VISIBLE : View.GONE);
            onResume();
        });
    }

    /**
     * The missing-permission lint is suppressed because a SecurityException from the location call
     * is caught below.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        if (AppData.waitingForRestart()) return;

        SharedPreferences prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
        // A missing preference defaults to "[]", so a fresh install shows zero visited.
        ArrayList<String> beenTo = new Gson().fromJson(
                prefs.getString("Adventure", "[]"),
                new TypeToken<ArrayList<String>>(){}.getType()
        );

        TextView textVisitedCount = findViewById(R.id.TextAdventureScore);
        // This counts every saved ID, while visitedCount below counts only IDs found in
        // cachedStops, so the two numbers can differ.
        textVisitedCount.setText(Integer.toString(beenTo.size()));

        TextView textNearestDist = findViewById(R.id.TextAdventureNearestDist);
        TextView textNearestStop = findViewById(R.id.TextAdventureNearestStop);

        ArrayList<SynStopGroup> notBeenTo = new ArrayList<>();
        ArrayList<SynStopGroup> haveBeenTo = new ArrayList<>();
        int visitedCount = 0;
        // Splits the cached stops into visited and unvisited by stop_id, counting visited ones
        // along the way.
        for (SynCacheStopGroup stop : AppData.cachedStops) {
            if (beenTo.contains(stop.group.stop_id)) {
                visitedCount++;
                haveBeenTo.add(stop.group);
            } else {
                notBeenTo.add(stop.group);
            }
        }

        //same admin hack here
        if (AppData.admin && showVisitedStopsList) {
            ListView listVisited = findViewById(R.id.ListAdventureVisited);
            listVisited.setAdapter(new SimpleListAdapter<SynStopGroup>(haveBeenTo) {
                @Override
                public View createControlForObject(SynStopGroup item, View view, ViewGroup parent) {
                    TextView itemView = (TextView) view;
                    // Reuses the recycled view when one is passed in, otherwise creates a new
                    // TextView.
                    if (itemView == null)
                        itemView = new TextView(AdventureActivity.this);

                    itemView.setText(item.stop_name);

                    itemView.setLongClickable(true);
                    itemView.setOnLongClickListener(v -> {
                        //ask before removing it from the prefs entry
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdventureActivity.this);
                        builder.setMessage("Forget " + item.stop_name + "?");
                        // Confirming removes the ID from the same beenTo list and saves it back as
                        // JSON. It then reruns onResume so the counts and the list reflect the
                        // change.
                        builder.setPositiveButton("Yes", (dialog, which)->{
                            beenTo.remove(item.stop_id);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Adventure", AppData.toJson(beenTo));
                            editor.apply();
                            AdventureActivity.this.onResume();
                        });
                        builder.setNegativeButton("No", null);
                        builder.create().show();
                        return true;
                    });

                    return itemView;
                }
            });
        }

        TextView textVisitedFrac = findViewById(R.id.TextAdventureFraction);
        String visitedFrac = visitedCount + "/" + AppData.cachedStops.length + " (";
        // Checking equality first also covers an empty stop cache: 0 of 0 gives "0/0 (100%!)" with
        // no division by zero. As a worked case, 3 of 8 gives 3*100/8 = "3/8 (37.5%)".
        if (visitedCount == AppData.cachedStops.length)
            visitedFrac = visitedFrac + "100%!";
        else if (visitedCount == 0)
            visitedFrac = visitedFrac + "0%";
        else {
            DecimalFormat percentDecipls = new DecimalFormat("0.0");
            visitedFrac = visitedFrac + percentDecipls.format(
                    (double) visitedCount * 100 / AppData.cachedStops.length) + "%";
        }
        visitedFrac = visitedFrac + ")";
        textVisitedFrac.setText(visitedFrac);

        // These are reset before the asynchronous lookup so values from an earlier resume don't
        // linger.
        textNearestStop.setVisibility(View.GONE);
        textNearestDist.setText("unknown");

        if (visitedCount == AppData.cachedStops.length) {
            textNearestDist.setText("N/A - done!");
        }
        else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            try {
                // The callback runs later. If the task fails or there is no last location, the
                // distance stays "unknown" and the stop name stays hidden.
                LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location location = task.getResult();
                        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                        lastLoc = loc;

                        //find closest stop that we haven't been to yet
                        String closestStop = null;
                        // Starts as a large sentinel. The strict less-than keeps the first stop on
                        // ties, and notBeenTo is non-empty here because not all stops were
                        // visited.
                        double closestStopDist = Integer.MAX_VALUE;

                        for (SynStopGroup stop : notBeenTo) {
                            double dist = StopsActivity.getDistanceTo(loc, stop.getLatLng());

                            if (dist < closestStopDist) {
                                closestStopDist = dist;
                                closestStop = stop.stop_name;
                            }
                        }

                        textNearestDist.setText(AppData.formatDistance(prefs, closestStopDist));

                        textNearestStop.setVisibility(View.VISIBLE);
                        textNearestStop.setText("to " + closestStop);
                    }
                });
            }
            catch (SecurityException e) {}
        }

    }
}
