/*
 * Lists transit routes in two tabs: the first shows only routes with vehicles in service, and the
 * second shows all routes. onCreate sets up a two-page ViewPager whose adapter records each tab's
 * fragment in routeListFragments, then posts a single routes request. Both outcomes call
 * routeListReady on every fragment, which hides the loading indicator and, on success, filters and
 * binds the routes. Clicking a route serializes it to JSON and opens RouteTripsActivity with it.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RoutesActivity extends AppCompatActivity {
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Index 0 is the vehicles-only tab and 1 the all-routes tab; filled by instantiateItem and
     * read by the download callbacks.
     */
    PlaceholderFragment[] routeListFragments = new PlaceholderFragment[2];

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
            return PlaceholderFragment.newInstance(position > 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment whether it was just created or restored by the FragmentManager,
            // so the callbacks reach the fragments actually displayed.
            PlaceholderFragment ret = (PlaceholderFragment) super.instantiateItem(container, position);
            routeListFragments[position] = ret;

            return ret;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument telling whether all routes are listed
         * or only those with vehicles.
         */
        private static final String ARG_LIST_ALL = "show_all_routes";

        public PlaceholderFragment() {
        }

        /**
         * Keeps routes with a positive vehicle count in the first tab and every route in the
         * second, then binds the filtered list through a SimpleListAdapter.
         */
        private void finishListSetup(ListView listView, SynRoute[] allItems) {
            boolean wantActiveOnly = !getArguments().getBoolean(ARG_LIST_ALL);
            ArrayList<SynRoute> items = new ArrayList<>();

            // keep routes with vehicles unless listing all
            for (SynRoute i : allItems)
            {
                if (!wantActiveOnly || i.vehicles > 0)
                    items.add(i);
            }

            SimpleListAdapter<SynRoute> adapter = new SimpleListAdapter<SynRoute>(items) {
                @Override
                public View createControlForObject(SynRoute item, View convertView, ViewGroup parent) {
                    // Each row is a plain TextView; a recycled one has its text, colors, size,
                    // padding and tag all set again below, so nothing from its previous route
                    // remains.
                    if (convertView == null) {
                        // we need to create a new control
                        convertView = new TextView(getContext());
                    }

                    TextView tv = (TextView) convertView;

                    tv.setText(item.id);
                    // The color fields are hex strings without a leading #, which is prepended
                    // here for Color.parseColor.
                    tv.setBackgroundColor(Color.parseColor("#" + item.color));
                    tv.setTextColor(Color.parseColor("#" + item.text_color));
                    tv.setTextSize(18);
                    tv.setPadding(12, 4, 0, 4);
                    // The tag carries the route to the click listener, which serializes it as the
                    // "route" extra that RouteTripsActivity parses back into a SynRoute.
                    tv.setTag(item);

                    tv.setOnClickListener(view ->
                    {
                        Intent intent = new Intent(getContext(), RouteTripsActivity.class);
                        intent.putExtra("route", AppData.toJson(view.getTag()));
                        startActivity(intent);
                    });

                    return tv;
                }
            };

            listView.setAdapter(adapter);
        }

        public static PlaceholderFragment newInstance(boolean showAllRoutes) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_LIST_ALL, showAllRoutes);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Assigned in onCreateView; routeListReady reads it, so it must be called only after the
         * tab's view exists.
         */
        View rootView;

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.routes_tab, container, false);

            return rootView;
        }

        void routeListReady(SynRoute[] routes)
        {
            // The indicator is hidden before the null check so the error path, which passes null,
            // also stops showing it.
            rootView.findViewById(R.id.routesLoading).setVisibility(View.GONE);
            if (routes == null)
                return;

            ListView listView = rootView.findViewById(R.id.routesList);

            finishListSetup(listView, routes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        // If needsRestart reports true, setup stops here and no request is made.
        if (AppData.needsRestart(this))
            return;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Explore Routes");

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // Posted so that it runs after the pager's first layout, once both tabs' fragments exist.
        mViewPager.post(() -> AppData.doSyndicateCall("routes",
                SynRouteListResponse.class,
                (brr)-> {
                    // The same array goes to both fragments; each filters it separately for its
                    // tab.
                    for (PlaceholderFragment i : routeListFragments)
                        i.routeListReady(brr.routes);
                }, (err) ->
                {
                    // On failure every fragment gets null, hiding its loading indicator and
                    // leaving the list empty.
                    Toast.makeText(this, "Couldn't download routes - please go back and try again", Toast.LENGTH_LONG).show();
                    for (PlaceholderFragment i : routeListFragments)
                        i.routeListReady(null);
                }));
    }
}
