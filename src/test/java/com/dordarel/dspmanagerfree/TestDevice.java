package com.dordarel.dspmanagerfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device: the engine's shared effects start afresh in each test, and the equalizer
 * reports the level range and centre frequencies of a five-band device, which Robolectric lacks.
 */
final class TestDevice {

	static void reset() {
		// Null effects make the engine build new ones, and the equalizer is built here so the
		// settings below apply to it.
		DSP_Engine.mEqualizer = null;
		DSP_Engine.mBassboost = null;
		DSP_Engine.mVirtualizer = null;
		Equalizer eq = DSP_Engine.createEqualizer();
		// Null when no equalizer can be built, as under RefusedEqualizer; then nothing is set.
		if (eq == null) {
			return;
		}
		// Levels are in millibels, which gives the screen's 3000-step bars.
		eq.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
		for (int i = 0; i < 5; i++) {
			// Centre frequencies are in milliHertz: 60000 << i gives 60, 120, 240, 480 and 960 Hz.
			eq.setParameter(new int[] {Equalizer.PARAM_CENTER_FREQ, i}, new int[] {60000 << i});
		}
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Plugs or unplugs a wired headset, as the device reports it. */
	static void setHeadset(boolean on) {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
	}

	/** The next service intent that the app sent, after the main looper has run. */
	static Intent nextServiceIntent() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	static String nextService() {
		return nextServiceIntent().getAction();
	}
}
