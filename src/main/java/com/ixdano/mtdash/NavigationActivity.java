/*
 * Lets the user choose a trip start and end point and an optional departure or arrival time, then
 * asks the server to plan the trip and opens NavResultsActivity with the answer. onCreate sets the
 * origin to the current-location entry and asynchronously fetches the device's last known position
 * into location. The pick buttons open a filterable dialog built from AppData's cached stops and
 * town places plus favorites kept in SharedPreferences; choosing a row writes origin or
 * destination and refreshes the labels. onEditTiming sets planDate and planDateIsArrival.
 * onPlanTrip turns both ends into coordinates, substituting location for a current-location entry,
 * before making the call.
 */
package com.ixdano.mtdash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

public class NavigationActivity extends AppCompatActivity {
    /**
     * Start point; onCreate sets it to the current-location entry and the picker replaces it.
     * Stays null if onCreate returns early.
     */
    PickableTerminus origin;
    /**
     * End point; null until picked, and updateTermini keeps the Plan button disabled while it is.
     */
    PickableTerminus destination;
    /**
     * Device position from the last-location request, or null when Play services are missing,
     * permission is refused, no fix exists or the request hasn't finished yet. Used for place
     * distances and as the coordinates of any current-location entry.
     */
    LatLng location;
    /**
     * Kept so a picker row's click handler can cancel the dialog that contains it.
     */
    Dialog showingDialog;
    /**
     * Null means leave now; otherwise the chosen local date and time.
     */
    Calendar planDate;
    /**
     * Only read when planDate is non-null: true for arrive by, false for leave after.
     */
    boolean planDateIsArrival;

    /**
     * A named coordinate pair; a PickableTerminus holding one counts as user-preferred and shows
     * its coordinates as subtitle.
     */
    static class SavedTerminus {
        public String name;
        public double lat;
        public double lon;
    }

    /**
     * One row in the picker. The picker fills one source per entry, and every getter tests the
     * sources in the same order: current location, bus stop, town place, custom place.
     */
    static class PickableTerminus {
        public boolean isCurrentLocation;
        public boolean isFavorite;
        public SynStopGroup busStop;
        public NavThing townPlace;
        public SavedTerminus customPlace;
        /**
         * Distance from location to a town place, truncated to int; it stays 0 for stops and
         * whenever location was unknown, so those entries tie on it.
         */
        public int distance;

        /**
         * Orders current location first, then favorites and custom places, then by name, then by
         * distance. Example: a favorite named "Zoo" sorts above a non-favorite "Airport".
         */
        public static Comparator<PickableTerminus> comparator = ((PickableTerminus lhs, PickableTerminus rhs) -> {
            if (lhs.isCurrentLocation != rhs.isCurrentLocation)
                return lhs.isCurrentLocation ? -1 : 1;

            if (lhs.isUserPreferred() != rhs.isUserPreferred())
                return lhs.isUserPreferred() ? -1 : 1;

            // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
            int c = lhs.getDisplayName().compareTo(rhs.getDisplayName());
            if (c != 0)
                return c;

            return Integer.compare(lhs.distance, rhs.distance);
        });

        private boolean isUserPreferred() {
            return isFavorite || customPlace != null;
        }

        public String getDisplayName() {
            if (isCurrentLocation)
                return "Current location";

            if (busStop != null)
                return busStop.stop_name;

            if (townPlace != null)
                return townPlace.name != null ? townPlace.name : townPlace.addr;

            if (customPlace != null)
                return customPlace.name;

            return null;
        }

        public String getDisplaySubtitle() {
            if (isCurrentLocation)
                return null;

            if (busStop != null)
                return busStop.code;

            // The address is a subtitle only when the name is shown, so it never appears twice; a
            // null subtitle is later replaced by a distance.
            if (townPlace != null && townPlace.name != null)
                return townPlace.addr;

            if (customPlace != null)
                return customPlace.lat + ", " + customPlace.lon;

            return null;
        }

