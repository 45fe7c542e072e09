/*
 * Lists one itinerary as text rows inside the search-result layout of the chosen theme. The header
 * joins the two place names with an arrow. The first row is the summary text handed in, and then
 * each leg of the itinerary JSON adds one row. attachBaseContext applies the saved language before
 * onCreate, so every getString here is in that language.
 */
package com.valretia.yol;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the legs of the itinerary tapped in SearchResult, one row per leg.
 */
public class RouteDetails extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //theme depending on preferences, in the layout SearchResult uses
        String userTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("thm", "red");
        // The layout is looked up by name, so the theme value picks it; e.g. "blue" gives
        // activity_search_result_blue.
        setContentView(getResources().getIdentifier("activity_search_result_" + userTheme, "layout", getPackageName()));

        TextView header = (TextView) findViewById(R.id.textViewRoutes);
        header.setText(getIntent().getStringExtra("place_from") + "\u27A0" + getIntent().getStringExtra("place_to"));

        LinearLayout llViewRoutes = (LinearLayout) findViewById(R.id.llViewRoutes);
        // The summary row is added first, so the leg rows start at child 1.
        addRow(llViewRoutes, getIntent().getStringExtra("details_text"));
        try {
            JSONArray legs = new JSONObject(getIntent().getStringExtra("itinerary")).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONObject leg = legs.getJSONObject(j);
                // e.g. "Avtobus 2: Sahil➠Nərimanov, 9 dəq"
                String mode = leg.getString("mode");
                // Any other mode, e.g. SUBWAY, is shown under its raw name, and only BUS legs read
                // "route".
                if (mode.equals("WALK"))
                    mode = getString(R.string.walk);
                else if (mode.equals("BUS"))
                    mode = getString(R.string.bus) + " " + leg.getString("route");
                // The duration is in seconds and integer division drops the rest: a 539-second leg
                // shows as 8 minutes and any leg under a minute as 0.
                addRow(llViewRoutes, String.format(Locale.ENGLISH, "%s: %s\u27A0%s, %d %s", mode,
                        leg.getJSONObject("from").getString("name"), leg.getJSONObject("to").getString("name"),
                        leg.getInt("duration") / 60, getString(R.string.minutes)));
            }
        } catch (JSONException e) {
            // A leg missing a field ends the rows here
            Toast.makeText(this, R.string.no_route, Toast.LENGTH_LONG).show();
        }
    }

    private void addRow(LinearLayout layout, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextColor(Color.parseColor("#FF000000"));
        row.setTextSize(18);
        row.setPadding(0, 8, 0, 8);
        layout.addView(row);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity has no base context of its own until super.attachBaseContext returns, so
        // the preferences are read through newBase; "az" applies until a language is chosen.
        String userLanguage = PreferenceManager.getDefaultSharedPreferences(newBase).getString("lng", "az");
        super.attachBaseContext(MyContextWrapper.wrap(newBase, userLanguage));
    }
}
