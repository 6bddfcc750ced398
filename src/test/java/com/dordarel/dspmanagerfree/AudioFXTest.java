package com.dordarel.dspmanagerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFXTest {

	@Before
	public void setUp() {
		TestDevice.reset();
	}

	private static AudioFX launch() {
		return Robolectric.buildActivity(AudioFX.class).setup().get();
	}

	private static String text(AudioFX a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SeekBar bar(AudioFX a, int id) {
		return (SeekBar) a.findViewById(id);
	}

	@Test
	public void mainScreen() {
		TestDevice.prefs().edit().putInt("bassboost", 500).putInt("vir", 300).commit();
		AudioFX a = launch();

		assertEquals("Equalizer: LoudSpeaker", text(a, 100));
		for (int i = 0; i < 5; i++) {
			assertEquals(3000, bar(a, i).getMax());
			assertEquals(1500, bar(a, i).getProgress());
		}
		assertEquals(600, bar(a, 12).getProgress());
		assertEquals("BassBoost: 500", text(a, 101));
		assertEquals(400, bar(a, 13).getProgress());
		assertEquals("Virtualizer: 300", text(a, 102));
		ViewGroup screen = (ViewGroup) a.findViewById(100).getParent();
		assertTrue(screen.getChildAt(screen.getChildCount() - 1) instanceof AdView);
		assertEquals(2, TestDevice.prefs().getInt("launchCount", 0));
	}

	@Test
	public void mainScreenShowsThePresetOfTheCurrentOutput() {
		TestDevice.prefs().edit().putBoolean("isSaved", true).putBoolean("savedHP", true).putInt("hp0", 2000)
				.putBoolean("savedSPK", true).putInt("level0", 700).commit();
		assertEquals(700, bar(launch(), 0).getProgress());

		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		AudioFX a = launch();
		assertEquals("Equalizer: Headphone", text(a, 100));
		assertEquals(2000, bar(a, 0).getProgress());
	}
}