        public int getIconResource() {
            if (isCurrentLocation)
                return R.drawable.ic_pin_of_doom;

            if (busStop != null)
                return R.drawable.ic_location_canvas;

            if (townPlace != null)
                return R.drawable.ic_location_shopping;

            if (customPlace != null)
                return R.drawable.ic_location_favorite;

            // No source set gives resource 0.
            return 0;
        }

        /**
         * Returns null for the current-location entry; onPlanTrip substitutes location for it.
         */
        public LatLng getLatLng() {
            if (busStop != null)
                return new LatLng(busStop.stop_lat, busStop.stop_lon);

            if (townPlace != null)
                return new LatLng(townPlace.loc.lat, townPlace.loc.lon);

            if (customPlace != null)
                return new LatLng(customPlace.lat, customPlace.lon);

            return null;
        }
    }


    /**
     * Builds every candidate once per dialog; the filter watcher then rebuilds the list adapter
     * from that set on each edit.
     */
    private void showTerminusPicker(final boolean isDestinationPicker) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        View v = getLayoutInflater().inflate(R.layout.dlg_nav_pick_terminus, null);
        // Current location is offered only when the other end isn't already current location.
        // Example: origin is current location and the destination picker opens, so the first
        // clause is false and the entry is left out.
        final boolean allowCurrentLocation =
                (!isDestinationPicker || origin == null || !origin.isCurrentLocation) &&
                (isDestinationPicker || destination == null || !destination.isCurrentLocation);

        EditText optionsFilter = v.findViewById(R.id.nav_pick_filter);
        final ListView optionsList = v.findViewById(R.id.nav_pick_list);
        final TextView keepTyping = v.findViewById(R.id.nav_pick_keeptyping);

        final SharedPreferences prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
        Type favoritesType = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Favorites are stored as JSON string arrays, stops by stop_id and places by cache key;
        // the "[]" default yields empty lists before anything is saved.
        final ArrayList<String> favoriteStops = new Gson().fromJson(prefs.getString("FavoriteStops", "[]"), favoritesType);
        final ArrayList<String> favoritePlaces = new Gson().fromJson(prefs.getString("FavoritePlaces", "[]"), favoritesType);

        final ArrayList<PickableTerminus> allPlaces = new ArrayList<>();
        if (allowCurrentLocation) {
            PickableTerminus currentLocation = new PickableTerminus();
            currentLocation.isCurrentLocation = true;
            allPlaces.add(currentLocation);
        }

        for (SynCacheStopGroup stopGroup : AppData.cachedStops) {
            PickableTerminus p = new PickableTerminus();
            p.busStop = stopGroup.group;
            p.isFavorite = favoriteStops.contains(p.busStop.stop_id);
            allPlaces.add(p);
        }

        for (NavThing place : AppData.cachedTown.things) {
            PickableTerminus p = new PickableTerminus();
            p.townPlace = place;
            p.isFavorite = favoritePlaces.contains(place.getCacheKey());
            // Distances are computed only for town places and only once location has arrived.
            if (location != null)
                p.distance = (int)StopsActivity.getDistanceTo(location, p.getLatLng());

            allPlaces.add(p);
        }


        TextWatcher filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                keepTyping.setVisibility(View.GONE);

                // Lowercased and trimmed, so "  MAIN " filters as "main". The length picks one of
                // three tiers below.
                String filter = optionsFilter.getText().toString().toLowerCase().trim();
                ArrayList<PickableTerminus> kept = new ArrayList<>();
                if (filter.equals("")) {
                    // include current location and favorites only
                    for (PickableTerminus p : allPlaces) {
                        if (p.isCurrentLocation || p.isUserPreferred())
                            kept.add(p);
                    }
                }
                else if (filter.length() < 3) {
                    // require 3 letters to show non-favorite locations
                    boolean skippedAny = false;
                    // With one or two characters only matching favorites and custom places are
                    // listed; any other match just shows the keep-typing hint. Typing "cu" matches
                    // "Current location", which isn't user-preferred, so it is hidden and the hint
                    // appears.
                    for (PickableTerminus p : allPlaces) {
                        // Matches on the name or the subtitle, so a stop can be found by its code.
                        if (p.getDisplayName().toLowerCase().contains(filter) ||
                                p.getDisplaySubtitle() != null && p.getDisplaySubtitle().toLowerCase().contains(filter)) {
                            if (p.isUserPreferred()) {
                                kept.add(p);
                            } else
                                skippedAny = true;
                        }
                    }

                    keepTyping.setVisibility(skippedAny ? View.VISIBLE : View.GONE);
                }
                else {
                    // include all matching stops and places
                    for (PickableTerminus p : allPlaces) {
                        // From three characters on every match is kept, including current
                        // location.
                        if (p.getDisplayName().toLowerCase().contains(filter) ||
                                p.getDisplaySubtitle() != null && p.getDisplaySubtitle().toLowerCase().contains(filter)) {
                            kept.add(p);
                        }
                    }
                }

