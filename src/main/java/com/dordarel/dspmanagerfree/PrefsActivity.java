/*
 * Preference screen that turns each setting change into a service command, listening only between
 * onResume and onPause. Toggling isEnabled starts and refreshes the effects or stops them,
 * canInotify redoes the notification, and other keys trigger a refresh. Leaving the screen reopens
 * the main activity or, with effects off, ends the process.
 */
package com.dordarel.dspmanagerfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PrefsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Changes to these two keys send no service command.
		if (!key.equals("isVisualEnabled") && !key.equals("autostart")) {
			if (key.equals("canInotify")) {
				startService(new Intent(
						"com.dordarel.dspmanagerfree.action.RELOAD_NOTIFICATION").setPackage(getPackageName()));

			} else if (key.equals("isEnabled")) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				boolean value = prefs.getBoolean(key, true);
				if (value == true) {
					// Blocks this thread for one second before sending the commands.
					waitMyBoy(1);
					startService(new Intent(
							"com.dordarel.dspmanagerfree.action.START").setPackage(getPackageName()));
					startService(new Intent(
							"com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));

				} else {
					waitMyBoy(1);
					startService(new Intent(
							"com.dordarel.dspmanagerfree.action.STOP").setPackage(getPackageName()));

				}
			} else {
				startService(new Intent(
						"com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));

			}
		}
	}

	/**
	 * Spins on the wall clock until k seconds pass, e.g. k = 1 loops until 1000 ms elapse; it
	 * never sleeps, so the calling thread stays busy throughout.
	 */
	public static void waitMyBoy(float k) {
		long ts1 = System.currentTimeMillis();
		long ts2;
		do {
			ts2 = System.currentTimeMillis();
		} while ((ts2 - ts1) < k * 1000);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isEnabled = prefs.getBoolean("isEnabled", true);
		// Enabled: this screen closes and the main activity opens again; otherwise the app's own
		// process is killed.
		if (isEnabled == true) {
			finish();
			startActivity(new Intent(this, AudioFX.class));
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
