/*
 * Shows a searchable list of cached stop groups. Favorites come first, then the rest are sorted by
 * distance from the last known location, or by name when there is no location. Each row opens the
 * departures screen with the group as a JSON extra, has a star that toggles a favorite saved as
 * JSON in shared preferences, and can show the routes serving the stop and up to three upcoming
 * departures for favorites. Two network calls fill the shared maps favStopsDepartures and
 * currentService; each replaces its map and asks the adapter to redraw, so every row reads
 * whatever is loaded when it is drawn. A one-minute timer refreshes favorite departures; it is
 * started in onStart and onResume and cancelled in onPause.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StopsActivity extends AppCompatActivity {
	/**
	 * Data for one row: the group, its distance in meters from the user (left at 0 when there is
	 * no location), and a favorite flag that the star button flips in place.
	 */
	private static class StopProximity {
		public double distance;
		public SynStopGroup stop;

		public boolean favorite;

		/**
		 * Sorts ascending, so the nearest stop comes first.
		 */
		public static Comparator<StopProximity> distanceComparator = (s1, s2) ->
			Double.compare(s1.distance, s2.distance);

		/**
		 * Uses plain String.compareTo, so the name order is case-sensitive.
		 */
		public static Comparator<StopProximity> nameComparator = (s1, s2) ->
			s1.stop.stop_name.compareTo(s2.stop.stop_name);
	}


	SharedPreferences prefs;
	/**
	 * Holds the stop_id of each favorite group in the order it was added; the whole list is saved
	 * under "FavoriteStops" as a JSON array whenever it changes.
	 */
	ArrayList<String> favStopGroups;
	/**
	 * Maps a favorite group id to its departures. A missing key means the departures are still
	 * loading, and a null value means the group was beyond the request limit in
	 * updateFavDepartures.
	 */
	HashMap<String, ArrayList<SynDeparture>> favStopsDepartures;
	/**
	 * Null while no timer is running; startTimer and stopTimer test it, so repeated calls do
	 * nothing.
	 */
	Timer timer;
	/**
	 * Stays null until the first currentservice response arrives, then is keyed by stop_id.
	 */
	HashMap<String, SynStopService> currentService;

	/**
	 * Uses a flat approximation that is fine for nearby stops: the latitude difference times
	 * 110574 m per degree, plus the longitude difference times 111320 m scaled by the cosine of
	 * a's latitude, combined as a hypotenuse. For example, points 0.01 degrees of latitude apart
	 * come out about 1106 m apart.
	 */
	public static double getDistanceTo(LatLng a, LatLng b) {
		double metersPerLatLat = 110574, metersPerLonLat = 111320;
		double dx = (a.latitude - b.latitude) * metersPerLatLat;
		double dy = (a.longitude - b.longitude) * metersPerLonLat * Math.cos(a.latitude * Math.PI / 180);
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Redraws the rows from the current maps without rebuilding the adapter; does nothing before
	 * populateList has set an adapter.
	 */
	private void notifyListDataChanged() {
		ListView favList = findViewById(R.id.stops_list);
		if (favList.getAdapter() != null)
			((BaseAdapter)favList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Rebuilds the whole adapter from AppData.cachedStops; a null location means rows are sorted
	 * by name and the distance line is hidden.
	 */
	private void populateList(LatLng location) {
		EditText textbox = findViewById(R.id.stops_search_textbox);
		ArrayList<SynStopGroup> filteredStops = new ArrayList<>();
		// The query is lowercased and trimmed; an empty query is contained in every name, so every
		// group is listed.
		String enteredText = textbox.getText().toString().toLowerCase().trim();
		// A group matches by the first test that passes: its name contains the query; a query
		// starting with "mtd" is a prefix of its lowercased code; its code after the first three
		// characters starts with the query; or one of its point names contains the query. The
		// else-if chain and the break below add each group at most once.
		for (SynCacheStopGroup scsg : AppData.cachedStops) {
			if (scsg.group.stop_name.toLowerCase().contains(enteredText))
				filteredStops.add(scsg.group);
			else if (enteredText.startsWith("mtd") && scsg.group.code.toLowerCase().startsWith(enteredText))
				filteredStops.add(scsg.group);
			else if (scsg.group.code.substring(3).startsWith(enteredText))
				filteredStops.add(scsg.group);
			else {
				for (SynStop s : scsg.points) {
					// Only the text before the first "(" is searched, so "Main St (NE Corner)" is
					// matched as "main st ".
					if (s.stop_name.split("\\(")[0].toLowerCase().contains(enteredText)) {
						filteredStops.add(scsg.group);
						break;
					}
				}
			}
		}
		ListView stopsList = findViewById(R.id.stops_list);
		
		StopProximity spa[] = new StopProximity[filteredStops.size()];
		for (int i = 0; i < filteredStops.size(); i++) {
			spa[i] = new StopProximity();
			spa[i].stop = filteredStops.get(i);
			// Without a location the distance stays 0.0, which is harmless because name sorting is
			// used then.
			if (location != null)
				spa[i].distance = getDistanceTo(location, spa[i].stop.getLatLng());
			spa[i].favorite = favStopGroups.contains(spa[i].stop.stop_id);
		}

		Comparator<StopProximity> sorter = location == null ? StopProximity.nameComparator : StopProximity.distanceComparator;

		// favorites always come first
		Arrays.sort(spa, (a, b) -> {
			if (a.favorite == b.favorite)
				return sorter.compare(a, b);
			return a.favorite ? -1 : 1;
		});
		
		// Each row is built by createControlForObject; v may be a recycled row, so every field
		// below is set again on each call rather than left from the previous row.
		stopsList.setAdapter(new SimpleListAdapter<StopProximity>(spa) {
			@Override
			public View createControlForObject(StopProximity item, View v, ViewGroup parent) {
				if (v == null)
					v = getLayoutInflater().inflate(R.layout.stop_item, parent, false);

				TextView stopName = v.findViewById(R.id.stop_name);
				stopName.setText(item.stop.stop_name);
				
				// The tag carries the group to the click listener, which serializes it to JSON as
				// the "stop" extra.
				v.setTag(item.stop);
				v.setOnClickListener((view) -> {
					Intent intent = new Intent(StopsActivity.this, StopDeparturesActivity.class);
					intent.putExtra("stop", AppData.toJson(view.getTag()));
					startActivity(intent);
				});

				TextView distance = v.findViewById(R.id.stop_distance);
				if (location == null)
					distance.setVisibility(View.GONE);
				else {
					distance.setVisibility(View.VISIBLE);
					distance.setText(AppData.formatDistance(prefs, item.distance) + " away");
				}

				TextView servedBy = v.findViewById(R.id.served_by);
				// "StopServices" defaults to true, matching the default used by the menu and by
				// updateStopServices.
				boolean prefServices = prefs.getBoolean("StopServices", true);
				if (prefServices == false)
					servedBy.setVisibility(View.GONE);
				else if (currentService == null) {
					servedBy.setVisibility(View.VISIBLE);
					servedBy.setText("Loading current service...");
				} else if (currentService.containsKey(item.stop.stop_id)) {
					// Routes are keyed by their abbreviation, so routes that share one are shown
					// once, with the colors of the last one put.
					SynRoute[] routes = currentService.get(item.stop.stop_id).routes;
					servedBy.setVisibility(routes.length > 0 ? View.VISIBLE : View.GONE);
					HashMap<String, SynRoute> names = new HashMap<>();
					for (SynRoute route : routes) {
						String name = abbreviateRouteName(route);
						names.put(name, route);
					}
					String[] abbrev = names.keySet().toArray(new String[0]);
					// Orders chips by leading number, then by text; for example "10", "5X", "5"
					// becomes "5", "5X", "10".
					Arrays.sort(abbrev, abbrComparator);
					SpannableStringBuilder text = new SpannableStringBuilder();
					text.append("served by");
					for (String name : abbrev) {
						text.append(" ");
						int start = text.length();
						// Non-breaking spaces pad the chip so its background runs past the text
						// and the label cannot wrap inside itself.
						text.append("\u00A0");
						text.append(name);
						text.append("\u00A0");
						int end = text.length();
						SynRoute route = names.get(name);
						text.setSpan(new BackgroundColorSpan(AppData.parseColor(route.color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						text.setSpan(new ForegroundColorSpan(AppData.parseColor(route.text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					servedBy.setText(text);
				} else
					servedBy.setVisibility(View.GONE);

				ImageButton star = v.findViewById(R.id.stop_star_button);
				star.setBackgroundResource(item.favorite ? R.drawable.ic_star_gold_24dp : R.drawable.ic_star_grey_24dp);
				// Toggles membership, saves the full list, flips the row's flag and redraws; the
				// row keeps its place until populateList sorts again.
				star.setOnClickListener((btn) -> {
					if (item.favorite)
						favStopGroups.remove(item.stop.stop_id);
					else
						favStopGroups.add(item.stop.stop_id);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("FavoriteStops", AppData.toJson(favStopGroups.toArray(new String[0])));
					editor.apply();

					item.favorite = !item.favorite;
					((BaseAdapter)stopsList.getAdapter()).notifyDataSetChanged();

					// Only a newly added favorite triggers a fetch; after a removal the glance
					// text is simply hidden.
					if (item.favorite)
						updateFavDepartures();
				});

				TextView glanceText = v.findViewById(R.id.stop_at_a_glance);
				// "GlanceDepartures" defaults to true here, in onCreateOptionsMenu and in
				// updateFavDepartures.
				boolean prefGlance = prefs.getBoolean("GlanceDepartures", true);
				if (!item.favorite || !prefGlance)
					glanceText.setVisibility(View.GONE);
				else {
					glanceText.setVisibility(View.VISIBLE);

					// Reads the three states of favStopsDepartures: a missing key is still
					// loading, a null value is over the limit, and a list holds the departures.
					if (!favStopsDepartures.containsKey(item.stop.stop_id)) {
						glanceText.setText("Loading at-a-glance departures...");
					} else if (favStopsDepartures.get(item.stop.stop_id) == null) {
						glanceText.setText("Too many favorited stops to load departures");
					} else {
						Date now = Calendar.getInstance().getTime();
						SynDeparture sda[] = favStopsDepartures.get(item.stop.stop_id).toArray(new SynDeparture[0]);
						Arrays.sort(sda, SynDeparture.expectedTimeComparator);
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						int i = 0, cutoffCount = 0;
						// show at most three departures, separated by small spacer lines
						while (true) {
							int start = ssb.length();

							// Each pass appends a spacer shrunk to 20% size, plus one more newline
							// only when a departure follows. With two departures the passes are:
							// spacer, newline and the first departure; spacer, newline and the
							// second; then a bare spacer and a break with cutoffCount at 2.
							ssb.append("\n ");
							if (cutoffCount < 3 && i < sda.length)
								ssb.append("\n");

							ssb.setSpan(new RelativeSizeSpan(0.2f), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							if (cutoffCount == 3 || i == sda.length)
								break;

							// i and cutoffCount always advance together, so indexing by
							// cutoffCount gives the same element as i.
							SynDeparture sd = sda[cutoffCount];

							ssb.append(sd.describeRelativeDepartureTime(now));
							ssb.append(": ");
							appendColoredHeadsign(ssb, sd.headsign, sd.route);
							++i;
							++cutoffCount;
						}
						// An empty departure list hides the line instead of showing spacers alone.
						if (cutoffCount == 0)
							glanceText.setVisibility(View.GONE);
						else
							glanceText.setText(ssb);
					}
				}

				return v;
			}
		});
	}

	/**
	 * Sorts by distance only when Google Play services reports SUCCESS and a last location
	 * arrives. A missing permission (SecurityException), a null location or a failed task all fall
	 * back to name order. The location case runs later, in the success listener, not in this call.
	 */
	private void updateList() {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			try {
				locationProvider.getLastLocation()
					.addOnSuccessListener((Location lastLocation) -> {
						if (lastLocation == null)
							populateList(null);
						else
							populateList(TestingActivity.getLocationWithSimulation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), this));
					})
					.addOnFailureListener((Exception e) -> {
						populateList(null);
					});
			} catch (SecurityException e) {
				populateList(null);
			}
		} else
			populateList(null);
	}

	FusedLocationProviderClient locationProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stops);

		// On an early return prefs stays null, which onCreateOptionsMenu tests before building the
		// menu.
		if (AppData.needsRestart(this))
			return;

		locationProvider = LocationServices.getFusedLocationProviderClient(this);

		EditText textbox = findViewById(R.id.stops_search_textbox);
		// Every edit reruns updateList, which asks for the location again and rebuilds the
		// adapter.
		textbox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateList();
			}
		});


		prefs = getSharedPreferences("MTDash_Settings", MODE_PRIVATE);
		// With no saved value, the default "[]" yields an empty favorites list.
		favStopGroups = new Gson().fromJson(prefs.getString("FavoriteStops", "[]"), new TypeToken<ArrayList<String>>(){}.getType());
		// Starts empty, so each favorite shows the loading text until the first departures
		// response.
		favStopsDepartures = new HashMap<>();

		updateList();
		updateFavDepartures();
		updateStopServices();
		// Rebuilds the menu now that prefs is loaded, so the check states reflect the saved
		// settings.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With prefs null (restart pending) no items are inflated, yet true is still returned.
		if (prefs == null)
			return true;
		getMenuInflater().inflate(R.menu.activity_stops, menu);
		boolean isGlance = prefs.getBoolean("GlanceDepartures", true);
		menu.findItem(R.id.action_show_glance).setChecked(isGlance);

		boolean isServices = prefs.getBoolean("StopServices", true);
		menu.findItem(R.id.action_show_services).setChecked(isServices);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Saves the new check state and redraws the rows so they hide or show at once;
			// updateFavDepartures then fetches only when the setting is now on.
			case R.id.action_show_glance:
				item.setChecked(!item.isChecked());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("GlanceDepartures", item.isChecked());
				editor.apply();
				notifyListDataChanged();
				updateFavDepartures();
				return true;

			case R.id.action_show_services:
				item.setChecked(!item.isChecked());
				editor = prefs.edit();
				editor.putBoolean("StopServices", item.isChecked());
				editor.apply();
				notifyListDataChanged();
				updateStopServices();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onStart and onResume both call startTimer, and the second call is ignored because timer
		// is already set.
		stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppData.waitingForRestart())
			return;

		updateFavDepartures();
		startTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AppData.waitingForRestart())
			return;
		startTimer();
	}

	/**
	 * The first tick comes after 60 s and then every 60 s on the Timer's own thread; run only
	 * posts a message, so the refresh happens on the main looper.
	 */
	void startTimer() {
		if (this.timer != null)
			return;
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerHandler.obtainMessage().sendToTarget();
			}
		}, 60000, 60000);
	}

	void stopTimer() {
		if (this.timer == null)
			return;
		this.timer.cancel();
		this.timer = null;
	}

	/**
	 * Runs on the main thread. It skips the refresh while a restart is pending or when the layout
	 * holding stops_list is not set.
	 */
	Handler timerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			super.handleMessage(inputMessage);
			if (AppData.waitingForRestart())
				return;
			if (findViewById(R.id.stops_list) == null)
				return;
			updateFavDepartures();
		}
	};

	/**
	 * Does nothing while glance departures are off. Sends one request for the first maxStopsToGet
	 * favorites in list order, marking the rest with null. For example, 10 favorites with a limit
	 * of 8 request 8, and the last 2 show the "Too many" text.
	 */
	void updateFavDepartures() {
		if (!prefs.getBoolean("GlanceDepartures", true))
			return;


		// The limit is 16 when AppData.isPro() returns true, else 8.
		int maxStopsToGet = AppData.isPro() ? 16 : 8;

		ArrayList<String> toSend = new ArrayList<>(), toIgnore = new ArrayList<>();
		for (String stop : favStopGroups)
			if (toSend.size() < maxStopsToGet)
				toSend.add(stop);
			else
				toIgnore.add(stop);

		AppData.doSyndicateCall("departures", "stops=" + TextUtils.join(",", toSend),
			SynDeparturesResponse.class,
			(SynDeparturesResponse r) -> {
				// A null departures array leaves the previous map and rows unchanged.
				if (r.departures == null)
					return;

				// The fresh map replaces the old one. Groups that are no longer favorites drop
				// out, and each requested group starts with an empty list, so a group with no
				// departures hides its line instead of showing the loading text.
				HashMap<String, ArrayList<SynDeparture>> groupDepartures = new HashMap<>();
				for (String stop : toIgnore)
					groupDepartures.put(stop, null);
				for (String stop : toSend)
					groupDepartures.put(stop, new ArrayList<>());
				for (SynDeparture sd : r.departures) {
					// The part of a point's stop_id before the first ":" is used as its group id,
					// which maps each departure back to the favorite it was requested for.
					String gid = sd.stop.stop_id.split(":")[0];
					groupDepartures.get(gid).add(sd);
				}
				favStopsDepartures = groupDepartures;
				notifyListDataChanged();
			},
			(VolleyError error) -> {
				// On failure the map is left as it was, so rows keep their old or loading text.
				Toast.makeText(this, "Couldn't load at-a-glance departures", Toast.LENGTH_LONG).show();
			});
	}

	/**
	 * Does nothing while the services line is off; otherwise fetches every stop's services in one
	 * call and rebuilds currentService keyed by stop_id.
	 */
	void updateStopServices() {
		if (!prefs.getBoolean("StopServices", true))
			return;

		AppData.doSyndicateCall("currentservice", SynCurrentServiceResponse.class,
			(SynCurrentServiceResponse r) -> {
				currentService = new HashMap<>();
				for (SynStopService stop : r.stops)
					currentService.put(stop.stop_id, stop);
				notifyListDataChanged();
			},
			(VolleyError error) -> {
				Toast.makeText(this, "Couldn't load current services", Toast.LENGTH_LONG).show();
			});
	}

	/**
	 * Builds a short label: the route number, then suffixes for substrings of id. "HOPPER" adds
	 * "hop", "EXPRESS" adds "X", "ALT" or a leading digit adds a non-breaking space and "alt", and
	 * "LIMITED" adds one and "ltd". For example, number 5 with an id containing both "HOPPER" and
	 * "EXPRESS" gives "5hopX".
	 */
	public static String abbreviateRouteName(SynRoute route) {
		String abbrev = String.valueOf(route.number);
		if (route.id.contains("HOPPER"))
			abbrev += "hop";
		if (route.id.contains("EXPRESS"))
			abbrev += "X";
		if (route.id.contains("ALT") || Character.isDigit(route.id.charAt(0)))
			abbrev += "\u00A0alt";
		if (route.id.contains("LIMITED"))
			abbrev += "\u00A0ltd";
		return abbrev;
	}

	/**
	 * Compares labels by the integer value of their leading digits, then by plain String order
	 * when those are equal.
	 */
	private static final Comparator<String> abbrComparator = new Comparator<String>() {
		private int numericPart(String s) {
			int i = 0;
			while (i < s.length() && Character.isDigit(s.charAt(i)))
				++i;
			return Integer.parseInt(s.substring(0, i));
		}

		@Override
		public int compare(String a, String b) {
			int na = numericPart(a);
			int nb = numericPart(b);
			int d = Integer.compare(na, nb);
			if (d != 0)
				return d;
			return a.compareTo(b);
		}
	};

	/**
	 * Wraps the headsign in non-breaking-space padding and colors it with the route's colors.
	 * start is taken after the first pad is appended, minus one, so the spans cover both pads.
	 */
	public static void appendColoredHeadsign(SpannableStringBuilder ssb, String headsign, SynRoute route) {
		ssb.append("\u00A0");
		int start = ssb.length() - 1;
		ssb.append(headsign);
		ssb.append("\u00A0");
		int end = ssb.length();
		ssb.setSpan(new BackgroundColorSpan(AppData.parseColor(route.color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(AppData.parseColor(route.text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