                // Filtering runs first, so sorting only touches kept entries.
                PickableTerminus[] sortedPlaces = kept.toArray(new PickableTerminus[0]);
                Arrays.sort(sortedPlaces, PickableTerminus.comparator);

                optionsList.setAdapter(new SimpleListAdapter<PickableTerminus>(sortedPlaces) {
                    public View createControlForObject(final PickableTerminus o, View reuse, ViewGroup parent) {
                        View subview;
                        // Recycled rows are rebound in full below, since they still carry the
                        // previous entry's icon, text and listeners.
                        if (reuse != null) {
                            subview = reuse;
                        } else {
                            subview = getLayoutInflater().inflate(R.layout.listitem_stop, parent, false);
                        }

                        ImageView stopIcon = subview.findViewById(R.id.stop_icon);
                        stopIcon.setImageResource(o.getIconResource());

                        TextView stopName = subview.findViewById(R.id.stop_name);
                        stopName.setText(o.getDisplayName());

                        TextView stopUrl = subview.findViewById(R.id.stop_url);
                        String subtitle = o.getDisplaySubtitle();
                        // Only an unnamed town place has no subtitle; it then shows its distance
                        // when location is known.
                        if (subtitle == null && o.townPlace != null && location != null)
                            subtitle = AppData.formatDistance(prefs, o.distance) + " away";

                        stopUrl.setText(subtitle);

                        ImageButton favButton = subview.findViewById(R.id.stop_fav);
                        // Reset to visible before the checks, because a recycled row may have
                        // hidden the button for the current-location entry.
                        favButton.setVisibility(View.VISIBLE);
                        if (o.isCurrentLocation)
                            favButton.setVisibility(View.GONE);
                        else if (o.customPlace != null)
                            favButton.setBackgroundResource(R.drawable.ic_custom_place);
                        else
                            favButton.setBackgroundResource(o.isFavorite ? R.drawable.ic_fav_true : R.drawable.ic_fav_false);

                        // Toggles the favorite in the in-memory list, saves the whole list back as
                        // JSON, then flips the flag. A custom place matches neither branch, so its
                        // button changes nothing.
                        favButton.setOnClickListener((View v) -> {
                            SharedPreferences.Editor edit = prefs.edit();
                            if (o.townPlace != null) {
                                if (o.isFavorite)
                                    favoritePlaces.remove(o.townPlace.getCacheKey());
                                else
                                    favoritePlaces.add(o.townPlace.getCacheKey());

                                edit.putString("FavoritePlaces", AppData.toJson(favoritePlaces));
                                // Flipped after the list update because the branch above reads the
                                // old value to decide between remove and add.
                                o.isFavorite = !o.isFavorite;
                            }
                            else if (o.busStop != null) {
                                if (o.isFavorite)
                                    favoriteStops.remove(o.busStop.stop_id);
                                else
                                    favoriteStops.add(o.busStop.stop_id);

                                edit.putString("FavoriteStops", AppData.toJson(favoriteStops));
                                o.isFavorite = !o.isFavorite;
                            }
                            // Only redraws rows; the list isn't re-filtered or re-sorted until the
                            // filter text changes again.
                            edit.apply();
                            ((BaseAdapter)optionsList.getAdapter()).notifyDataSetChanged();
                        });

                        subview.setOnClickListener((View v) -> {
                            // Reads the entry from the view tag, which is reassigned at the end of
                            // each bind, so a recycled row yields its current entry.
                            PickableTerminus p = (PickableTerminus)v.getTag();
                            if (isDestinationPicker)
                                destination = p;
                            else
                                origin = p;

                            // Closes the picker, then refreshes the labels and the Plan button
                            // state.
                            showingDialog.cancel();
                            updateTermini();
                        });

                        subview.setTag(o);
                        return subview;
                    }
                });
            }
        };

        optionsFilter.addTextChangedListener(filterWatcher);

        dialogBuilder.setView(v)
                .setNegativeButton("Cancel", null);

        // Stored before showing so row clicks can cancel this dialog.
        showingDialog = dialogBuilder.create();
        showingDialog.show();

        // fill the list for the empty filter
        filterWatcher.afterTextChanged(null);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_plantrip);
        // Returning here leaves origin null and skips the location request.
        if (AppData.needsRestart(this))
            return;

        setTitle("Plan Trip");

        // set up defaults
        origin = new PickableTerminus();
        // Defaulting the origin to current location also hides that entry from the destination
        // picker.
        origin.isCurrentLocation = true;
        updateTermini();

        // The fused location client is used only when Play services report SUCCESS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation throws SecurityException without location permission; the catch
            // ignores it and location stays null.
            try {
                // The result arrives later, so an early picker or Plan tap may still see location
                // as null.
                client.getLastLocation().addOnSuccessListener((Location loc) -> {
                    if (loc == null) {
                        location = null;
                    } else {
                        // Stored after passing through TestingActivity.getLocationWithSimulation.
                        location = TestingActivity.getLocationWithSimulation(new LatLng(loc.getLatitude(), loc.getLongitude()), NavigationActivity.this);
                    }
                });
            }
            catch (SecurityException e) {
            }
        }
    }

    /**
     * Spinner positions mirror the saved state: 0 leave now (planDate null), 1 leave after, 2
     * arrive by.
     */
    public void onEditTiming(View v) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        View layout = inflater.inflate(R.layout.dlg_nav_pick_timing, null);
        final Spinner spinner = layout.findViewById(R.id.timingSpinner);

        // 6dp converted to pixels for the current screen density.
        final int textMarginPixels = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        spinner.setAdapter(new SimpleListAdapter<String>(new String[] { "Leave now", "Leave after", "Arrive by" }) {
            public View createControlForObject(String o, View reuse, ViewGroup parent) {
                // Recycled views are ones this adapter created, so the cast to TextView holds.
                TextView text = (TextView)reuse;
                if (reuse == null)
                    text = new TextView(NavigationActivity.this);

                text.setText(o);
                text.setTextSize(20);
                text.setPadding(textMarginPixels, textMarginPixels, textMarginPixels, textMarginPixels);
                return text;

            }
        });

        final DatePicker datePicker = layout.findViewById(R.id.date_picker);
        final TimePicker timePicker = layout.findViewById(R.id.time_picker);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Leave now needs no date or time, so both pickers are hidden.
                datePicker.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                timePicker.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            public void onNothingSelected( AdapterView<?> parentView) {
            }
        });

        // Reopening restores the last choice.
        if (planDate == null)
            spinner.setSelection(0);
        else
            spinner.setSelection(planDateIsArrival ? 2 : 1);

        // Pickers start at the saved plan time, or now when leaving now.
        Calendar initialCal = planDate != null ? planDate : Calendar.getInstance();
        datePicker.updateDate(initialCal.get(Calendar.YEAR), initialCal.get(Calendar.MONTH), initialCal.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(initialCal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(initialCal.get(Calendar.MINUTE));

        dialogBuilder.setView(layout)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Only OK writes the timing state; Cancel leaves the previous choice
                    // untouched.
                    if (spinner.getSelectedItemPosition() == 0) {
                        planDate = null;
                    } else {
                        planDateIsArrival = spinner.getSelectedItemPosition() == 2;
                        // Calendar.set with five fields leaves seconds and milliseconds from the
                        // current time; only hours and minutes are ever formatted.
                        planDate = Calendar.getInstance();
                        // DatePicker and Calendar both count months from 0, so the month passes
                        // straight through.
                        planDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    }

                    updateTiming();
                })
                .setNegativeButton("Cancel", null);

        showingDialog = dialogBuilder.create();
        showingDialog.show();

    }


    public void onPickDestination(View v) {
        showTerminusPicker(true);
    }

    public void onPickOrigin(View v) {
        showTerminusPicker(false);
    }

    public void onPlanTrip(View v) {
        // Both ends are non-null here because updateTermini enables this button only when both are
        // set. A null LatLng means the current-location entry, so the device position stands in.
        LatLng topLoc = origin.getLatLng();
        if (topLoc == null) {
            topLoc = location;
            if (topLoc == null) {
                Toast.makeText(this, "Couldn't get current location - select origin manually", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        LatLng botLoc = destination.getLatLng();
        if (botLoc == null) {
            botLoc = location;
            if (botLoc == null) {
                Toast.makeText(this, "Couldn't get current location - select destination manually", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Coordinates go out as default Double strings joined into one query string.
        String params = "origin_lat=" + topLoc.latitude +
                "&origin_lon=" + topLoc.longitude +
                "&destination_lat=" + botLoc.latitude +
                "&destination_lon=" + botLoc.longitude;

        if (planDate != null) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date and time are rendered in America/Chicago whatever the device zone. Example:
            // 10:00 picked on a device set to New York time is sent as "09:00".
            TimeZone tz = TimeZone.getTimeZone("America/Chicago");
            dateFormat.setTimeZone(tz);
            params += "&date=" + dateFormat.format(planDate.getTime());

            // "HH" is the 0–23 hour, so 19:05 goes out as "19:05" and midnight as "00:00".
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setTimeZone(tz);
            params += "&time=" + timeFormat.format(planDate.getTime());
            // Tells the server whether the time is a departure or an arrival deadline.
            params += "&arrive_depart=" + (planDateIsArrival ? "arrive" : "depart");
        }

        // Hides the Plan button during the request so it can't be sent twice.
        setBusy(true);
        // Posts to the plantrip endpoint and passes the raw String response plus both display
        // names to NavResultsActivity; either callback ends the busy state.
        AppData.doSyndicateCall("plantrip", params, String.class, response -> {
            Intent intent = new Intent(this, NavResultsActivity.class);
            intent.putExtra("response", response);
            intent.putExtra("start", origin.getDisplayName());
            intent.putExtra("end", destination.getDisplayName());
            startActivity(intent);
            setBusy(false);
        }, error -> {
            Toast.makeText(NavigationActivity.this, "Error - couldn't contact server", Toast.LENGTH_SHORT).show();
            setBusy(false);
        });
    }

    /**
     * Swaps the progress spinner and the Plan button so exactly one is visible.
     */
    void setBusy(boolean isBusy) {
        findViewById(R.id.nav_busyspinner).setVisibility(isBusy ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_plantrip).setVisibility(isBusy ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows "(not set)" for a missing end and enables planning only when both ends exist.
     */
    void updateTermini() {
        TextView start = findViewById(R.id.nav_start);
        start.setText(origin == null ? "(not set)" : origin.getDisplayName());

        TextView end = findViewById(R.id.nav_end);
        end.setText(destination == null ? "(not set)" : destination.getDisplayName());

        Button planTrip = findViewById(R.id.nav_plantrip);
        planTrip.setEnabled(origin != null && destination != null);
    }

    void updateTiming() {
        TextView summary = findViewById(R.id.nav_txt_timing);
        if (planDate == null)
            summary.setText("leave now");
        else {
            // Formats in the device's own zone, unlike the request, as a 12-hour time with AM/PM
            // followed by the month name and day.
            DateFormat df = new SimpleDateFormat("h:mm a MMMM d");
            summary.setText((planDateIsArrival ? "arrive " : "depart ") + df.format(planDate.getTime()));
        }
    }
}
