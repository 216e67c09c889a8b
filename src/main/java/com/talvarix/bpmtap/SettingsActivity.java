package com.talvarix.bpmtap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen whose values TapView reads when the main screen resumes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Key names in this file must match the ones the tap view reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
