/*
 * Lets the user store a simulated location as a "lat,lng" string in the MTDash_Settings
 * preferences, and gives other code a static helper that returns that value in place of a real
 * location. The set button writes the string only after it passes validation, and the clear button
 * removes it and empties the box. The helper reads the preference on each call, so a change
 * applies at the next lookup.
 */
package com.ixdano.mtdash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

public class TestingActivity extends AppCompatActivity
{
    TextView coordsBox;
    SharedPreferences prefs;

    /**
     * Falls back to realLocation when the setting is missing, does not split into exactly two
     * comma-separated parts, or fails to parse; "40.11,-88.22" yields that LatLng.
     */
    public static LatLng getLocationWithSimulation(LatLng realLocation, Context context)
    {
        String[] parts = context.getSharedPreferences("MTDash_Settings", Context.MODE_PRIVATE).getString("SimulatedLocation", "").split(",");
        if (parts.length != 2) return realLocation;
        try {
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (NumberFormatException e) {
            return realLocation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        coordsBox = findViewById(R.id.coordinatesBox);
        prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
        if (prefs.contains("SimulatedLocation")) {
            coordsBox.setText(prefs.getString("SimulatedLocation", ""));
        }
        setTitle("Advanced");
    }

    public void onButtonSet(View ignored)
    {
        String coords = coordsBox.getText().toString();
        String[] parts = coords.split(",");
        if (parts.length != 2) return;

        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);

            // Only coordinates whose whole-degree parts are 40 and -88 are accepted; the cast
            // truncates toward zero, so -88.9 passes but -89.0 does not.
            if ((int)lat != 40 || (int)lng != -88) return;
        } catch (NumberFormatException e) { return; }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SimulatedLocation", coords);
        editor.apply();
        Toast.makeText(this, "Simulated location set", Toast.LENGTH_SHORT).show();
    }
    public void onButtonClear(View ignored)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("SimulatedLocation");
        editor.apply();

        coordsBox.setText("");
        Toast.makeText(this, "Simulated location cleared", Toast.LENGTH_SHORT).show();
    }
}
