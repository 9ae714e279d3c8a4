/*
 * Base for the Robolectric tests. Before each test it resets every mutable AppData static, points
 * the saved server URL at the test server and feeds a location fix; after each test it pauses
 * every screen it started. Helpers run the main looper until asynchronous Volley answers arrive,
 * load the stop cache through the normal check-in path, read text, click buttons by label and
 * start fully set-up screens.
 */
package com.ixdano.mtdash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdano.mtdash.stubserver.SyndicateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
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
    final List<ActivityController<?>> started = new ArrayList<>();
    long fixTime;

    @Before
    public void setUpApp() throws Exception {
        // Started on the first test and then shared by every later one.
        if (server == null) server = SyndicateServer.start(0);
        // Statics outlive a test, so without this reset a later test would find the cache loaded
        // and a key already set. Non-final object fields go to null and boolean fields to false;
        // final fields such as gson are left alone.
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
        // doSyndicateCall reads SyndicateUrl first, so every call goes to the test server.
        prefs.edit().putString("SyndicateUrl", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        giveLocation(40.1092, -88.2272);
    }

    /** Pauses what the test started, so the screens' timers stop posting to the next test. */
    @After
    public void pauseStarted() {
        started.forEach(ActivityController::pause);
        started.clear();
    }

    void giveLocation(double lat, double lon) {
        giveLocation(lat, lon, 10);
    }

    /** Each fix a minute after the last, as location updates are taken at most once an interval. */
    void giveLocation(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // fixTime starts at 0 and grows by 60 s in nanoseconds on each call: 60e9, then 120e9, and
        // so on.
        fix.setElapsedRealtimeNanos(fixTime += 60_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling lets the posted location callbacks run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until check gives a non-null, non-false answer (Volley answers from another thread). */
    static <T> T waitFor(Supplier<T> check) {
        // Polls every 10 ms for up to 15 s, running the main looper each time so callbacks posted
        // there get to run. A false answer counts as not ready, so boolean checks work too.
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
        // finishCheckin sets cachedStops last, so a non-null value means the whole cache is ready.
        waitFor(() -> AppData.cachedStops);
        // Removes the MainActivity start that finishCheckin queued, so later checks of started
        // activities see only the test's own starts.
        shadowOf(app).getNextStartedActivity();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first Button among them is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup runs the screen through create, start and resume. The controller is kept so that
        // pauseStarted can pause it.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
        started.add(controller);
        return controller.get();
    }
}
