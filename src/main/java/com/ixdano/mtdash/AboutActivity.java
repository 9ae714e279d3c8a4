/*
 * Shows a static about screen. After the layout is inflated it stops early when AppData reports a
 * restart is needed. Otherwise it builds one text block whose product name and ad sentence depend
 * on the pro flag, appends the installation ID, and puts the result into a single TextView.
 */
package com.ixdano.mtdash;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Returning here leaves the inflated layout on screen with its text never set.
        if (AppData.needsRestart(this)) {
            return;
        }

        // Paragraphs are separated by CRLF pairs. isPro is checked twice, once for the title and
        // once for the ad sentence, and AppData.syndicateUserId is appended last.
        String aboutText = (AppData.isPro() ? "MTDash Pro" : "MTDash") + " by Alex Morgan.\r\n\r\nAll bus information is provided by the Champaign-Urbana Mass Transit District (CUMTD). You can visit their web site at mtd.org (formerly cumtd.com). To reduce load on MTD servers, this app requests data from an MTDash-specific server, which only contacts MTD servers if it does not already have recent information. See transitapp.example/privacy for how your location information is used.\r\n\r\nMaps are rendered with the Google Maps SDK. " + (AppData.isPro() ? "Google ads are disabled because you have the Pro version - thanks!" : "Ads are selected by Google.") + "\r\n\r\nBuildings and their locations are from openstreetmap.org, fetched from Overpass Turbo at overpass-turbo.eu. The data is available under the Open Database License. You can download the MTDash map data at transitapp.example/opendata.\r\n\r\nMTDash was originally created as a project for the CS 125 project fair in Spring 2018. The prototype was built with assistance from Sam Taylor. Additional thanks to Chris Parker, the professor for CS 125." + "\r\n\r\nServer API version: 1" + "\r\nInstallation ID: " + AppData.syndicateUserId;

        TextView textPub = findViewById(R.id.TextAboutMTDash);
        textPub.setText(aboutText);
    }
}
