/*
 * Robolectric tests that drive the app from its launcher activity through the map picker, the
 * search, the result cards, the route details and the settings screen. A local HTTPS directions
 * server is started before the first test. The helpers share the flow: start() builds MainActivity
 * and drains the main looper, and pick() taps a row, builds MapSelect from the captured intent,
 * taps its map and returns the result. search() then waits for SearchResult to be started, and
 * choose() sets a preference through SettingsActivity between a pause and a resume.
 */
package com.valretia.yol;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import az.bakubus.DirectionsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Yol does, each from the app's start. The points sit on stops of the directions stand-in's
 * made-up lines: Sahil and Nərimanov are served by lines 2 and 3. Conscrypt is off: with its
 * providers first, the JDK's TLS, which the stand-in serves with, fails to start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class YolTest {
    /**
     * Each point is latitude then longitude; pick(main, row, point) reads [0] as latitude and [1]
     * as longitude.
     */
    static final double[] SAHIL = {40.3720, 49.8400};
    static final double[] NARIMANOV = {40.4000, 49.8650};

    @BeforeClass
    public static void startService() throws Exception {
        // Runs once before the first test of this class, so every search here has a server to
        // answer it.
        DirectionsServer.start();
    }

    @Test
    public void startShowsRedAzerbaijaniScreenWithSettingsInToolbar() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valretia.yol");
        // The launcher entry must be MainActivity, so that the tests which build MainActivity
        // directly begin where a user would.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = start().get();

        // No theme or language has been chosen yet, so the defaults apply: the red layout and
        // Azerbaijani strings.
        assertEquals(R.layout.activity_main_red, main.theme);
        assertEquals("Haradan?", row(main, R.id.place_autocomplete_source).getHint().toString());
        assertEquals("Axtar", row(main, R.id.Search_button).getText().toString());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar2);
        assertEquals("Parametrlər", toolbar.getMenu().findItem(R.id.settings).getTitle().toString());
    }

    @Test
    public void mapPicksOriginAndDestination() {
        MainActivity main = start().get();
        int[] rows = {R.id.place_autocomplete_source, R.id.place_autocomplete_destination};
        int[] requests = {main.SOURCE_PLACE_PICKER_REQUEST, main.DST_PLACE_PICKER_REQUEST};
        for (int i = 0; i < 2; i++) {
            // Both rows are tapped at the same spot, a quarter across and three quarters down the
            // map, so both expect the same coordinate name.
            ShadowActivity.IntentForResult request = pick(main, rows[i], 0.25f, 0.75f);
            assertEquals(requests[i], request.requestCode);
            TextView row = row(main, rows[i]);
            assertEquals("40.37916, 49.83710", row.getText().toString());
            assertEquals(0xFF000000, row.getCurrentTextColor());
        }
        // The kept points go out with the search
        assertEquals(40.37916, (Double) field(main, "coordinateLatFrom"), 1e-5);
        // The destination got the same spot as the origin, so its longitude matches; 1e-5 allows
        // for the field holding the unrounded point while the expected value is the five-decimal
        // text.
        assertEquals(49.83710, (Double) field(main, "coordinateLngTo"), 1e-5);
    }

    @Test
    public void backingOutOfMapChangesNothing() {
        MainActivity main = start().get();
        main.findViewById(R.id.place_autocomplete_source).performClick();
        // The intent is kept so that MapSelect can be built from it and its result returned to the
        // same request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MapSelect map = Robolectric.buildActivity(MapSelect.class, request.intent).setup().get();
        // Back finishes MapSelect without setResult, so MainActivity gets a cancelled result and
        // no data.
        map.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("", row(main, R.id.place_autocomplete_source).getText().toString());
        // Nothing from the cancelled pick is kept for a later search.
        assertNull(field(main, "place_from"));
    }

    @Test
    public void searchShowsItinerariesAndTappedRouteLegs() throws Exception {
        MainActivity main = start().get();
        // With the destination not yet picked, Search sends nothing; a search task would run
        // ahead of the no-op queued after it
        pick(main, R.id.place_autocomplete_source, SAHIL);
        // Drops anything started while picking, so only an activity started by Search can show up
        // below.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.Search_button).performClick();
        FutureTask<Void> after = new FutureTask<Void>(new Runnable() { public void run() { } }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Drains the main looper as well, so any step of that task posted back to the main thread
        // has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The place names sent on to SearchResult must be the row texts, which are the coordinate
        // names made by MapSelect.
        Intent answer = search(main, SAHIL, NARIMANOV);
        String from = row(main, R.id.place_autocomplete_source).getText().toString();
        String to = row(main, R.id.place_autocomplete_destination).getText().toString();
        assertEquals(from, answer.getStringExtra("PlaceFrom"));
        assertEquals(to, answer.getStringExtra("PlaceTo"));

        SearchResult result = Robolectric.buildActivity(SearchResult.class, answer).setup().get();
        assertEquals(from + "\u27A0" + to, row(result, R.id.textViewRoutes).getText().toString());
        LinearLayout cards = (LinearLayout) result.findViewById(R.id.llViewRoutes);
        // One card per itinerary: two here, one for each line named in the class comment.
        assertEquals(2, cards.getChildCount());
        assertCards(result, "red");
        // The first row has one character per leg, with WALK as 1 and BUS as 0 (see
        // cardShowsOtherModesAsXAndLongTripsInHours), so "101" is walk, bus, walk.
        assertEquals("101", cardText(cards, 1, 0));
        // Zero transfers, and a trip of under an hour shown as 0:MM; only the minutes are left
        // free.
        assertTrue(cardText(cards, 1, 1).matches("Keçid:0x \\* Müddət:0:\\d\\d"));

        // Tapping card 1 starts RouteDetails, and the intent it started is handed on as it is.
        cards.getChildAt(1).performClick();
        RouteDetails details = Robolectric.buildActivity(RouteDetails.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        LinearLayout legs = (LinearLayout) details.findViewById(R.id.llViewRoutes);
        // The summary row, plus one row for each of the three legs (walk, bus, walk).
        assertEquals(4, legs.getChildCount());
        assertEquals(cardText(cards, 1, 1), ((TextView) legs.getChildAt(0)).getText().toString());
        // The picked origin lies on Sahil within float rounding, so the first walk is under a
        // minute and shows 0.
        assertEquals("Piyada: Origin\u27A0Sahil, 0 dəq", ((TextView) legs.getChildAt(1)).getText().toString());
        assertTrue(((TextView) legs.getChildAt(2)).getText().toString().matches("Avtobus 3: Sahil\u27A0Nərimanov, \\d+ dəq"));
    }

    @Test
    public void searchNudgesAPointJustOutOfReach() throws Exception {
        // 520 m south of Sahil, 20 m beyond walking reach; the first nudge, 55 m north, is in reach
        double[] offSahil = {SAHIL[0] - 520 / 111195.0, SAHIL[1]};
        // 520 / 111195.0 turns metres into degrees of latitude at about 111195 m a degree; the
        // longitude is unchanged, so the point lies due south.
        Intent answer = search(start().get(), offSahil, NARIMANOV);
        assertTrue(new JSONObject(answer.getStringExtra("ResultJSON")).has("plan"));
    }

    @Test
    public void refusedSearchShowsNoCard() throws Exception {
        // No line has stops within walking reach of both this origin and Nərimanov, so the answer
        // carries "error" and no "plan".
        Intent answer = search(start().get(), new double[] {40.4190, 49.8150}, NARIMANOV);
        assertTrue(new JSONObject(answer.getStringExtra("ResultJSON")).has("error"));
        SearchResult result = Robolectric.buildActivity(SearchResult.class, answer).setup().get();
        // An error answer gives no cards at all.
        assertEquals(0, ((LinearLayout) result.findViewById(R.id.llViewRoutes)).getChildCount());
    }

    @Test
    public void cardShowsOtherModesAsXAndLongTripsInHours() {
        // Built by hand, without the server: 3725 s is 62 minutes, shown as 1:02, and the legs
        // WALK, SUBWAY, BUS read 1, X, 0.
        Intent answer = new Intent().putExtra("ResultJSON", "{\"plan\":{\"itineraries\":[{\"duration\":3725,"
                + "\"transfers\":1,\"legs\":[{\"mode\":\"WALK\"},{\"mode\":\"SUBWAY\"},{\"mode\":\"BUS\"}]}]}}");
        SearchResult result = Robolectric.buildActivity(SearchResult.class, answer).setup().get();
        LinearLayout cards = (LinearLayout) result.findViewById(R.id.llViewRoutes);
        assertEquals("1X0", cardText(cards, 0, 0));
        assertEquals("Keçid:1x * Müddət:1:02", cardText(cards, 0, 1));
    }

    @Test
    public void blueThemeFromSettings() throws Exception {
        ActivityController<MainActivity> main = start();
        // MainActivity must switch its layout to the blue one when it is resumed after the change.
        choose(main, "thm", "blue");
        assertEquals(R.layout.activity_main_blue, main.get().theme);
        SearchResult result = Robolectric.buildActivity(SearchResult.class,
                search(main.get(), SAHIL, NARIMANOV)).setup().get();
        // The cards of a real search alternate the blue backgrounds.
        assertCards(result, "blue");
    }

    @Test
    public void englishFromSettings() throws Exception {
        ActivityController<MainActivity> main = start();
        // The Search button must show the English string as soon as the main screen is back.
        choose(main, "lng", "en");
        assertEquals("Search", row(main.get(), R.id.Search_button).getText().toString());
        SearchResult result = Robolectric.buildActivity(SearchResult.class,
                search(main.get(), SAHIL, NARIMANOV)).setup().get();
        LinearLayout cards = (LinearLayout) result.findViewById(R.id.llViewRoutes);
        // The card text is in English as well, with the same format as the Azerbaijani one.
        assertTrue(cardText(cards, 0, 1).matches("Transfers:0x \\* Duration:0:\\d\\d"));
    }

    static ActivityController<MainActivity> start() {
        // setup() runs create, start, post-create, resume and visible; the idle then runs anything
        // these posted to the main looper.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static TextView row(android.app.Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    static Object field(MainActivity main, String name) {
        // Reads a private field of MainActivity through reflection, so a renamed field fails only
        // at run time.
        return org.robolectric.util.ReflectionHelpers.getField(main, name);
    }

    // Taps a row of the main screen, then the map it opens at (x, y), as fractions of the map's
    // size from its top left, and hands the map's answer back
    static ShadowActivity.IntentForResult pick(MainActivity main, int row, float x, float y) {
        main.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MapSelect map = Robolectric.buildActivity(MapSelect.class, request.intent).setup().get();
        View view = map.findViewById(R.id.map);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth(), y * view.getHeight(), 0));
        // A tap that missed the map leaves no OK result, and the pick fails here instead of in a
        // later assertion.
        assertEquals(MapSelect.RESULT_OK, shadowOf(map).getResultCode());
        // Delivers MapSelect's result to MainActivity as onActivityResult under the original
        // request.
        shadowOf(main).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        return request;
    }

    static void pick(MainActivity main, int row, double[] point) {
        double north = MainActivity.BOUNDS_GREATER_BAKU.northeast.latitude;
        double south = MainActivity.BOUNDS_GREATER_BAKU.southwest.latitude;
        double east = MainActivity.BOUNDS_GREATER_BAKU.northeast.longitude;
        double west = MainActivity.BOUNDS_GREATER_BAKU.southwest.longitude;
        // Turns the point into fractions of the Greater Baku bounds: x grows eastward from the
        // west edge, and y grows southward from the north edge, as screen y grows downward. E.g. a
        // point midway between the west and east edges and a quarter of the way down from the
        // north edge gives x 0.5 and y 0.25. The float cast means the picked point is close to the
        // given one but not always equal.
        pick(main, row, (float) ((point[1] - west) / (east - west)), (float) ((north - point[0]) / (north - south)));
    }

    // Picks both points on the map, taps Search and waits for SearchResult to be started
    static Intent search(MainActivity main, double[] from, double[] to) throws InterruptedException {
        pick(main, R.id.place_autocomplete_source, from);
        pick(main, R.id.place_autocomplete_destination, to);
        // Drops the MapSelect starts left by the picks, so the loop below sees only what Search
        // starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.Search_button).performClick();
        Intent started = null;
        // Polls up to 100 times, 100 ms apart, which gives the search about ten seconds; each pass
        // drains the main looper so that a posted start can happen.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(SearchResult.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static String cardText(LinearLayout cards, int card, int row) {
        // Each card is a TableLayout of TableRows, and the text read is the first cell of the
        // given row.
        TableRow line = (TableRow) ((TableLayout) cards.getChildAt(card)).getChildAt(row);
        return ((TextView) line.getChildAt(0)).getText().toString();
    }

    // Cards alternate the theme's light and medium backgrounds, light first
    static void assertCards(SearchResult result, String theme) {
        LinearLayout cards = (LinearLayout) result.findViewById(R.id.llViewRoutes);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Even indices expect light and odd ones medium; e.g. card 1 with "red" expects
            // custom_rectangle_mediumred.
            Drawable expected = result.getResources().getDrawable(result.getResources().getIdentifier(
                    "custom_rectangle_" + (i % 2 == 0 ? "light" : "medium") + theme, "drawable", "com.valretia.yol"), null);
            // Constant states are compared because each getDrawable call gives a new Drawable
            // object.
            assertEquals(expected.getConstantState(), cards.getChildAt(i).getBackground().getConstantState());
        }
    }

    // Opens Settings from the toolbar, chooses the value there and comes back to the main screen
    static void choose(ActivityController<MainActivity> main, String key, String value) {
        ((Toolbar) main.get().findViewById(R.id.toolbar2)).getMenu().performIdentifierAction(R.id.settings, 0);
        // The settings item of the toolbar must start SettingsActivity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing first matches Settings covering the main screen, so that the resume below runs
        // MainActivity's path back with the new value.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference(key)).setValue(value);
        // The main screen reads the stored value on resume, and the idle runs anything it posts.
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must still have its toolbar after taking up the new setting.
        assertNotNull(main.get().findViewById(R.id.toolbar2));
    }
}
