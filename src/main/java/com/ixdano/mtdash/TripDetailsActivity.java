/*
 * Shows one trip's stops and departure times. onCreate reads the trip id and the JSON route from
 * the intent and requests tripdetails; the success callback stores the response and calls
 * onSyndicateDataReady to fill the header and the list. Each row shows a stop, its departure time,
 * any vehicle and a favorite marker, and tapping it opens StopDeparturesActivity for the stop
 * group that holds that stop. An optional highlight_stop_id extra bolds that stop and scrolls to
 * it. The map button stays disabled until a response with a shape arrives, and then opens
 * MapsActivity with the shape, route and stop times.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class TripDetailsActivity extends AppCompatActivity
{
    SharedPreferences prefs;
    SynRoute route;
    /**
     * Set only by the success callback; onShowMapButton reads it, which is sound because the
     * button is enabled only after it is set.
     */
    SynTripDetailsResponse response;

    private void onSyndicateDataReady()
    {
        ((TextView)findViewById(R.id.detailsShape)).setText(response.trip.block);
        ((TextView)findViewById(R.id.detailsAuthority)).setText(response.trip.direction);
        TextView headsignView = findViewById(R.id.detailsHeadsign);
        headsignView.setText(response.trip.headsign);
        // Captured so that every row's stop name uses the headsign's current text color.
        int color = headsignView.getCurrentTextColor();

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        ListView list = findViewById(R.id.listView);
        list.setVisibility(View.VISIBLE);

        TypeToken<ArrayList<String>> typeToken = new TypeToken<ArrayList<String>>() {};
        // Favorites are a JSON array of stop group ids, which is empty when the key is unset.
        ArrayList<String> favs = new Gson().fromJson(prefs.getString("FavoriteStops", "[]"), typeToken.getType());

        String highlightedStopId = getIntent().hasExtra("highlight_stop_id")
                ? getIntent().getStringExtra("highlight_stop_id") : null;

        SimpleListAdapter<SynTripStop> adapter = new SimpleListAdapter<SynTripStop>(response.times) {
            public View createControlForObject(SynTripStop item, View view, ViewGroup parent) {
                // Rows are recycled, so every attribute set below is set in both branches to clear
                // values left over from an earlier row.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.route_departure, parent, false);
                }
                TextView nameView = view.findViewById(R.id.cardHeadline);
                nameView.setText(item.stop.stop_name);
                nameView.setTextColor(color);
                if ((highlightedStopId != null) && highlightedStopId.equals(item.stop.stop_id)) {
                    nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                }
                else {
                    // Typeface.create with NORMAL strips the bold a recycled row may still carry
                    // before it is applied.
                    nameView.setTypeface(Typeface.create(nameView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                }

                TextView directionView = view.findViewById(R.id.cardDirection);
                directionView.setText("departs at " + AppData.formatMtdTime(prefs, item.depart));

                TextView vehicleView = view.findViewById(R.id.cardVehicle);
                if (item.vehicle == null) {
                    vehicleView.setVisibility(View.GONE);
                }
                else {
                    vehicleView.setText("last known location of vehicle " + item.vehicle);
                    vehicleView.setVisibility(View.VISIBLE);
                }

                View favoriteView = view.findViewById(R.id.cardImage);
                // The stop id must be a key in AppData.stopPoints; the star shows when that stop's
                // group id is among the favorites.
                String stopGroupId = AppData.stopPoints.get(item.stop.stop_id).group_id;
                favoriteView.setVisibility(favs.contains(stopGroupId) ? View.VISIBLE : View.GONE);

                view.setTag(item);
                // Searches the cached stop groups for the one that contains this stop point; the
                // inner break leaves only the points loop, so the outer check ends the group loop
                // as well.
                view.setOnClickListener((tappedView) -> {
                    SynStopGroup foundStopGroup = null;
                    for (SynCacheStopGroup csg : AppData.cachedStops) {
                        for (SynStop point : csg.points) {
                            if (point.stop_id.equals(item.stop.stop_id)) {
                                foundStopGroup = csg.group;
                                break;
                            }
                        }
                        if (foundStopGroup != null) break;
                    }

                    // A stop that is not in the cache opens nothing.
                    if (foundStopGroup == null) return;

                    Intent descendIntent = new Intent(TripDetailsActivity.this, StopDeparturesActivity.class);
                    descendIntent.putExtra("stop", AppData.toJson(foundStopGroup));

                    startActivity(descendIntent);
                });

                return view;
            }
        };
        list.setAdapter(adapter);

        if (highlightedStopId != null) {
            // Scrolls to the first matching stop, keeping up to three rows above it: a match at
            // index 5 shows from index 2, 35 px down, and a match at index 1 clamps to 0.
            for (int i = 0; i < response.times.length; ++i) {
                if (response.times[i].stop.stop_id.equals(highlightedStopId)) {
                    // prefer showing an item not at the exact top of the list
                    int showAt = Math.max(0, i - 3);
                    list.setSelectionFromTop(showAt, 35);
                    break;
                }
            }
        }

        // The list still renders; the toast only flags a missing headsign or an empty stop list.
        if ((response.trip.headsign == null) || (response.times.length == 0)) {
            Toast.makeText(this, "No information could be found for this trip", Toast.LENGTH_LONG).show();
        }

        if (response.trip.shape != null) {
            findViewById(R.id.showMapButton).setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_details);
        // When AppData.needsRestart reports true, setup stops here and no request is made.
        if (AppData.needsRestart(this))
            return;

        setTitle("Trip Details");
        findViewById(R.id.showMapButton).setEnabled(false);

        String tripId = getIntent().getStringExtra("trip");
        // The route arrives as JSON; its id is both shown and sent with the request.
        route = AppData.fromJson(getIntent().getStringExtra("route"), SynRoute.class);
        ((TextView)findViewById(R.id.detailsRouteName)).setText(route.id);
        prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);

        AppData.doSyndicateCall("tripdetails", "trip=" + AppData.urlEncode(tripId) + "&route=" + AppData.urlEncode(route.id),
                SynTripDetailsResponse.class,
                (data) -> {
                    response = data;
                    onSyndicateDataReady();
                },
                (error) -> {
                    Toast.makeText(this, "Couldn't download trip details - please go back and try again", Toast.LENGTH_LONG).show();
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.detailsShape)).setText("unknown");
                    ((TextView)findViewById(R.id.detailsAuthority)).setText("unknown");
                    ((TextView)findViewById(R.id.detailsHeadsign)).setText("unknown");
                });
    }

    public void onShowMapButton(View ignored)
    {
        Intent descendIntent = new Intent(TripDetailsActivity.this, MapsActivity.class);
        descendIntent.putExtra("shape", response.trip.shape);
        descendIntent.putExtra("route", getIntent().getStringExtra("route"));
        // Stop times go as JSON, and the route extra is forwarded unchanged from this activity's
        // own intent.
        descendIntent.putExtra("departures", AppData.toJson(response.times));

        startActivity(descendIntent);
    }
}
