package com.ixdano.mtdash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdano.mtdash.stubserver.SyndicateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: runs the app in its host here (Robolectric) against the stand-in server.
 * It launches MainActivity as the launcher does, with the location permission and a fix near the
 * Illini Union, lets the check-in and the first refresh finish, and prints the main screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SyndicateServer server = SyndicateServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MTDash_Settings", Context.MODE_PRIVATE).edit().putString("SyndicateUrl", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.1092);
        fix.setLongitude(-88.2272);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent restart = waitFor(() -> shadowOf(app).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ListView list = main.findViewById(R.id.nearbyDepartures);
        waitFor(() -> list.getAdapter());
        print(main.getWindow().getDecorView(), "");
        server.stop();
    }

    private interface Check<T> {
        T get();
    }

    private static <T> T waitFor(Check<T> check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = check.get();
            if (result != null) return result;
            Thread.sleep(10);
        }
        throw new IllegalStateException("the app did not answer in time");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.print(indent + "- ");
                print(list.getAdapter().getView(i, null, list), "");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
