/*
 * Holds the app's process-wide state and helpers as static members. Screens call needsRestart
 * first: while the stop cache is empty it sends one register or checkin call. finishCheckin then
 * fills cachedStops, stopPoints, admin and cachedTown and restarts MainActivity in a fresh task.
 * doSyndicateCall builds each server URL from the saved base, the call name, the parameters and
 * the saved user key, then turns the answer into the requested type. It needs appContext, which
 * only needsRestart assigns, so needsRestart must run before any server call.
 */
package com.ixdano.mtdash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's shared state: the stop cache loaded at start, server calls, formatting and ads.
 */
class AppData {
    static SynCacheStopGroup[] cachedStops;
    static HashMap<String, SynStopWithParent> stopPoints;
    static NavTown cachedTown;
    static boolean admin;
    static String syndicateUserId;

    // Free build: nothing in the app sets this; only a test may.
    static boolean pro = false;

    private static final Gson gson = new Gson();
    private static Context appContext;
    private static RequestQueue queue;
    private static boolean waiting;
    private static boolean requestPending;

    /**
     * Returns false once the cache is loaded, so the caller goes on; otherwise returns true and
     * the caller must stop building its screen. While a request is out, repeated calls send
     * nothing more; on failure requestPending is cleared so the next call retries.
     */
    static boolean needsRestart(Activity activity) {
        appContext = activity.getApplicationContext();
        if (cachedStops != null)
            return false;

        waiting = true;
        if (requestPending)
            return true;
        requestPending = true;

        SharedPreferences prefs = appContext.getSharedPreferences("MTDash_Settings", Context.MODE_PRIVATE);
        syndicateUserId = prefs.getString("SyndicateUserId", null);
        Response.ErrorListener onError = error -> {
            requestPending = false;
            Toast.makeText(appContext, "Couldn't reach the MTDash server - please check your connection and try again", Toast.LENGTH_LONG).show();
        };
        // A saved key means the device registered before; without one, register obtains it and
        // stores it before the cache is built.
        if (syndicateUserId == null) {
            doSyndicateCall("register", SynRegisterResponse.class, response -> {
                prefs.edit().putString("SyndicateUserId", response.key).apply();
                // apply writes in the background, so the key is also set in memory at once and
                // later calls carry it.
                syndicateUserId = response.key;
                finishCheckin(response);
            }, onError);
        } else {
            // finishCheckin takes a SynCheckinResponse and the register answer is passed to it as
            // well, so both answers share these fields.
            doSyndicateCall("checkin", SynCheckinResponse.class, AppData::finishCheckin, onError);
        }
        return true;
    }

