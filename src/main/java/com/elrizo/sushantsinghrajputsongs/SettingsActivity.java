/*
 * Hosts a single preference fragment that fills the activity's content view; the fragment inflates
 * the preferences resource under whatever root key it is given.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen, with the preferences of res/xml/preferences.xml.
 */
public class SettingsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on first creation: after a restore the fragment manager has already re-added the
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
	}

	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}
}
