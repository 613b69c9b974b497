package com.garlalia.chessstudio;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen over res/xml/preferences.xml: board pieces and colour, hints, coordinates,
 * playback and online options, stored in the default preferences the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Writes each key's default once, so readers and the screen agree before the first change.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);
	}
}
