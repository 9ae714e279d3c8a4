/*
 * Shows one departure passed in as JSON and offers its trip and its route map. After the
 * needsRestart check, the departure is decoded once and kept in a field. Both button handlers read
 * that field to build the next screen's intent.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class DepartureDetailsActivity extends AppCompatActivity {

    private SynDeparture departure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the check, so the screen has its view even while the app waits
        // to restart.
        setContentView(R.layout.activity_departure_details);

        if (AppData.needsRestart(this)) {
            return;
        }

        setTitle("Departure Details");
        departure = AppData.fromJson(getIntent().getStringExtra("departure"), SynDeparture.class);
        SharedPreferences prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);

        // Both times follow the RawTime setting, and the relative part is measured from the
        // current time. Lines are joined with CRLF.
        String text = departure.route.name + " - " + departure.headsign
                + "\r\nFrom " + departure.stop.stop_name
                + "\r\nScheduled: " + AppData.formatMtdTime(prefs, departure.scheduled)
                + "\r\nExpected: " + AppData.formatMtdTime(prefs, departure.expected)
                + " (" + departure.describeRelativeDepartureTime(Calendar.getInstance().getTime()) + ")";
        if (departure.vehicle != null) {
            text += "\r\nVehicle " + departure.vehicle;
        }
        ((TextView) findViewById(R.id.departureDetailsText)).setText(text);

        // Without a shape there is nothing to draw, so the map button is hidden.
        findViewById(R.id.departureDetailsMapButton).setVisibility(departure.shape != null ? View.VISIBLE : View.GONE);
    }

    public void onButtonShowTrip(View view) {
        Intent intent = new Intent(this, TripDetailsActivity.class);
        // The route travels as JSON, and the departure's stop id goes along as highlight_stop_id.
        intent.putExtra("trip", departure.trip);
        intent.putExtra("route", AppData.toJson(departure.route));
        intent.putExtra("highlight_stop_id", departure.stop.stop_id);
        startActivity(intent);
    }

    public void onButtonShowMap(View view) {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("shape", departure.shape);
        intent.putExtra("route", AppData.toJson(departure.route));
        intent.putExtra("trip", departure.trip);
        startActivity(intent);
    }
}
