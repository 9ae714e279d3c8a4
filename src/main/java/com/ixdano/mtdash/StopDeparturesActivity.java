/*
 * Shows live departures for one stop, which arrives as JSON under the "stop" extra and is parsed
 * again on every resume. onResume starts two timers. One posts to timerHandler each minute, which
 * reruns doBusUpdate to fetch, dedupe, sort and show departures. The other posts every five
 * seconds to a handler that only prunes long-past rows from the current adapter. onPause cancels
 * both timers, and pull-to-refresh calls doBusUpdate directly.
 */
package com.ixdano.mtdash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class StopDeparturesActivity extends AppCompatActivity {

    /**
     * Timer tasks run on the Timer's own thread, so they only post here; this main-looper handler
     * then starts the fetch, which touches views. The null checks skip the update when onCreate
     * returned early or no stop is set.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (refresher != null && stop != null)
                doBusUpdate();
        }
    };
    /**
     * Built in onCreate around the departures list; it receives the five-second pruning ticks.
     */
    private Handler estimatedMinsHandler;

    private SynStopGroup stop;
    /**
     * Both timers are created in onResume and cancelled and nulled in onPause, so they exist only
     * while the activity is in the foreground.
     */
    private Timer timer;
    private Timer estimatedMinsTimer;
    private SwipeRefreshLayout refresher;

    /**
     * Has the public void (View) signature Android needs for a layout click handler; only the stop
     * id, not the whole stop, goes to the map.
     */
    public void onButtonShowMap(View view) {
        Intent it = new Intent(StopDeparturesActivity.this, MapsActivity.class);
        it.putExtra("stop", stop.stop_id);
        startActivity(it);
    }

    public static void addCriticalMessage(Context context, SpannableStringBuilder sb, SynDeparturesResponse resp) {
        // Null and empty messages add nothing, not even the separating space.
        if (resp.critical_message != null && !"".equals(resp.critical_message)) {
            sb.append(" ");
            addSpannedMessage(sb, resp.critical_message, context.getResources().getColor(R.color.important_message));
        }
    }

    public static void addSpannedMessage(SpannableStringBuilder sb, String message, int color) {
        // Recording the length before appending makes the span cover only the new text; exclusive
        // bounds keep later appends from taking the color.
        int start = sb.length();
        sb.append(message);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    static Handler createHandlerForListViewDepartureRefresh(ListView depListView) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Returns early when no adapter is set yet, as before the first fetch completes.
                // Otherwise the rows are filtered again against the current time, so a departure
                // drops out once it is 15 minutes past without a new network call.
                SimpleListAdapter<SynDeparture> adapter = (SimpleListAdapter<SynDeparture>) depListView.getAdapter();
                if (adapter == null) return;

                adapter.setItems(removeLongGoneDepartures(adapter.getItems()));
            }
        };
    }

    /**
     * Shows the spinner, then on success dedupes and sorts the response's departures, rebuilds the
     * list and writes the refresh time plus any critical message; both outcomes clear the spinner.
     * A null location leaves the response order to decide which duplicate is kept.
     */
    private void doBusUpdate() {
        refresher.setRefreshing(true);
        AppData.doSyndicateCall("departures", "specific=1&stops=" + stop.stop_id, SynDeparturesResponse.class,
                resp -> {
                    fillDeparturesList(StopDeparturesActivity.this.findViewById(R.id.stop_departures_listview), sortDepartures(getUniqueDepartures(resp.departures, null)), this);
                    TextView lblLastRefresh = StopDeparturesActivity.this.findViewById(R.id.stop_departures_last_refresh);
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append("Data provided by CUMTD. Last refreshed ").append(AppData.getCurrentTime()).append(".");
                    addCriticalMessage(this, sb, resp);
                    lblLastRefresh.setText(sb);
                    StopDeparturesActivity.this.refresher.setRefreshing(false);
                },
                err -> {
                    Toast.makeText(this, "Failed to refresh departures list", Toast.LENGTH_SHORT).show();
                    refresher.setRefreshing(false);
                });
    }

    /**
     * Sets a new adapter on every call rather than updating the old one, after first dropping
     * departures more than 15 minutes gone.
     */
    public static void fillDeparturesList(ListView list, SynDeparture[] departures, Activity context) {
        list.setAdapter(new SimpleListAdapter<SynDeparture>(removeLongGoneDepartures(departures)) {
            @Override
            public View createControlForObject(final SynDeparture departure, View child, ViewGroup parent) {
                Date now = Calendar.getInstance().getTime();

                // Reuses the recycled row when given one; colors, labels, tag and listener are all
                // overwritten below, so no stale data survives reuse.
                if (child == null) {
                    child = LayoutInflater.from(context).inflate(R.layout.control_bus_time_board, parent, false);
                }

                child.setPadding(8, 0, 0, 0);
                child.setBackgroundColor(Color.parseColor("#" + departure.route.color));

                int busTextColor = Color.parseColor("#" + departure.route.text_color);

                TextView lbl = child.findViewById(R.id.busBoardRoute);
                lbl.setText(departure.headsign);
                lbl.setTextColor(busTextColor);

                lbl = child.findViewById(R.id.busTimeBacking);
                lbl.setText(departure.describeRelativeDepartureTime(now) + " from " + departure.stop.stop_name);
                lbl.setTextColor(busTextColor);

                // The listener reads the departure back from the tag and sends it as JSON under
                // the "departure" extra.
                child.setTag(departure);
                child.setOnClickListener(v -> {
                    Intent it = new Intent(context, DepartureDetailsActivity.class);
                    it.putExtra("departure", AppData.toJson(v.getTag()));
                    v.getContext().startActivity(it);
                });

                return child;
            }
        });
    }

    /**
     * Keeps the first departure for each key built from the route id plus vehicle, trip and
     * headsign where non-null; route "A", vehicle "7", no trip and headsign "North" give
     * "A/7/North". With a location the array is first sorted in place by distance to each
     * departure's stop, so the nearest copy of a duplicate wins.
     */
    static SynDeparture[] getUniqueDepartures(SynDeparture[] departures, LatLng currentLocation) {
        if (currentLocation != null) Arrays.sort(departures, (x, y) -> Double.compare(StopsActivity.getDistanceTo(currentLocation, x.stop.getLatLng()), StopsActivity.getDistanceTo(currentLocation, y.stop.getLatLng())));
        List<SynDeparture> parts = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        for (SynDeparture di : departures) {
            String key = di.route.id;
            if (di.vehicle!=null) key = key + "/" + di.vehicle;
            if (di.trip!=null) key = key + "/" + di.trip;
            if (di.headsign!=null) key = key + "/" + di.headsign;
            if (keys.contains(key)) continue;

            parts.add(di);
            keys.add(key);
        }

        return parts.toArray(new SynDeparture[0]);
    }

    static SynDeparture[] removeLongGoneDepartures(SynDeparture[] departures) {
        List<SynDeparture> parts = new ArrayList<>();
        Date now = Calendar.getInstance().getTime();

        for (SynDeparture di : departures) {
            // Strictly greater than -15: a departure 14 minutes past stays, one 15 minutes past is
            // dropped.
            if (di.getRelativeDepartureMinutes(now) > -15) parts.add(di);
        }

        return parts.toArray(new SynDeparture[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_departures);
        // When a restart is needed the rest of the setup, including refresher and the pruning
        // handler, is skipped.
        if (AppData.needsRestart(this))
            return;

        refresher = findViewById(R.id.stop_departures_refresher);
        refresher.setOnRefreshListener(this::doBusUpdate);
        estimatedMinsHandler = createHandlerForListViewDepartureRefresh(findViewById(R.id.stop_departures_listview));

        FrameLayout bannerLowerAdLayout = findViewById(R.id.stop_departures_lower_adplaceholder);
        FrameLayout bannerAdLayout = findViewById(R.id.stop_departures_banner_ad);

        // Both ad slots start hidden; only non-pro users get one shown, the lower slot when the
        // "LowerAd" setting is on and the banner slot otherwise.
        bannerLowerAdLayout.setVisibility(View.GONE);
        bannerAdLayout.setVisibility(View.GONE);

        if (!AppData.isPro()) {
            SharedPreferences settings = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
            if (settings.getBoolean("LowerAd", false))
                bannerAdLayout = bannerLowerAdLayout;

            bannerAdLayout.setVisibility(View.VISIBLE);
            AppData.getAd(this, bannerAdLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stop_schedule_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_see_schedule:
                // The picker opens on today's date in the America/Chicago zone. The chosen date is
                // passed as eight digits, yyyyMMdd; picker months are zero-based like Calendar's,
                // so set takes them directly.
                TimeZone tz = TimeZone.getTimeZone("America/Chicago");
                Calendar calendar = Calendar.getInstance(tz);

                DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, month, dayOfMonth);

                    DateFormat internalFormat = new SimpleDateFormat("yyyyMMdd");
                    Intent it = new Intent(StopDeparturesActivity.this, StopScheduleActivity.class);
                    it.putExtra("stop_name", stop.stop_name);
                    it.putExtra("stop", stop.stop_id);
                    it.putExtra("date", internalFormat.format(newDate.getTime()));
                    startActivity(it);
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                return true;
            case R.id.action_retrieve_stop_id:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setPositiveButton("Cool", null);
                ad.setMessage("Internal ID: " + stop.stop_id + "\r\nStop code: " + stop.code);
                ad.create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The two timers are created together in onResume, so a non-null timer means
        // estimatedMinsTimer is set too.
        if (timer != null) {
            timer.cancel();
            estimatedMinsTimer.cancel();
        }

        timer = estimatedMinsTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppData.waitingForRestart())
            return;

        // Parsed before the timers start, so the handlers already have a stop.
        stop = AppData.fromJson(getIntent().getStringExtra("stop"), SynStopGroup.class);
        setTitle("Departures from " + stop.stop_name);

        timer = new Timer();
        // Zero delay makes the first fetch happen right on resume, then every 60000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                StopDeparturesActivity.this.timerHandler.obtainMessage().sendToTarget();
            }
        }, 0, 60000);

        estimatedMinsTimer = new Timer();
        // Pruning runs every 5000 ms, far more often than fetches, so stale rows vanish between
        // refreshes.
        estimatedMinsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                estimatedMinsHandler.obtainMessage().sendToTarget();
            }
        }, 0, 5000);
    }

    /**
     * Sorts in place with SynDeparture.expectedTimeComparator and returns the same array for
     * chaining.
     */
    public static SynDeparture[] sortDepartures(SynDeparture[] departures) {
        Arrays.sort(departures, SynDeparture.expectedTimeComparator);
        return departures;
    }
}
