package com.ixdano.mtdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartRegistersThenRestartsAndSecondStartChecksIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent restart = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(AppData.waitingForRestart());
        String key = prefs.getString("SyndicateUserId", null);
        assertTrue(key != null && AppData.cachedStops.length > 0);

        MainActivity main = start(MainActivity.class, restart);
        ListView list = main.findViewById(R.id.nearbyDepartures);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        String label = ((TextView) main.findViewById(R.id.updatedLabel)).getText().toString();
        assertTrue(label, label.startsWith("Data provided by CUMTD. Last refreshed"));
    }
}
