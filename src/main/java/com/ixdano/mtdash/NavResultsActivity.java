/*
 * Shows trip-planning results that arrive as JSON in the launching Intent. onCreate parses the
 * "response" extra, and setUpResults picks a teaser message and hands the itineraries to
 * setUpPlansList. setUpPlansList builds one row per plan, and each plan row holds its own nested
 * list of legs. Bus legs are colored with their route colors, walk legs show a duration, and taps
 * open trip details or a map. Each nested leg list gets a height measured from all of its leg
 * rows, so every leg shows inside the outer list.
 */
package com.ixdano.mtdash;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NavResultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_results);

        // The plan response arrives as a JSON string extra; setUpResults reads its itineraries and
        // authority fields.
        SynTripPlanResponse results = AppData.fromJson(getIntent().getStringExtra("response"), SynTripPlanResponse.class);
        setUpResults(results);
        setTitle("Directions");
        TextView fromTextView = findViewById(R.id.issueContext);
        // The start and end labels come from their own extras, not from the parsed response.
        fromTextView.setText("From: " + getIntent().getStringExtra("start"));
        TextView toTextView = findViewById(R.id.issueReporter);
        toTextView.setText("To: " + getIntent().getStringExtra("end"));
        AppData.getAd(this, findViewById(R.id.adTileFrame));
    }


    void setUpPlansList(final SynPlan[] plans) {

        // One formatter is shared by every plan and leg row; the pattern h:mm a renders a time
        // such as 3:05 PM.
        final DateFormat normalTimeFormat = new SimpleDateFormat("h:mm a");
        ListView listView = findViewById(R.id.navResultsList);
        listView.setAdapter(new SimpleListAdapter<SynPlan>(plans) {
            @Override
            public View createControlForObject(final SynPlan plan, View existingControl, ViewGroup parent) {
                // A recycled row is reused when the list passes one, and a new plan layout is
                // inflated only otherwise.
                View control = existingControl;
                if (control == null) {
                    control = getLayoutInflater().inflate(R.layout.plan, parent, false);
                }

                TextView durationTextView = control.findViewById(R.id.durationText);
                TextView departureTextView = control.findViewById(R.id.departureTimeText);
                try{
                    // A plan's times run from the first leg's start to the last leg's end, so each
                    // plan needs at least one leg.
                    Date startDate = SynDeparture.parseMtdTime(plan.legs[0].getInfo().start.time);
                    Date endDate = SynDeparture.parseMtdTime(plan.legs[plan.legs.length-1].getInfo().end.time);
                    // The millisecond difference divided by 60000 gives whole minutes, truncated;
                    // for example, 9:00:00 to 9:27:30 is 1,650,000 ms, shown as 27 minutes.
                    durationTextView.setText((int) (endDate.getTime() - startDate.getTime())/60000 + " minutes");
                    departureTextView.setText(normalTimeFormat.format(startDate) + " to " + normalTimeFormat.format(endDate));
                } catch (ParseException pe){
                    durationTextView.setText("Error - duration unknown");
                    departureTextView.setText("Unknown times");
                }


                ///// Now set up the list

                ListView legList = control.findViewById(R.id.legList);
                // Each plan row gets a fresh leg adapter every time it is bound, recycled rows
                // included.
                legList.setAdapter(new SimpleListAdapter<SynPlanLeg>(plan.legs) {
                    @Override
                    public View createControlForObject(final SynPlanLeg leg, View existingControl, ViewGroup parent) {
                        View legControl = existingControl;
                        if (legControl == null) {
                            legControl = getLayoutInflater().inflate(R.layout.leg, parent, false);
                        }

                        TextView purposeTextView = legControl.findViewById(R.id.legPurposeText);
                        TextView originTextView = legControl.findViewById(R.id.legOriginText);
                        TextView destTextView = legControl.findViewById(R.id.legDestText);

                        Date startDate = null;
                        Date endDate = null;
                        // This stays empty when parsing fails, so the purpose label simply leaves
                        // out the time range.
                        String parentheticalText = "";
                        try{
                            startDate = SynDeparture.parseMtdTime(leg.getInfo().start.time);
                            endDate = SynDeparture.parseMtdTime(leg.getInfo().end.time);
                            parentheticalText = " (" + normalTimeFormat.format(startDate) + " - " + normalTimeFormat.format(endDate) + ")";
                        } catch (ParseException pe) {
                            // Times are left out of the label
                        }

                        if (leg.bus) {
                            // The defaults passed to parseColorWithDefault are black for text and
                            // white for the background.
                            int textColor = AppData.parseColorWithDefault(leg.service.route.text_color, 0xFF000000);
                            legControl.setBackgroundColor(AppData.parseColorWithDefault(leg.service.route.color, 0xFFFFFFFF));

                            purposeTextView.setText(MapsActivity.busName(leg.service.trip.direction, leg.service.route) + parentheticalText);
                            purposeTextView.setTextColor(textColor);

                            originTextView.setText("from " + leg.service.origin_stop_name);
                            originTextView.setTextColor(textColor);

                            destTextView.setText("to " + leg.service.dest_stop_name);
                            destTextView.setTextColor(textColor);
                            // This is set visible explicitly because a recycled row may last have
                            // shown a walk leg, which hides this field.
                            destTextView.setVisibility(View.VISIBLE);
                        }
                        else {

                            // Find the color that's used for text on the default background of this theme
                            TypedValue typedValue = new TypedValue();
                            Resources.Theme theme = getTheme();
                            theme.resolveAttribute(android.R.attr.colorForeground, typedValue, true);

                            // A transparent background lets the theme background show through, so
                            // the theme foreground color resolved above keeps the text readable.
                            legControl.setBackgroundColor(0x00000000);
                            purposeTextView.setText("Walk" + parentheticalText);
                            purposeTextView.setTextColor(typedValue.data);

                            // Walk legs use two lines: the purpose, plus a duration placed in the
                            // origin field.
                            destTextView.setVisibility(View.GONE);

                            originTextView.setTextColor(typedValue.data);
                            // endDate is null whenever either time failed to parse.
                            originTextView.setText(endDate == null ? "Error - duration unknown" : (int) (endDate.getTime() - startDate.getTime())/60000 + " minutes");
                        }

                        legControl.setTag(leg);
                        // Tapping a row opens trip details only for bus legs with a trip id; walk
                        // legs and bus legs without one ignore the tap.
                        legControl.setOnClickListener(view -> {
                            if (leg.bus && leg.service.trip != null && leg.service.trip.id != null) {
                                Intent intent = new Intent(NavResultsActivity.this, TripDetailsActivity.class);
                                intent.putExtra("route", AppData.toJson(leg.service.route));
                                intent.putExtra("trip", leg.service.trip.id);
                                intent.putExtra("highlight_stop_id", leg.service.origin_stop_id);
                                startActivity(intent);
                            }
                        });

                        Button mapButton = legControl.findViewById(R.id.legMapButton);
                        mapButton.setOnClickListener(view -> {
                            // Bus legs without a trip id only show a toast; walk legs and bus legs
                            // with a trip id open the map with the whole leg as JSON.
                            if (leg.bus && (leg.service.trip == null || leg.service.trip.id == null)) {
                                Toast.makeText(NavResultsActivity.this, "No MTD trip details are available for this leg", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Intent intent = new Intent(NavResultsActivity.this, MapsActivity.class);
                                intent.putExtra("leg", AppData.toJson(leg));
                                startActivity(intent);
                            }
                        });

                        return legControl;
                    }
                });

                // The leg list sits inside a row of the outer list, so its height is set by hand
                // to the sum of the leg rows' measured heights. The width spec uses UNSPECIFIED
                // mode, so the list's current width, which is zero before layout, does not
                // constrain the children.
                final int listViewWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(legList.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int totalHeight = 0;
                final int count = legList.getCount();
                for (int i = 0; i < count; i++) {
                    // Passing null as the existing view makes the adapter build a fresh row for
                    // each leg just for measuring.
                    final View childView = legList.getAdapter().getView(i, null, legList);
                    childView.measure(listViewWidthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += childView.getMeasuredHeight();
                }


                final ViewGroup.LayoutParams listViewLayoutParams = legList.getLayoutParams();
                // Dividers fall only between legs, so n legs add n-1 divider heights; for example,
                // three 60px rows with 1px dividers give 182px.
                listViewLayoutParams.height = totalHeight + (legList.getDividerHeight() * (plan.legs.length - 1));
                legList.setLayoutParams(listViewLayoutParams);
                legList.requestLayout();

                return control;
            }
        });
    }

    void setUpResults(SynTripPlanResponse response) {
        TextView teaserText = findViewById(R.id.planTeaserText);
        // With no itineraries, a toast and an explanatory message are shown, and the plan list
        // gets no adapter.
        if (response.itineraries.length == 0)  {
            Toast.makeText(this, "No plans found", Toast.LENGTH_SHORT).show();

            teaserText.setText("Neither MTD nor MTDash could find a plan for this trip.");
        } else {
            // Only the exact authority string "mtd" gets the notice that real-time data may be
            // missing.
            if (response.authority.equals("mtd")) {
                teaserText.setText("Directions were computed by MTD and may not reflect real-time information.");
            } else {
                teaserText.setText("Directions computed by MTDash using real-time information.");
            }

            setUpPlansList(response.itineraries);
        }
    }
}
