/*
 * Drives the main screen, the settings, about and exit screens through Robolectric, and checks
 * what each touch writes to the default shared preferences, which intents it sends to DSP_Engine
 * and what the engine's static effects hold afterwards. Each test starts from TestDevice.reset,
 * which clears the static effects and gives a fresh equalizer five bands with a range of -1500 to
 * 1500. Most tests then launch a new AudioFX and read its views by the numeric ids the screen
 * gives them. The shadow classes declared here stand for devices whose visualizer reports capture
 * limits or whose effects refuse to start, and each test opts into them through Config.
 */
package com.dordarel.dspmanagerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.view.Menu;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
public class AudioFXTest {

	/** A device's visualizer: it reports the capture sizes and rate that Robolectric lacks. */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		/**
		 * Set by each construction, so a test can reach the shadow behind the Visualizer the
		 * activity created; being static, it keeps the last instance until another is built.
		 */
		static DeviceVisualizer last;

		public DeviceVisualizer() {
			last = this;
		}

		/**
		 * The visualizer test expects a 1024-byte capture, the top of this range.
		 */
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	/** A device that refuses the visualizer, as without the audio permission. */
	@Implements(Visualizer.class)
	public static class RefusedVisualizer extends ShadowVisualizer {
		/**
		 * Reports a failed native setup for every Visualizer, so none can be started.
		 */
		@Implementation
		protected int native_setup(Object ref, int session, int[] id, Parcel attribution) {
			return Visualizer.ERROR_NO_INIT;
		}
	}

	/** A device without an equalizer. */
	@Implements(Equalizer.class)
	public static class RefusedEqualizer extends ShadowEqualizer {
		/**
		 * Replaces the Equalizer constructor body, so every construction throws.
		 */
		@Implementation
		protected void __constructor__(int priority, int session) {
			throw new UnsupportedOperationException("Effect library not loaded");
		}
	}

	@Before
	public void setUp() {
		// The effects are static on DSP_Engine, so without this one test's effect state would
		// carry into the next.
		TestDevice.reset();
	}

	/**
	 * Runs create, start and resume, then returns the live activity.
	 */
	private static AudioFX launch() {
		return Robolectric.buildActivity(AudioFX.class).setup().get();
	}

