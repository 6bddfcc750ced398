/*
 * Reacts to the boot-completed broadcast by reading stored preferences. When autostart and
 * isEnabled are both on, it sends START to the effects service, builds the shared effect objects
 * and then sends REFRESH. Toasts report the outcome only if canInotify allows.
 */
package com.dordarel.dspmanagerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.widget.Toast;

public class BootListener extends BroadcastReceiver {
	private BassBoost mBassboost;
	private Equalizer mEqualizer;
	private Virtualizer mVirtualizer;
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast delivered here is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences prefs = context.getSharedPreferences(
					"com.dordarel.dspmanagerfree_preferences",
					Context.MODE_PRIVATE);
			boolean autostart = prefs.getBoolean("autostart", true);
			boolean isEnabled = prefs.getBoolean("isEnabled", true);
			boolean cani = prefs.getBoolean("canInotify", true);
			// Missing keys count as true, so a fresh install autostarts; autostart on with
			// isEnabled off matches neither branch and does nothing.
			if (autostart == false && cani == true) {
				Toast.makeText(context, "DSP Manager disabled.",
						Toast.LENGTH_SHORT).show();
			} else if (autostart == true && isEnabled == true) {
				if (cani) {
					Toast.makeText(context, "Starting DSP Manager..",
							Toast.LENGTH_SHORT).show();
				}
				Intent startDSP_MANAGER = new Intent(
						"com.dordarel.dspmanagerfree.action.START").setPackage(context.getPackageName());
				context.startService(startDSP_MANAGER);
				// These calls run here before the service handles START, so processStart later
				// finds the effects already built and reuses them.
				mBassboost = DSP_Engine.createBassboost();
				mVirtualizer = DSP_Engine.createVirtualizer();
				mEqualizer = DSP_Engine.createEqualizer();
				Intent refresh = new Intent(
						"com.dordarel.dspmanagerfree.action.REFRESH").setPackage(context.getPackageName());
				context.startService(refresh);
			}
		}
	}
}
