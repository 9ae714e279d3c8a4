/*
 * Exercises the app's start-up handshake with the server through MainActivity. A first launch
 * registers an installation id, fills the stop cache and relaunches itself. A later launch checks
 * in again with the same id. A failed check-in shows a toast and leaves the cache empty until a
 * retry succeeds.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartRegistersThenRestartsAndSecondStartChecksIn() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch is expected to start another MainActivity rather than show data; the
        // captured Intent is replayed below to open the relaunched screen.
        Intent restart = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(AppData.waitingForRestart());
        String key = prefs.getString("SyndicateUserId", null);
        assertTrue(key != null && AppData.cachedStops.length > 0);

        MainActivity main = start(MainActivity.class, restart);
        TextView label = main.findViewById(R.id.updatedLabel);
        waitFor(() -> label.getText().toString().startsWith("Data provided by CUMTD. Last refreshed"));

        // After pauseStarted and setUpApp the stored id must come back unchanged, showing that the
        // second start checks in with the existing key instead of registering a new one.
        pauseStarted();
        setUpApp();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(key, prefs.getString("SyndicateUserId", null));
        assertTrue(AppData.cachedStops.length > 0);
        String about = ((TextView) start(AboutActivity.class, new Intent()).findViewById(R.id.TextAboutMTDash)).getText().toString();
        assertTrue(about, about.startsWith("MTDash by") && about.endsWith("\r\nInstallation ID: " + key));
    }

    @Test
    public void failedCheckInToastsAndNextStartRetries() {
        // Port 1 on the loopback address serves as a server that refuses connections, so the
        // check-in fails.
        prefs.edit().putString("SyndicateUrl", "http://127.0.0.1:1/").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Couldn't reach the MTDash server - please check your connection and try again", waitFor(ShadowToast::getTextOfLatestToast));
        assertNull(AppData.cachedStops);

        prefs.edit().putString("SyndicateUrl", server.url()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertTrue(AppData.cachedStops.length > 0);
    }
}
