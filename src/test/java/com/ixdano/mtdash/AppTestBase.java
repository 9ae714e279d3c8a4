package com.ixdano.mtdash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixdano.mtdash.stubserver.SyndicateServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

/**
 * Shared set-up: the stand-in server in-process on 127.0.0.1, the app pointed at it, a fresh
 * AppData, the location permission and a fix near the Illini Union given through the platform.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static SyndicateServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) server = SyndicateServer.start(0);
        for (Field f : AppData.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            } else if (f.getType() == boolean.class) {
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MTDash_Settings", Context.MODE_PRIVATE);
        prefs.edit().putString("SyndicateUrl", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        giveLocation(40.1092, -88.2272);
    }

    void giveLocation(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper until check gives a non-null, non-false answer (Volley answers from another thread). */
    static <T> T waitFor(Supplier<T> check) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = check.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Loads the stop data as the app does at its start: needsRestart checks in, then restarts. */
    void checkIn() {
        Robolectric.buildActivity(AboutActivity.class).create();
        waitFor(() -> AppData.cachedStops);
        shadowOf(app).getNextStartedActivity();
    }

    <A extends Activity> A start(Class<A> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
    }
}
