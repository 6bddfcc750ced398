/*
 * Handles wired-headset plug changes by sending REFRESH and RELOAD to the effects service so
 * strengths and bands follow the new output, then toasts which output is active if canInotify and
 * isEnabled allow.
 */
package com.dordarel.dspmanagerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class HeadsetStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.dordarel.dspmanagerfree_preferences", Context.MODE_PRIVATE);
		
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			Intent refresh = new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(ctx.getPackageName());
			ctx.startService(refresh);
			Intent reloadAudioFX = new Intent(
					"com.dordarel.dspmanagerfree.action.RELOAD").setPackage(ctx.getPackageName());
			ctx.startService(reloadAudioFX);
			// The plug broadcast's state extra is 0 for unplugged and 1 for plugged; a missing
			// extra yields -1, which shows no toast.
			int state = intent.getIntExtra("state", -1);
			boolean cani = prefs.getBoolean("canInotify", true);
			boolean isEnabled = prefs.getBoolean("isEnabled", true);
			if (cani == true && isEnabled == true) {
				
				switch (state) {
				case 0:
					Toast.makeText(ctx, R.string.activateSpeaker,
							Toast.LENGTH_SHORT).show();
					
					break;
				case 1:
					Toast.makeText(ctx, R.string.activatedHeadset,
							Toast.LENGTH_SHORT).show();
					
					break;
				default:
					break;
				}
			}

		}
	}

}
