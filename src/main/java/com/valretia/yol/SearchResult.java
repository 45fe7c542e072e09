/*
 * Shows the route choices from a JSON trip plan handed in by the launching intent.
 * attachBaseContext runs first and applies the "lng" language preference. onCreate then reads the
 * JSON and the start and end place names, loads a layout chosen by the "thm" preference, sets the
 * header and calls printRouteResults. That method adds one tappable table per itinerary to
 * llViewRoutes, showing a code string for the leg modes and a line with the transfer count and
 * duration. Tapping a table opens RouteDetails with that itinerary's JSON, its detail text and
 * both place names.
 */
package com.valretia.yol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends FragmentActivity {
    private String TAG = SearchResult.class.getSimpleName();
    private String route;
    private String place_from;
    private String place_to;
    private String[] routeStringArray;
    /**
     * Layout resource id looked up from userTheme in onCreate.
     */
    int theme;
    /**
     * Theme suffix read from the "thm" preference; it is appended to both layout and drawable
     * resource names, so every theme value needs matching resources.
     */
    String userTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //TODO: error handling for default values
        route = getIntent().getStringExtra("ResultJSON");
        // Both place names are shown in the header and forwarded unchanged to RouteDetails on
        // every tap.
        place_from = getIntent().getStringExtra("PlaceFrom");
        place_to = getIntent().getStringExtra("PlaceTo");
        super.onCreate(savedInstanceState);
        //theme depending on preferences
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userTheme = sPrefs.getString("thm", "red");

        // getIdentifier returns 0 when no layout has that name, for example
        // "activity_search_result_red" under the default theme.
        theme = getResources().getIdentifier("activity_search_result_" + userTheme, "layout", getPackageName());

        try {
            setContentView(theme);
        } catch (Exception ex) {
            //TODO: log

        }

        //show start -> end place in top textview
        TextView searchHeader = (TextView) findViewById(R.id.textViewRoutes);
        // Joins the two names with an arrow character, for example "A➠B".
        searchHeader.setText(place_from + "\u27A0" + place_to);

        //parse and print route details
        printRouteResults(route);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Defaults to "az" when no language is stored; because this runs before onCreate, the
        // strings read later (R.string.transfer, R.string.muddet, R.string.no_route) come from the
        // wrapped context.
        String userLanguage = PreferenceManager.getDefaultSharedPreferences(newBase).getString("lng", "az");
        super.attachBaseContext(MyContextWrapper.wrap(newBase, userLanguage));
    }

    /**
     * Expects an object with plan.itineraries, where each itinerary has duration, transfers and
     * legs, and each leg has a mode; the first missing field throws and stops the loop, so tables
     * already added stay on screen. Always returns an empty string.
     */
    private String printRouteResults(String routes) {
        try {
            JSONObject jObj = new JSONObject(routes);
            JSONObject plan = jObj.getJSONObject("plan");
            JSONArray itineraries = plan.getJSONArray("itineraries");

            final LinearLayout llViewRoutes = (LinearLayout) findViewById(R.id.llViewRoutes);
//go through all routes
            for (int i = 0; i < itineraries.length(); i++) {
                // Gets one character per leg, in leg order.
                String rowText = "";
                //current route
                final JSONObject itinerary = itineraries.getJSONObject(i);
                // Treated as seconds by the hour and minute split below.
                int duration = itinerary.getInt("duration");
                int transfers = itinerary.getInt("transfers");
                JSONArray itinerary_legs = itinerary.getJSONArray("legs");

                for (int j = 0; j < itinerary_legs.length(); j++) {
                    final JSONObject currLeg = itinerary_legs.getJSONObject(j);
                    // WALK maps to "1", BUS to "0" and any other mode to "X", so legs WALK, BUS,
                    // WALK give "101".
                    if (currLeg.getString("mode").equals("WALK")) {
                        rowText += "1";
                    } else if (currLeg.getString("mode").equals("BUS")) {
                        rowText += "0";
                    } else
                        rowText += "X";
                }

                //table that containing the whole route
                TableLayout tlViewRoutes = new TableLayout(this);
                int drawColorTl;
                // Even indexes get the light background and odd ones the medium, so rows
                // alternate; there is no separator before the theme, giving names such as
                // "custom_rectangle_lightred".
                if (i % 2 == 0)
                    drawColorTl = getResources().getIdentifier("custom_rectangle_light" + userTheme, "drawable", getPackageName());
                else
                    drawColorTl = getResources().getIdentifier("custom_rectangle_medium" + userTheme, "drawable", getPackageName());

                //android version >= 21 has new implementations of routines
                if (android.os.Build.VERSION.SDK_INT < 21)
                    tlViewRoutes.setBackground(getResources().getDrawable(drawColorTl));
                else
                    tlViewRoutes.setBackground(getResources().getDrawable(drawColorTl, null));

                //whole routes representation
                TableRow trViewRoutes = new TableRow(this);
                trViewRoutes.setGravity(Gravity.CENTER_HORIZONTAL);

                //routes representation details
                TextView details = new TextView(this);

                //filling main text with the modes of the route legs
                TextView main = new TextView(this);
                main.setText(rowText);
                main.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                main.setTextColor(Color.parseColor("#FF000000"));

                //one line containing the main text
                TableRow trViewRoutesLabel = new TableRow(this);
                trViewRoutesLabel.addView(main);
                trViewRoutesLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                tlViewRoutes.addView(trViewRoutesLabel);

                //filling additional text with details
                final String detailsText = String.format(Locale.ENGLISH,
                        "%s:%dx * %s:%d:%02d",
                        getResources().getString(R.string.transfer),
                        transfers,
                        getResources().getString(R.string.muddet),
                        duration / 3600, (duration % 3600) / 60);
                // detailsText splits duration into hours and zero-padded minutes and drops the
                // leftover seconds: duration 5430 with 2 transfers gives "<transfer>:2x *
                // <muddet>:1:30". Locale.ENGLISH keeps the digits ASCII.
                details.setTextColor(Color.parseColor("#FF000000"));
                details.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                details.setText(detailsText);

                // The listener captures this pass's final itinerary and detailsText, so each table
                // opens its own route rather than the last one.
                tlViewRoutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent RouteDetailsActivity = new Intent(getApplicationContext(), RouteDetails.class);
                        RouteDetailsActivity.putExtra("itinerary", itinerary.toString());
                        RouteDetailsActivity.putExtra("details_text", detailsText);
                        RouteDetailsActivity.putExtra("place_from", place_from);
                        RouteDetailsActivity.putExtra("place_to", place_to);
                        startActivity(RouteDetailsActivity);
                    }
                });

                trViewRoutes.addView(details);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                // Adds a 5-pixel top margin to separate consecutive route tables.
                params.setMargins(0, 5, 0, 0);
                //adding all created items to table
                tlViewRoutes.addView(trViewRoutes);
                // Tables are appended in the order the itineraries appear in the JSON.
                llViewRoutes.addView(tlViewRoutes, params);
            }
        } catch (JSONException e) {
            // An error answer, an empty one or an itinerary missing a field ends the list here.
            Toast.makeText(this, R.string.no_route, Toast.LENGTH_LONG).show();
        }

        return "";
    }

    /**
     * Wraps printRouteResults in an AsyncTask; doInBackground parses only the first argument, and
     * onPostExecute ignores the empty string it returns.
     */
    private class printRouteResultsClass extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            return printRouteResults(strings[0]);
        }

        @Override
        protected void onPostExecute(String str) {

        }
    }
}
