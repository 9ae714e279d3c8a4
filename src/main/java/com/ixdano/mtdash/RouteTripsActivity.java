/*
 * Shows the trips of one route, received as JSON in the "route" intent extra, in two tabs: the
 * first lists only active trips, and the second lists all trips with their service IDs. onCreate
 * builds a two-page ViewPager whose adapter records each tab's fragment in tripListFragments, then
 * posts one routetrips request for the current service day. The success callback sorts the trips,
 * hands the same array to both fragments through tripListReady, and switches to the all-trips tab
 * when no trip is active. Each fragment filters and renders the array through a SimpleListAdapter
 * whose rows reread the display settings, so a menu toggle only needs to call rerender on each
 * fragment.
 */
package com.ixdano.mtdash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class RouteTripsActivity extends AppCompatActivity {
    SynRoute route;
    SharedPreferences prefs;
    TabLayout tabLayout;
    /**
     * Filled by SectionsPagerAdapter.instantiateItem, index 0 for the active tab and 1 for the
     * all-trips tab; the download callbacks and the menu handler loop over both entries.
     */
    PlaceholderFragment[] tripListFragments = new PlaceholderFragment[2];

    /**
     * Builds the yyyyMMdd service-day string sent with the request. Times before 06:00 belong to
     * the previous service day, so at 03:30 the calendar is moved back one day before its fields
     * are read; a month of 1 and a day of 5 are then padded to "01" and "05".
     */
    static String getCurrentMtdDate() {
        // MTD uses local time, but anchored to 6 AM instead of 12 AM
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));

        // Calendar.add rolls the month and year over as needed, so the first of a month at this
        // hour becomes the last day of the previous month.
        if (rightNow.get(Calendar.HOUR_OF_DAY) < 6)
            rightNow.add(Calendar.DATE, -1);

        int d = rightNow.get(Calendar.DAY_OF_MONTH);
        int m = rightNow.get(Calendar.MONTH) + 1; // zero-based
        int y = rightNow.get(Calendar.YEAR);

        // we want 20200105, not 2020-1-5
        return y + ((m < 10) ? ("0" + m) : Integer.toString(m)) + ((d < 10) ? ("0" + d) : Integer.toString(d));
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument telling whether all trips are listed
         * or only the active ones.
         */
        private static final String ARG_LIST_ALL = "show_all_trips";
        /**
         * Holds the route JSON, which is forwarded unchanged to TripDetailsActivity when a row is
         * clicked.
         */
        private static final String ARG_ROUTE_JSON = "route_json";

        public PlaceholderFragment() {
        }

        /**
         * Filters the trips for this tab, attaches an adapter that renders each row, and scrolls
         * near the first trip that has not ended yet. The scroll search takes the first match in
         * array order, so it depends on the activity having sorted the array.
         */
        private void finishListSetup(View rootView, SynRouteTrip[] allItems) {
            Context ctx = getContext();
            // The fragment may be detached by the time the download finishes; without a context no
            // settings can be read and no rows inflated, so the list stays empty.
            if (ctx == null)
                return;

            SharedPreferences prefs = ctx.getSharedPreferences("MTDash_Settings", MODE_PRIVATE);

            ListView listView = rootView.findViewById(R.id.tripsList);

            // ARG_LIST_ALL is false for the first tab, so that tab shows only active trips.
            boolean wantActiveOnly = !getArguments().getBoolean(ARG_LIST_ALL);
            ArrayList<SynRouteTrip> items = new ArrayList<>();

            // collect the active trips
            for (SynRouteTrip i : allItems)
            {
                // Trips with a positive active count; in all-trips mode this list is still built,
                // but allItems is left unfiltered.
                if (i.active > 0)
                    items.add(i);
            }

            // if active-only mode, switch to the collected list
            if (wantActiveOnly)
                allItems = items.toArray(new SynRouteTrip[0]);

            // Settings are read inside each row render rather than once here, so
            // notifyDataSetChanged from rerender is enough to apply a toggled menu option.
            SimpleListAdapter<SynRouteTrip> adapter = new SimpleListAdapter<SynRouteTrip>(allItems) {
                @Override
                public View createControlForObject(SynRouteTrip item, View convertView, ViewGroup parent) {
                    boolean rawTime = prefs.getBoolean("RawTime", false);
                    boolean showLandmarks = prefs.getBoolean("TripLandmarks", true);
                    boolean showLength = prefs.getBoolean("TripLength", true);

                    // Recycled rows keep the text and visibility of the trip they last showed,
                    // which is why every view below has its visibility set on each call.
                    if (convertView == null) {
                        // we need to create a new control
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.trips_list_item, parent, false);
                    }

                    convertView.setPadding(8, 0, 0, 0);

                    TextView tv_headsign = convertView.findViewById(R.id.trip_headsign);
                    String headsign = item.headsign;
                    if (!item.direction.equals("N/A"))
                        headsign = item.direction + ": " + headsign;
                    tv_headsign.setText(headsign);

                    TextView tv_start = convertView.findViewById(R.id.trip_start);
                    TextView tv_stopsDuration = convertView.findViewById(R.id.trip_stops_duration);
                    tv_stopsDuration.setVisibility(View.VISIBLE);
                    TextView tv_end = convertView.findViewById(R.id.trip_end);

                    // Details need both a stop count and an origin stop name; trips lacking either
                    // get the placeholder text in the else branch.
                    if (item.stops > 0 && item.origin.stop_name != null) {
                        // trip details are available
                        int startTime = item.origin.getHour() * 60 + item.origin.getMinute();
                        // Times become minutes since midnight: origin 7:50 (470) and terminus 9:05
                        // (545) give a delta of 75, which the next line renders as 1 hr 15 min,
                        // while 40 stays "40 min". Non-breaking spaces keep the duration from
                        // wrapping.
                        int endTime = item.terminus.getHour() * 60 + item.terminus.getMinute();
                        int delta = endTime - startTime;
                        String duration = (delta < 60) ? (delta + "\u00A0min") : ((delta / 60) + "\u00A0hr\u00A0" + (delta % 60) + "\u00A0min");

                        // Trips with no landmark string, with two or fewer stops, or with
                        // landmarks turned off in the menu fall back to the plain summary, which
                        // the length setting can hide entirely.
                        if (item.landmarks == null || item.stops <= 2 || !showLandmarks) {
                            // no landmark list, show the plain summary
                            if (showLength)
                                tv_stopsDuration.setText("serves " + item.stops + " stops over " + duration);
                            else
                                tv_stopsDuration.setVisibility(View.GONE);
                        } else {
                            // condense the list
                            ArrayList<String> formattedLandmarks = new ArrayList<>();
                            String lastAdded = null;
                            // Landmarks are comma separated; for "A\x,A\y,B" the prefixes are A,
                            // A, B and the repeated A is dropped, leaving A then B.
                            for (String lm : item.landmarks.split(",")) {
                                // keep only the part before the first backslash
                                String prefix = lm.split("\\\\")[0];

                                // skip consecutive duplicates
                                if (prefix.equals(lastAdded))
                                    continue;

                                formattedLandmarks.add(prefix);
                                lastAdded = prefix;
                            }
                            // The joined landmarks get the headsign's color; because the span is
                            // inclusive only at its start, the stop count and duration appended
                            // after it keep the view's default color.
                            SpannableStringBuilder delimitedBuilder = new SpannableStringBuilder();
                            delimitedBuilder.append(TextUtils.join(" \u3009", formattedLandmarks));

                            // color the landmarks to differentiate relative to duration
                            delimitedBuilder.setSpan(new ForegroundColorSpan(tv_headsign.getCurrentTextColor()), 0, delimitedBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                            // With length turned off, only the colored landmark chain is shown.
                            if (showLength)
                                delimitedBuilder.append(" (").append(Integer.toString(item.stops)).append("\u00A0stops\u00A0in\u00A0").append(duration).append(")");

                            tv_stopsDuration.setText(delimitedBuilder);
                        }

                        tv_start.setText("departs " + item.origin.stop_name + " at " + AppData.formatMtdTime(rawTime, item.origin.time));
                        tv_end.setText("ends at " + item.terminus.stop_name + " at " + AppData.formatMtdTime(rawTime, item.terminus.time));
                    } else {
                        // no trip details (yet?)
                        tv_start.setText("details not yet ready");
                        tv_stopsDuration.setText("(server is rebuilding cache)");
                        tv_end.setText("check back tomorrow or click to load");
                    }

                    TextView tv_serviceID = convertView.findViewById(R.id.trip_serviceID);

                    // Service IDs appear only in the all-trips tab, where trips with equal origins
                    // are ordered by service ID in the activity's sort.
                    if (!wantActiveOnly)
                    {
                        tv_serviceID.setVisibility(View.VISIBLE);
                        tv_serviceID.setText("service ID: " + item.service);
                    }
                    else
                        tv_serviceID.setVisibility(View.GONE);

                    TextView tv_vehicle = convertView.findViewById(R.id.trip_vehicle);

                    // A null vehicle hides the line; any other value is shown as the operating
                    // vehicle.
                    if (item.vehicle == null)
                        tv_vehicle.setVisibility(View.GONE);
                    else {
                        tv_vehicle.setVisibility(View.VISIBLE);
                        tv_vehicle.setText("active - operated by vehicle " + item.vehicle);
                    }

                    // The listener is set again on every bind so a recycled row opens the trip it
                    // currently shows; TripDetailsActivity receives the trip id and this
                    // fragment's route JSON.
                    convertView.setOnClickListener(view -> {
                        Intent intent = new Intent(getContext(), TripDetailsActivity.class);
                        intent.putExtra("trip", item.id);
                        intent.putExtra("route", getArguments().getString(ARG_ROUTE_JSON));
                        startActivity(intent);
                    });

                    return convertView;
                }
            };

            listView.setAdapter(adapter);

            // set initial position

            Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);

            // adjust it so that it never wraps back to the beginning in the middle of a day
            if (hour < 6)
                hour += 24;

            // Hours before 6 are pushed past 24 so the clock keeps rising through a service day
            // that starts at 6 AM; 01:30 becomes 25*60+30 = 1530 rather than 90, so the search
            // does not stop at the morning's first trips.
            int currentTime = hour * 60 + rightNow.get(Calendar.MINUTE);
            int currentPos = -1;

            // find the first trip with details that hasn't ended yet
            for (int i = 0; i < allItems.length; i++)
            {
                // Only trips with stops have usable terminus times; the first whose end is at or
                // after now is taken, relying on the sort putting trips with stops first in origin
                // order.
                if (allItems[i].stops != 0 && (allItems[i].terminus.getHour() * 60 + allItems[i].terminus.getMinute()) >= currentTime)
                {
                    currentPos = i;
                    break;
                }
            }

            // show the previous trip as well for context
            if (currentPos > 0 && items.size() > 0)
            {
                // Shows the trip before the match, placed 15 pixels below the list's top edge;
                // when the match is the first row or nothing matched (-1), the list stays at the
                // top.
                int adjustedPos = currentPos - 1;
                listView.setSelectionFromTop(adjustedPos, 15);
            }
        }

        /**
         * Stores the tab mode and route JSON in the argument bundle, which the framework keeps
         * when it recreates the fragment.
         */
        public static PlaceholderFragment newInstance(boolean showAllTrips, String routeJson) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_LIST_ALL, showAllTrips);
            args.putString(ARG_ROUTE_JSON, routeJson);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Set in onCreateView; tripListReady and rerender read it, so they must run only after the
         * view exists, which the activity arranges by posting its request to the pager.
         */
        private View rootView;

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.trips_tab, container, false);

            return rootView;
        }

        /**
         * Called by the activity on both outcomes of the download: a null array, from the error
         * path, skips list setup, but the loading indicator is hidden either way.
         */
        void tripListReady(SynRouteTrip[] trips)
        {
            if (trips != null)
                finishListSetup(rootView, trips);

            rootView.findViewById(R.id.tripsLoading).setVisibility(View.GONE);
        }

        /* redraw the list after a display setting changed */
        void rerender()
        {
            // Before the download completes the list has no adapter and there is nothing to
            // refresh; otherwise the adapter rebinds visible rows, which reread the settings.
            ListView tripsList = rootView.findViewById(R.id.tripsList);

            if (tripsList.getAdapter() != null)
                ((BaseAdapter)tripsList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position > 0, getIntent().getStringExtra("route"));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns the fragment the FragmentManager already holds, such
            // as after recreation, so recording it here keeps tripListFragments pointing at the
            // fragments actually displayed.
            PlaceholderFragment ret = (PlaceholderFragment) super.instantiateItem(container, position);
            tripListFragments[position] = ret;

            return ret;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);
        // When needsRestart reports true, setup stops here and route and prefs stay null, which is
        // why onCreateOptionsMenu checks prefs first.
        if (AppData.needsRestart(this))
            return;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // The JSON is the SynRoute that RoutesActivity serialized from a clicked row; only its id
        // is used here, for the title and the request.
        route = AppData.fromJson(getIntent().getStringExtra("route"), SynRoute.class);
        setTitle("Trips on " + route.id);

        prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);

        // The date comes from getCurrentMtdDate, so requests after midnight ask for the previous
        // service day.
        // Posted so that it runs after the pager's first layout, once both tabs' fragments exist.
        viewPager.post(() -> AppData.doSyndicateCall("routetrips",
                "route=" + AppData.urlEncode(route.id) + "&date=" + getCurrentMtdDate(),
                SynRouteTripsResponse.class,
                (brr)-> {
                    // Trips with stops come first, ordered by origin and then by service ID on
                    // equal origins; trips without stops go last, ordered by headsign. The sorted
                    // array is then passed to both fragments.
                    Arrays.sort(brr.trips, (a, b) -> {
                        // if neither are real, use headsigns to get an ordering
                        if (a.stops == 0 && b.stops == 0)
                            return a.headsign.compareTo(b.headsign);
                        else if (a.stops > 0 && b.stops > 0) {
                            int startCompare = a.origin.compareTo(b.origin);
                            if (startCompare == 0)
                                return a.service.compareTo(b.service);
                            return startCompare;
                        } else {
                            // trips with stops come before trips without
                            return (a.stops > 0) ? -1 : 1;
                        }
                    });

                    // set trip lists to be rendered
                    for (PlaceholderFragment i : tripListFragments)
                        i.tripListReady(brr.trips);

                    // stay on the active tab if any trip is active
                    for (SynRouteTrip trip : brr.trips) {
                        // Returning at the first active trip leaves the pager on the active tab;
                        // only when none is found does the code below select tab 1.
                        if (trip.active > 0)
                            return;
                    }

                    // no active trips, switch to the all-trips tab
                    tabLayout.selectTab(tabLayout.getTabAt(1));
                }, (err) ->
                {
                    // Passing null to every fragment hides their loading indicators and leaves the
                    // lists empty.
                    Toast.makeText(this, "Couldn't download trips - please go back and try again", Toast.LENGTH_LONG).show();
                    for (PlaceholderFragment i : tripListFragments)
                        i.tripListReady(null);
                }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // prefs is null when onCreate returned early, and the items' initial check states come
        // from it, so no menu is inflated then.
        if (prefs == null)
            return true;

        getMenuInflater().inflate(R.menu.menu_trip_enhancements, menu);

        menu.findItem(R.id.enhancement_landmarks).setChecked(prefs.getBoolean("TripLandmarks", true));
        menu.findItem(R.id.enhancement_length).setChecked(prefs.getBoolean("TripLength", true));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor ed = prefs.edit();
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.enhancement_landmarks:
                // Checkable menu items are not toggled by the framework, so the new state is set
                // here and saved; the defaults of true match those read by the row renderer.
                item.setChecked(!item.isChecked());
                ed.putBoolean("TripLandmarks", item.isChecked());
                break;
            case R.id.enhancement_length:
                item.setChecked(!item.isChecked());
                ed.putBoolean("TripLength", item.isChecked());
                break;
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the rerender below already sees the new value.
        ed.apply();

        // flag for re-render
        for (PlaceholderFragment i : tripListFragments)
            i.rerender();

        return true;
    }
}