	private static String text(AudioFX a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SeekBar bar(AudioFX a, int id) {
		return (SeekBar) a.findViewById(id);
	}

	/**
	 * Calls the listener's release callback directly, because setProgress never fires it; the
	 * speaker warnings below appear only after this.
	 */
	private static void letGo(SeekBar bar) {
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/**
	 * Idles the main looper after the click so any work the button posted has run before the test
	 * asserts.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs both create and prepare on a new menu, so item visibility and titles reflect the
	 * current preferences.
	 */
	private static Menu menu(AudioFX a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Each call consumes one started intent, so successive calls return successive activities.
	 */
	private static Intent nextActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainScreen() {
		// Stored strengths of 500 and 300 show as bar progress 600 and 400, so the bars sit 100
		// above the value in the label.
		TestDevice.prefs().edit().putInt("bassboost", 500).putInt("vir", 300).commit();
		AudioFX a = launch();

		assertEquals("Equalizer: LoudSpeaker", text(a, 100));
		// The five band bars span 0 to 3000 and start at 1500, the middle, which stands for a
		// level of 0.
		for (int i = 0; i < 5; i++) {
			assertEquals(3000, bar(a, i).getMax());
			assertEquals(1500, bar(a, i).getProgress());
		}
		assertEquals(600, bar(a, 12).getProgress());
		assertEquals("BassBoost: 500", text(a, 101));
		assertEquals(400, bar(a, 13).getProgress());
		assertEquals("Virtualizer: 300", text(a, 102));
		// The banner view is expected to be the last child of the screen that holds the equalizer
		// label.
		ViewGroup screen = (ViewGroup) a.findViewById(100).getParent();
		assertTrue(screen.getChildAt(screen.getChildCount() - 1) instanceof AdView);
		assertEquals(2, TestDevice.prefs().getInt("launchCount", 0));
	}

	@Test
	public void mainScreenShowsThePresetOfTheCurrentOutput() {
		// Speaker presets use the level keys and headphone presets the hp keys, each behind its
		// own saved flag, so the speaker launch must show 700 and ignore hp0.
		TestDevice.prefs().edit().putBoolean("isSaved", true).putBoolean("savedHP", true).putInt("hp0", 2000)
				.putBoolean("savedSPK", true).putInt("level0", 700).commit();
		assertEquals(700, bar(launch(), 0).getProgress());

		// With a wired headset reported, the same preferences give the headphone label and hp0's
		// 2000.
		TestDevice.setHeadset(true);
		AudioFX a = launch();
		assertEquals("Equalizer: Headphone", text(a, 100));
		assertEquals(2000, bar(a, 0).getProgress());
	}

	@Test
	public void bandBarSetsTheBandLevelDoubledIn2xMode() {
		AudioFX a = launch();
		// Outside 2x mode the level is the progress minus 1500, so 2000 gives 500.
		bar(a, 2).setProgress(2000);
		assertEquals(500, DSP_Engine.mEqualizer.getBandLevel((short) 2));

		// The open screen follows the new 2x flag without a relaunch; the test fixes 1200 to give
		// 900 and 2000 to give 1500.
		TestDevice.prefs().edit().putBoolean("2x", true).commit();
		bar(a, 2).setProgress(1200);
		assertEquals(900, DSP_Engine.mEqualizer.getBandLevel((short) 2));
		bar(a, 2).setProgress(2000);
		assertEquals(1500, DSP_Engine.mEqualizer.getBandLevel((short) 2));
	}

	@Test
	public void bassBoostOnTheSpeakerNeedsItsSwitchAndHasADeadZone() {
		AudioFX a = launch();
		SeekBar bass = bar(a, 12);
		// On the speaker with the bass switch off, releasing the bar stores nothing and only shows
		// the bbSpk warning.
		bass.setProgress(600);
		letGo(bass);
		assertFalse(TestDevice.prefs().contains("bassboost"));
		assertEquals(a.getString(R.string.bbSpk), ShadowToast.getTextOfLatestToast());

		// With the switch on, a move alone applies the effect: progress 700 gives strength 600,
		// which is both stored and shown.
		TestDevice.prefs().edit().putBoolean("enableBBinSpeaker", true).commit();
		bass.setProgress(700);
		assertTrue(DSP_Engine.mBassboost.getEnabled());
		assertEquals(600, DSP_Engine.mBassboost.getRoundedStrength());
		assertEquals(600, TestDevice.prefs().getInt("bassboost", 0));
		assertEquals("BassBoost: 600", text(a, 101));

		// Progress 99 lies below the 100 offset, so the effect is expected to turn off and the
		// label to read 0.
		bass.setProgress(99);
		assertFalse(DSP_Engine.mBassboost.getEnabled());
		assertEquals("BassBoost: 0", text(a, 101));
	}

	@Test
	public void virtualizerAppliesWithAHeadsetOnly() {
		AudioFX a = launch();
		SeekBar vir = bar(a, 13);
		// On the speaker the virtualizer stores nothing on release and warns with virSpk.
		vir.setProgress(400);
		letGo(vir);
		assertFalse(TestDevice.prefs().contains("vir"));
		assertEquals(a.getString(R.string.virSpk), ShadowToast.getTextOfLatestToast());

		// Once the headset is on, progress 500 applies strength 400, the same 100 offset as the
		// bass bar.
		TestDevice.setHeadset(true);
		vir.setProgress(500);
		assertTrue(DSP_Engine.mVirtualizer.getEnabled());
		assertEquals(400, DSP_Engine.mVirtualizer.getRoundedStrength());
		assertEquals("Virtualizer: 400", text(a, 102));

		// Progress 100 on release disables the virtualizer and stores 0; reading with a default of
		// -1 shows that the key was written.
		vir.setProgress(100);
		letGo(vir);
		assertFalse(DSP_Engine.mVirtualizer.getEnabled());
		assertEquals(0, TestDevice.prefs().getInt("vir", -1));
	}

	@Test
	public void savePresetStoresTheBarsForTheChosenOutput() {
		AudioFX a = launch();
		// Positive saves for the speaker: every bar goes to its level key, the untouched bar 4
		// keeps its 1500, and the band count key reads 4.
		bar(a, 1).setProgress(2000);
		shadowOf(a).clickMenuItem(R.id.menu_save);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2000, TestDevice.prefs().getInt("level1", 0));
		assertEquals(1500, TestDevice.prefs().getInt("level4", 0));
		assertEquals(4, TestDevice.prefs().getInt("numberofbands", 0));
		assertTrue(TestDevice.prefs().getBoolean("isSaved", false) && TestDevice.prefs().getBoolean("savedSPK", false));
		assertEquals(a.getString(R.string.saved_spk), ShadowToast.getTextOfLatestToast());

		// Negative saves the same bars under the hp keys and sets savedHP instead.
		bar(a, 1).setProgress(900);
		shadowOf(a).clickMenuItem(R.id.menu_save);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(900, TestDevice.prefs().getInt("hp1", 0));
		assertTrue(TestDevice.prefs().getBoolean("savedHP", false));
		assertEquals(a.getString(R.string.saved_hp), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twoXMenuItemSwitchesTheModeAndRefreshesTheEngine() {
		AudioFX a = launch();
		// Only one of the two 2x items is visible at a time, chosen by the stored flag.
		Menu menu = menu(a);
		assertTrue(menu.findItem(R.id.menu_2x_enable).isVisible());
		assertFalse(menu.findItem(R.id.menu_2x_disable).isVisible());
		// Clears the intents sent during launch, so nextService reads only those that the click
		// sends.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		shadowOf(a).clickMenuItem(R.id.menu_2x_enable);
		assertTrue(TestDevice.prefs().getBoolean("2x", false));
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());
		menu = menu(a);
		assertFalse(menu.findItem(R.id.menu_2x_enable).isVisible());
		assertTrue(menu.findItem(R.id.menu_2x_disable).isVisible());

		shadowOf(a).clickMenuItem(R.id.menu_2x_disable);
		assertFalse(TestDevice.prefs().getBoolean("2x", true));
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());
	}

	@Test
	public void toggleEnablesAndDisablesTheEffects() {
		// Starting disabled gives the toggle the enable title; enabling must then send start and
		// refresh, in that order.
		TestDevice.prefs().edit().putBoolean("isEnabled", false).commit();
		AudioFX a = launch();
		assertEquals(a.getString(R.string.enable), menu(a).findItem(R.id.menu_toggle).getTitle().toString());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(a).clickMenuItem(R.id.menu_toggle);
		assertTrue(TestDevice.prefs().getBoolean("isEnabled", false));
		assertEquals(DSP_Engine.ACTION_START, TestDevice.nextService());
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());

		assertEquals(a.getString(R.string.disable), menu(a).findItem(R.id.menu_toggle).getTitle().toString());
		// Disabling is expected to release the equalizer, so querying it throws, and then to send
		// stop and kill the app's own process.
		shadowOf(a).clickMenuItem(R.id.menu_toggle);
		assertFalse(TestDevice.prefs().getBoolean("isEnabled", true));
		assertThrows(IllegalStateException.class, () -> DSP_Engine.mEqualizer.getEnabled());
		assertEquals(DSP_Engine.ACTION_STOP, TestDevice.nextService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	@Config(shadows = {RefusedVisualizer.class, RefusedEqualizer.class})
	public void aDeviceWithoutTheEffectsStillOpensAndDisables() {
		// Both effects refuse to start here, yet the screen must still launch with the visualizer
		// switched on, and the toggle must still stop the engine and kill the process.
		TestDevice.prefs().edit().putBoolean("isVisualEnabled", true).commit();
		AudioFX a = launch();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(a).clickMenuItem(R.id.menu_toggle);
		assertEquals(DSP_Engine.ACTION_STOP, TestDevice.nextService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void settingsSendTheEngineTheirActionAndLeaveToTheMainScreen() {
		AudioFX a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		// Opening settings finishes the main screen; the intent it started is then fed to a
		// PrefsActivity.
		assertTrue(a.isFinishing());
		ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class, nextActivity(a)).setup();
		PrefsActivity prefs = controller.get();
		for (String key : new String[] {"isEnabled", "autostart", "canInotify", "isVisualEnabled", "enableBBinSpeaker", "enableVIRinSpeaker"}) {
			assertTrue(prefs.findPreference(key) instanceof CheckBoxPreference);
		}
		// Clears the startup intents so each assertion below reads the one action its switch
		// sends: reload for the notification switch, refresh for a speaker switch and stop for the
		// enable switch.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		((CheckBoxPreference) prefs.findPreference("canInotify")).setChecked(false);
		assertEquals(DSP_Engine.ACTION_RELOAD_NOTIFICATION, TestDevice.nextService());
		((CheckBoxPreference) prefs.findPreference("enableBBinSpeaker")).setChecked(true);
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());
		((CheckBoxPreference) prefs.findPreference("isEnabled")).setChecked(false);
		assertEquals(DSP_Engine.ACTION_STOP, TestDevice.nextService());

		// Once disabled, pausing settings kills the process instead of reopening the main screen.
		controller.pause();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void leavingSettingsWhileEnabledReopensTheMainScreen() {
		// With the default preferences, pausing settings finishes it and starts the main screen
		// again.
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().pause().get();
		assertTrue(prefs.isFinishing());
		assertEquals(AudioFX.class.getName(), nextActivity(prefs).getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheAboutText() {
		AudioFX a = launch();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextActivity(a)).setup().get();
		// The about text is expected as the first child of the content frame that activity_about
		// fills.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about), text.getText().toString());
	}

	@Test
	@Config(shadows = DeviceVisualizer.class)
	public void visualizerDrawsTheCapturedWaveform() {
		TestDevice.prefs().edit().putBoolean("isVisualEnabled", true).commit();
		AudioFX a = Robolectric.buildActivity(AudioFX.class).setup().pause().resume().get();
		// The waveform view is expected to be the second child of the screen that holds the
		// equalizer label.
		VisualizerView view = (VisualizerView) ((ViewGroup) a.findViewById(100).getParent()).getChildAt(1);
		DeviceVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				// Only bytes 1 and 2 are set, 255 for the top edge and 128 for the middle; the
				// assertions expect byte 0 to read as 0.
				waveform[1] = (byte) 255;
				waveform[2] = (byte) 128;
				return Visualizer.SUCCESS;
			}
		});
		DeviceVisualizer.last.triggerDataCapture();

		final float[][] drawn = new float[1][];
		// At 200 by 100, sampleY maps 0 to y 100, 255 to 50 minus 127 times 50 over 128, about
		// 0.39, and 128 to 50.
		view.layout(0, 0, 200, 100);
		// Records the points instead of drawing, so the test can read the array that onDraw built.
		view.onDraw(new Canvas() {
			@Override
			public void drawLines(float[] pts, int offset, int count, Paint paint) {
				drawn[0] = java.util.Arrays.copyOf(pts, count);
			}
		});
		// 1024 samples make 1023 segments of four floats each: start x, start y, end x and end y.
		assertEquals(1023 * 4, drawn[0].length);
		// Segment 0 starts at sample 0, y 100, and ends at x 200/1023, y 100/256 for sample 255;
		// index 7 is segment 1's end at sample 128, y 50.
		assertEquals(100f, drawn[0][1], 0.01f);
		assertEquals(200f / 1023, drawn[0][2], 0.01f);
		assertEquals(100f / 256, drawn[0][3], 0.01f);
		assertEquals(50f, drawn[0][7], 0.01f);
	}

	@Test
	public void ratingPromptAfterMoreThan32Launches() {
		// More than 32 launches, with the video player message already seen, bring up the rating
		// prompt; negative leaves neverRate unset, so the next launch asks again.
		TestDevice.prefs().edit().putInt("launchCount", 33).putBoolean("kiwi_msg_shown", true).commit();
		launch();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(TestDevice.prefs().getBoolean("neverRate", false));

		AudioFX a = launch();
		// Shown dialogs add up across launches within one test, so the second prompt makes 2.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestDevice.prefs().getBoolean("neverRate", false));
		assertEquals("market://details?id=com.dordarel.dspmanagerfree", nextActivity(a).getDataString());

		// With neverRate set, a further launch shows no new dialog and the count stays at 2.
		launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void storeLinksForTheUpgradeAndTheVideoPlayer() {
		AudioFX a = launch();
		// The upgrade item opens the paid app's store listing, and this first launch has shown no
		// dialog.
		shadowOf(a).clickMenuItem(R.id.menu_upgrade);
		assertEquals("market://details?id=com.dordarel.dspmanagerpro", nextActivity(a).getDataString());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// At 10 launches, below the rating threshold, the video player message shows; accepting it
		// sets kiwi_msg_shown and opens that app's page, so a later launch adds no dialog.
		TestDevice.prefs().edit().putInt("launchCount", 10).commit();
		a = launch();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestDevice.prefs().getBoolean("kiwi_msg_shown", false));
		assertEquals("https://play.google.com/store/apps/details?id=com.hbs.andmovie", nextActivity(a).getDataString());
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backOpensExitManAndLeaves() {
		AudioFX a = launch();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		Intent exit = nextActivity(a);
		assertEquals(ExitMan.class.getName(), exit.getComponent().getClassName());
		// Back finishes the main screen and starts ExitMan, which is expected to finish during its
		// own create.
		assertTrue(Robolectric.buildActivity(ExitMan.class, exit).create().get().isFinishing());
	}
}
