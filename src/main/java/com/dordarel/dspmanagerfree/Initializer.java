/*
 * Starts the effects service and makes sure the shared static effects exist: it sends START,
 * builds the effects on the calling thread, then sends REFRESH so the service reapplies
 * preferences when it handles the queued commands.
 */
package com.dordarel.dspmanagerfree;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

public class Initializer {
	private BassBoost iBassboost;
	private Virtualizer iVirtualizer;
	private Equalizer iEqualizer;

	void reStart(Context context) {

			Intent startDSP_MANAGER = new Intent(
					"com.dordarel.dspmanagerfree.action.START").setPackage(context.getPackageName());
			context.startService(startDSP_MANAGER);
			iBassboost = DSP_Engine.createBassboost();
			iVirtualizer = DSP_Engine.createVirtualizer();
			iEqualizer = DSP_Engine.createEqualizer();
			Intent refresh = new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(context.getPackageName());
			context.startService(refresh);
		

	}
	
}
