/*
 * Lets the user pick a start and an end point on a map screen, then asks a web service for
 * directions between them and opens a results screen with the reply. Each of the two rows launches
 * MapSelect with its own request code. onActivityResult stores the returned coordinates and names
 * in shared fields, and the search button reads those fields only once both names are set. The
 * network call runs in a background task that retries with slightly shifted coordinates while the
 * reply reports an error. Language and layout come from default shared preferences; they are
 * applied when the context is attached and at creation, and rechecked on every resume.
 */
package com.valretia.yol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Box given by its southwest and northeast corners.
     */
    static final LatLngBounds BOUNDS_GREATER_BAKU = new LatLngBounds(
            new LatLng(40.365632,49.813068), new LatLng(40.419744,49.909192));
    /**
     * Fallback point used in onActivityResult when the returned intent lacks a "Lat" or "Lng"
     * extra.
     */
    private static final LatLng BAKU_CENTER = new LatLng(40.367002, 49.837604);

    private String coordinate_to;
    /**
     * Start and end coordinates are written by onActivityResult and read by the search button;
     * each stays 0.0 until its matching pick succeeds.
     */
    private double coordinateLatFrom;
    private double coordinateLngFrom;
    private double coordinateLatTo;
    private double coordinateLngTo;
    /**
     * These request codes tell onActivityResult which row launched MapSelect, so the two must stay
     * distinct.
     */
    int SOURCE_PLACE_PICKER_REQUEST = 1;
    int DST_PLACE_PICKER_REQUEST = 2;
    private int numSearch;


    /**
     * Display names of the picked places stay null until a pick returns, and the search button
     * does nothing while either is null.
     */
    private String place_from;
    private String place_to;
    /**
     * Layout resource id chosen at creation; onResume compares it with the id for the current
     * preference to detect a theme change.
     */
    int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the main thread's StrictMode policy with one that permits every operation, so
        // no StrictMode violation is flagged on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Get user theme from preferences
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String userTheme = prefs.getString("thm","red");
        // The layout is looked up by name, so a stored value of "red" selects activity_main_red; a
        // value with no matching layout yields id 0.
        theme=getResources().getIdentifier("activity_main_"+userTheme, "layout", getPackageName());
        try {
            // setContentView throws for id 0 or an invalid resource, and the exception is logged
            // here rather than propagated.
            setContentView(theme);

        }
        catch ( java.lang.Exception ex ) {
            Log.e("Error:", "Unhandled exception", ex);
        }

        Toolbar tlb = (Toolbar) findViewById(R.id.toolbar2);
        Button searchRoute = (Button) findViewById(R.id.Search_button);
        // Setting Toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(tlb);

        TextView srcRow = (TextView) findViewById(R.id.place_autocomplete_source);

        // The result of this pick comes back through onActivityResult tagged with
        // SOURCE_PLACE_PICKER_REQUEST.
        srcRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open Map to select Source place
                Intent i = new Intent(getBaseContext(), MapSelect.class);
                startActivityForResult(i, SOURCE_PLACE_PICKER_REQUEST);
            }
        });


        TextView dstRow = (TextView) findViewById(R.id.place_autocomplete_destination);
        dstRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open Map to select Destination place
                Intent i = new Intent(getBaseContext(), MapSelect.class);
                startActivityForResult(i, DST_PLACE_PICKER_REQUEST);
            }
        });

        searchRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numSearch = 0;
                // Until both places have been picked, the fields still hold 0.0, so nothing is
                // sent yet.
                if (place_from == null || place_to == null)
                    return;
                // doInBackground reads the four values by position: start latitude, start
                // longitude, end latitude, end longitude.
                new sendRouteParametersClass().execute(coordinateLatFrom,coordinateLngFrom, coordinateLatTo, coordinateLngTo);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK reply updates state, so a cancelled pick keeps the earlier choice and
        // coordinates.
        if (requestCode == SOURCE_PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            PlacePicker.getPlace(this, data);
            // Missing extras fall back to the center point rather than 0.0.
            coordinateLatFrom = data.getDoubleExtra("Lat", BAKU_CENTER.latitude);
            coordinateLngFrom = data.getDoubleExtra("Lng", BAKU_CENTER.longitude);

            // A missing "name" extra leaves place_from null, which keeps the search button from
            // sending anything.
            place_from = data.getStringExtra("name");
            TextView textSrc = (TextView) findViewById(R.id.place_autocomplete_source);
            textSrc.setText(place_from);
            // Fully opaque black text marks the row as filled in.
            textSrc.setTextColor(Color.parseColor("#FF000000"));


        }
        // The destination pick is handled the same way, writing the To fields and place_to.
        if(requestCode == DST_PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            coordinateLatTo = data.getDoubleExtra("Lat", BAKU_CENTER.latitude);
            coordinateLngTo = data.getDoubleExtra("Lng", BAKU_CENTER.longitude);

            place_to = data.getStringExtra("name");
            TextView textDst = (TextView) findViewById(R.id.place_autocomplete_destination);
            textDst.setText(place_to);
            textDst.setTextColor(Color.parseColor("#FF000000"));

        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Preferences are read from newBase because the activity has no base context of its own
        // until super.attachBaseContext runs.
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(newBase);
        String userLanguage = prefs.getString("lng","az");

        MultiDex.install(newBase);
        // The wrapped context, built from the stored language code (default "az"), becomes this
        // activity's base, so resources are resolved through it.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, userLanguage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The settings item opens SettingsActivity and returns true to mark the event handled; any
        // other item goes to the superclass.
        switch (item.getItemId()){
            case R.id.settings:
                Intent i = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(i);

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String userLanguage = prefs.getString("lng","az");
        String userTheme = prefs.getString("thm","red");


        // API 24 added a locale list to Configuration, so newer versions compare against its first
        // entry and older ones use the single locale field.
        if (Build.VERSION.SDK_INT <24){
            // For example, if preferences say "en" while the configuration locale prints "az", the
            // activity is recreated; a changed theme value also changes the layout id and takes
            // the same path.
            if (! userLanguage.equals(getResources().getConfiguration().locale.toString()) //change in lang
                    || theme!=getResources().getIdentifier("activity_main_"+userTheme, "layout", getPackageName())){//change in theme
                // The locale is set before recreate, which reruns the lifecycle, including
                // attachBaseContext and onCreate with the new theme.
                getResources().getConfiguration().setLocale(new Locale(userLanguage));
                //refresh main activity
                recreate();
            }}
        else {
            if (! userLanguage.equals(getResources().getConfiguration().getLocales().get(0).toString())//change in lang
                    || theme!=getResources().getIdentifier("activity_main_"+userTheme, "layout", getPackageName())){//change in theme
                getResources().getConfiguration().setLocale(new Locale(userLanguage));
                //refresh main activity
                recreate();
            }
        }
    }

    /**
     * Builds the query from the four doubles in Java string form, so 40.367002 and 49.837604 give
     * fromPlace=40.367002,49.837604. It then reads the whole reply body with line breaks removed
     * and returns it as one string.
     */
    private String sendRouteParameters(double LatFrom, double LngFrom, double LatTo, double LngTo){
        HttpsURLConnection urlConnection = null;
        StringBuilder sb = new StringBuilder();
        String URLstring = "https://bakubus.az/ajax/getDirections?fromPlace="+LatFrom+","+LngFrom+"&toPlace="+LatTo+","+LngTo;

        try {
            URL JSON_URL = new URL(URLstring);
            urlConnection = (HttpsURLConnection) JSON_URL.openConnection();

            // getInputStream throws for an HTTP error status, so such replies end in the catch
            // block.
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A body cut off by the failure is dropped, so the caller gets an empty answer.
            sb.setLength(0);
        } finally {
            // The connection is released whether or not reading succeeded.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return sb.toString();
    }

    /**
     * Runs the route lookup off the main thread; its parameters are the four coordinates and its
     * result is the raw reply text.
     */
    private class sendRouteParametersClass extends AsyncTask<Double,String,String> {


        @Override
        protected String doInBackground(Double... coordinates) {
            // The first attempt uses the exact picked points.
            String result = sendRouteParameters(coordinates[0],coordinates[1],coordinates[2],coordinates[3]);
            //check if no routes. if not send for another ends
            try {
                // An empty or non-JSON reply throws here or at any later parse, which ends the
                // retries and returns that reply unchanged.
                JSONObject jObj = new JSONObject(result);
                //if BakuBus has no results send more requests
                if (jObj.has("error")){
                    // Each retry shifts a different nonempty subset of the four coordinates by
                    // 0.0005 degrees (about 55 m in latitude). All fifteen subsets are tried once,
                    // the last one moving every coordinate, for at most sixteen requests. The
                    // first reply without an "error" key is kept.
                    result = sendRouteParameters(coordinates[0]+0.0005, coordinates[1],coordinates[2], coordinates[3]);
                    if (new JSONObject(result).has("error")){
                        result = sendRouteParameters(coordinates[0], coordinates[1]+0.0005,coordinates[2], coordinates[3]);
                        if (new JSONObject(result).has("error")){
                            result = sendRouteParameters(coordinates[0]+0.0005, coordinates[1]+0.0005,coordinates[2], coordinates[3]);
                            if (new JSONObject(result).has("error")){
                                result = sendRouteParameters(coordinates[0], coordinates[1],coordinates[2]+0.0005, coordinates[3]);
                                if (new JSONObject(result).has("error")){
                                    result = sendRouteParameters(coordinates[0],coordinates[1], coordinates[2],coordinates[3]+0.0005);
                                    if (new JSONObject(result).has("error")){
                                        result = sendRouteParameters(coordinates[0],coordinates[1], coordinates[2]+0.0005,coordinates[3]+0.0005);
                                        if (new JSONObject(result).has("error")){
                                            result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1], coordinates[2]+0.0005,coordinates[3]);
                                            if (new JSONObject(result).has("error")){
                                                result = sendRouteParameters(coordinates[0],coordinates[1]+0.0005, coordinates[2]+0.0005,coordinates[3]);
                                                if (new JSONObject(result).has("error")){
                                                    result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1]+0.0005, coordinates[2]+0.0005,coordinates[3]);
                                                    if (new JSONObject(result).has("error")){
                                                        result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1], coordinates[2],coordinates[3]+0.0005);
                                                        if (new JSONObject(result).has("error")){
                                                            result = sendRouteParameters(coordinates[0],coordinates[1]+0.0005, coordinates[2],coordinates[3]+0.0005);
                                                            if (new JSONObject(result).has("error")){
                                                                result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1]+0.0005, coordinates[2],coordinates[3]+0.0005);
                                                                if (new JSONObject(result).has("error")){
                                                                    result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1], coordinates[2]+0.0005,coordinates[3]+0.0005);
                                                                    if (new JSONObject(result).has("error")){
                                                                        result = sendRouteParameters(coordinates[0],coordinates[1]+0.0005, coordinates[2]+0.0005,coordinates[3]+0.0005);
                                                                        if (new JSONObject(result).has("error")){
                                                                            // If this final attempt also reports an error, its
                                                                            // reply is still returned and passed on.
                                                                            result = sendRouteParameters(coordinates[0]+0.0005,coordinates[1]+0.0005, coordinates[2]+0.0005,coordinates[3]+0.0005);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse failures are only logged, and result keeps the last reply received.
                Log.e("MYAPP", "unexpected JSON exception", e);
            }


            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the lookup; the reply and both place names go to
            // SearchResult under the keys ResultJSON, PlaceFrom and PlaceTo.
            Intent SearchResultActivity = new Intent(getBaseContext(), SearchResult.class);
            SearchResultActivity.putExtra("ResultJSON", result);
            SearchResultActivity.putExtra("PlaceFrom", place_from);
            SearchResultActivity.putExtra("PlaceTo", place_to);
            startActivity(SearchResultActivity);
        }
    }

}
