/*
 * Shows the preference screen from R.xml.preferences, where the theme and language are chosen.
 * attachBaseContext wraps the context in the saved language, "az" by default, so the screen itself
 * appears in that language.
 */
package com.valretia.yol;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The theme ("thm") and language ("lng") settings, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String userLanguage = PreferenceManager.getDefaultSharedPreferences(newBase).getString("lng", "az");
        super.attachBaseContext(MyContextWrapper.wrap(newBase, userLanguage));
    }
}
