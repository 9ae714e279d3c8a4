/*
 * Loads and lists the scheduled departures of one stop on one date, both taken from intent extras
 * with the date as yyyyMMdd text. onCreate makes a single stopschedule call; on success setUpList
 * sorts and binds the rows, and the progress bar hides either way. Tapping a row opens trip
 * details for that trip with the stop highlighted.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

public class StopScheduleActivity extends AppCompatActivity {
    /**
     * Read in onCreate and passed to formatMtdTime when each row's time is shown.
     */
    SharedPreferences preferences;
    String mtdDate;
    String stopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_schedule);
        // On restart the extras are not read and no request is made.
        if (AppData.needsRestart(this))
            return;

        mtdDate = getIntent().getStringExtra("date");
        stopId = getIntent().getStringExtra("stop");
        setTitle("Schedule for " + getIntent().getStringExtra("stop_name"));

        preferences = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
        ProgressBar reloadBar = findViewById(R.id.stop_schedule_progress);
        AppData.doSyndicateCall("stopschedule", "date=" + mtdDate + "&stop=" + stopId, SynScheduledDeparturesResponse.class,
                resp -> {
                    setUpList(resp.scheduled_departures);
                    reloadBar.setVisibility(View.GONE);
                },
                err -> {
                    reloadBar.setVisibility(View.GONE);
                    Toast.makeText(StopScheduleActivity.this, "Failed to load schedule", Toast.LENGTH_SHORT).show();
                });
    }

    void setUpList(SynScheduledDeparture[] departures) {
        // Sorts in place by depart time, wrapping each value in a temporary SynTripEndpoint only
        // to reuse its compareTo ordering.
        Arrays.sort(departures, (x, y) -> {
            SynTripEndpoint xe = new SynTripEndpoint();
            xe.time = x.depart;

            SynTripEndpoint ye = new SynTripEndpoint();
            ye.time = y.depart;

            return xe.compareTo(ye);
        });

        ListView scheduleList = findViewById(R.id.scheduleList);
        scheduleList.setAdapter(new SimpleListAdapter<SynScheduledDeparture>(departures) {
            @Override
            public View createControlForObject(final SynScheduledDeparture obj, View current, ViewGroup parent) {
                if (current == null) {
                    // Recycled rows are reused; color, both labels and the click listener are all
                    // reset below.
                    current = getLayoutInflater().inflate(R.layout.control_bus_time_board, parent, false);
                }

                current.setBackgroundColor(Color.parseColor("#" + obj.route.color));

                int textColor = Color.parseColor("#" + obj.route.text_color);

                TextView lbl = current.findViewById(R.id.busBoardRoute);
                lbl.setTextColor(textColor);
                // The route label comes from MapsActivity.busName with direction and route, not
                // from a headsign.
                lbl.setText(MapsActivity.busName(obj.direction, obj.route));

                lbl = current.findViewById(R.id.busTimeBacking);
                lbl.setText(AppData.formatMtdTime(preferences, obj.depart) + " from " + obj.stop.stop_name);
                lbl.setTextColor(textColor);

                current.setOnClickListener(view -> {
                    Intent it = new Intent(StopScheduleActivity.this, TripDetailsActivity.class);
                    // Sends the trip, the route as JSON and this stop's id for highlighting.
                    it.putExtra("trip", obj.trip);
                    it.putExtra("route", AppData.toJson(obj.route));
                    it.putExtra("highlight_stop_id", obj.stop.stop_id);
                    StopScheduleActivity.this.startActivity(it);
                });
                return current;
            }
        });
    }
}