    /**
     * Groups are indexed by their stop_id so each point can be attached through its group_id. A
     * point whose group_id matches no group stays in stopPoints but joins no group. With duplicate
     * ids, the later entry wins in both maps.
     */
    private static void finishCheckin(SynCheckinResponse response) {
        HashMap<String, SynCacheStopGroup> groups = new HashMap<>();
        SynCacheStopGroup[] stops = new SynCacheStopGroup[response.stop_groups.length];
        for (int i = 0; i < stops.length; i++) {
            stops[i] = new SynCacheStopGroup();
            stops[i].group = response.stop_groups[i];
            groups.put(stops[i].group.stop_id, stops[i]);
        }
        stopPoints = new HashMap<>();
        for (SynStopWithParent point : response.stop_points) {
            stopPoints.put(point.stop_id, point);
            SynCacheStopGroup group = groups.get(point.group_id);
            if (group != null)
                group.points.add(point);
        }
        admin = response.admin;
        cachedTown = gson.fromJson(new InputStreamReader(appContext.getResources().openRawResource(R.raw.town), StandardCharsets.UTF_8), NavTown.class);
        // Assigned last because needsRestart and the tests check this field: it turns non-null
        // only once stopPoints, admin and cachedTown are filled.
        cachedStops = stops;

        requestPending = false;
        waiting = false;
        // NEW_TASK is required because appContext is not an activity; CLEAR_TASK drops the screens
        // that were waiting, so the app starts over from MainActivity.
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    static boolean waitingForRestart() {
        return waiting;
    }

    static <T> void doSyndicateCall(String call, Class<T> cls, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        doSyndicateCall(call, null, cls, listener, errorListener);
    }

    /**
     * params must already be URL-encoded; only the key is encoded here. With params and a key the
     * URL ends in "?stops=IT&key=…". With only a key it ends in "?key=…", and with neither it ends
     * in "?".
     */
    static <T> void doSyndicateCall(String call, String params, Class<T> cls, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        SharedPreferences prefs = appContext.getSharedPreferences("MTDash_Settings", Context.MODE_PRIVATE);
        // The saved SyndicateUrl, when present, overrides the string resource.
        String url = prefs.getString("SyndicateUrl", appContext.getString(R.string.syndicate_url)) + call + "?";
        if (params != null)
            url += params;
        if (syndicateUserId != null)
            url += (params != null ? "&" : "") + "key=" + urlEncode(syndicateUserId);

        StringRequest request = new StringRequest(url, body -> {
            T result;
            try {
                // String.class gets the body unchanged. An empty body makes Gson return null and
                // malformed JSON throws; both reach the error listener as "JSON parsing failed",
                // so the listener never sees null.
                result = cls == String.class ? cls.cast(body) : gson.fromJson(body, cls);
            } catch (JsonSyntaxException e) {
                result = null;
            }
            if (result == null)
                errorListener.onErrorResponse(new VolleyError("JSON parsing failed"));
            else
                listener.onResponse(result);
        }, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is decoded as UTF-8 whatever charset the headers name; cache headers
                // still come from the response.
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // Created on first use and shared by all later calls.
        if (queue == null)
            queue = Volley.newRequestQueue(appContext);
        queue.add(request);
    }

    static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Form encoding, so a space becomes "+": "a b" gives "a+b".
     */
    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String formatMtdTime(SharedPreferences prefs, String time) {
        return formatMtdTime(prefs.getBoolean("RawTime", false), time);
    }

    /**
     * Takes "HH:MM:SS" (hours past 23 after midnight) or a date-time such as
     * "2026-12-17T08:05:00-06:00", and gives "HH:MM" when raw, else "h:mm AM/PM".
     */
    static String formatMtdTime(boolean rawTime, String time) {
        // Without a 'T', indexOf gives -1 and the whole string is split. In the date-time form the
        // third part also holds the offset, but only the first two parts are read.
        String[] parts = time.substring(time.indexOf('T') + 1).split(":");
        if (rawTime)
            return parts[0] + ":" + parts[1];
        // Example "24:15:00": 24 % 12 is 0, so 12 is shown, and 24 % 24 is 0, under 12, so the
        // result is "12:15 AM". "13:05:00" gives "1:05 PM".
        int hours = Integer.parseInt(parts[0]);
        int shown = hours % 12 == 0 ? 12 : hours % 12;
        return shown + ":" + parts[1] + (hours % 24 < 12 ? " AM" : " PM");
    }

    /**
     * Below 0.1 mi (about 161 m) feet are shown: 30 m is 98.4 ft, shown as "98 ft". Metric
     * switches to km at 1000 m, so 1500 m gives "1.5 km". Locale.US keeps the decimal point a dot.
     */
    static String formatDistance(SharedPreferences prefs, double metres) {
        if (prefs.getBoolean("MetricDistance", false)) {
            if (metres < 1000)
                return Math.round(metres) + " m";
            return String.format(Locale.US, "%.1f km", metres / 1000);
        }
        double miles = metres / 1609.344;
        if (miles < 0.1)
            return Math.round(metres * 3.28084) + " ft";
        return String.format(Locale.US, "%.1f mi", miles);
    }

    static String getCurrentTime() {
        return DateFormat.getTimeInstance().format(new Date());
    }

    /**
     * Takes hex without the "#"; Color.parseColor throws IllegalArgumentException for text it
     * can't read.
     */
    static int parseColor(String hex) {
        return Color.parseColor("#" + hex);
    }

    static int parseColorWithDefault(String hex, int def) {
        if (hex == null)
            return def;
        try {
            return parseColor(hex);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    static boolean isPro() {
        return pro;
    }

    /**
     * Replaces whatever the container holds with a new banner and requests an ad.
     */
    static void getAd(Activity activity, ViewGroup container) {
        if (isPro())
            return;
        AdView adView = new AdView(activity);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
