/*
 * Exercises DSP_Engine the way the system would, by collecting the service intents that the app
 * sends and handing each one to a newly built engine through startCommand. Each test starts from
 * TestDevice.reset, so the static equalizer, bass boost and virtualizer begin empty. Each then
 * checks the effect state, foreground notification, toasts and follow-up intents that the engine,
 * Initializer, BootListener and HeadsetStateReceiver produce. Intents are consumed in the order
 * they were sent, so a test that needs the second one must first take the first.
 */
package com.dordarel.dspmanagerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DSP_EngineTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestDevice.reset();
	}

	/** Plays the system: hands the app's next service intent to a new DSP_Engine. */
	private ServiceController<DSP_Engine> handOnNextService() {
		// A fresh engine is built for each intent, with start id 1; the effects still carry over
		// between engines because they live in static fields.
		return Robolectric.buildService(DSP_Engine.class, TestDevice.nextServiceIntent()).create().startCommand(0, 1);
	}

	private void startAndRefresh() {
		// Drops earlier intents so the two handed on are the first two that reStart sends.
		shadowOf(app).clearStartedServices();
		new Initializer().reStart(app);
		handOnNextService();
		handOnNextService();
	}

	@Test
	public void startAndRefreshApplyTheStoredSettingsByOutput() {
		// On the speaker, the bass switch lets 500 apply, while the virtualizer stays off at 0;
		// level2 2000 gives band 2 a level of 500, and band 4, with no stored level, is expected
		// at the range bottom of -1500.
		TestDevice.prefs().edit().putInt("bassboost", 500).putInt("vir", 300).putBoolean("enableBBinSpeaker", true)
				.putBoolean("savedSPK", true).putInt("numberofbands", 4).putInt("level2", 2000)
				.putBoolean("savedHP", true).putInt("hp2", 1000).commit();
		startAndRefresh();
		assertTrue(DSP_Engine.mBassboost.getEnabled());
		assertEquals(500, DSP_Engine.mBassboost.getRoundedStrength());
		assertFalse(DSP_Engine.mVirtualizer.getEnabled());
		assertEquals(0, DSP_Engine.mVirtualizer.getRoundedStrength());
		assertEquals(500, DSP_Engine.mEqualizer.getBandLevel((short) 2));
		assertEquals(-1500, DSP_Engine.mEqualizer.getBandLevel((short) 4));

		// With the headset on and 2x set, the hp keys apply and the virtualizer gets its stored
		// 300; the test fixes hp2 1000 and hp3 2000 to give 500 and 1500.
		TestDevice.setHeadset(true);
		TestDevice.prefs().edit().putBoolean("2x", true).putInt("hp3", 2000).commit();
		startAndRefresh();
		assertEquals(300, DSP_Engine.mVirtualizer.getRoundedStrength());
		assertEquals(500, DSP_Engine.mEqualizer.getBandLevel((short) 2));
		assertEquals(1500, DSP_Engine.mEqualizer.getBandLevel((short) 3));
	}

	@Test
	public void stopDisablesTheEffectsAndStopsTheService() {
		AudioFX a = Robolectric.buildActivity(AudioFX.class).setup().get();
		shadowOf(app).clearStartedServices();
		// release sends the stop intent; the engine must leave all three effects disabled and stop
		// itself.
		a.release();
		DSP_Engine engine = handOnNextService().get();
		assertFalse(DSP_Engine.mEqualizer.getEnabled() || DSP_Engine.mBassboost.getEnabled() || DSP_Engine.mVirtualizer.getEnabled());
		assertTrue(shadowOf(engine).isStoppedBySelf());
	}

	@Test
	public void reloadMakesAnOpenMainScreenReload() {
		AudioFX a = Robolectric.buildActivity(AudioFX.class).setup().get();
		shadowOf(app).clearStartedServices();
		new HeadsetStateReceiver().onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
		// Drops the first intent from the plug so that the next one reaches the engine, which must
		// make the open main screen finish and start itself again.
		shadowOf(app).getNextStartedService();
		handOnNextService();
		// Runs any work the engine posted before the restart is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(AudioFX.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationShowsOnlyWhenEnabledAndAllowed() {
		Intent reload = new Intent(DSP_Engine.ACTION_RELOAD_NOTIFICATION);
		DSP_Engine engine = Robolectric.buildService(DSP_Engine.class, reload).create().startCommand(0, 1).get();
		// With the default preferences a reload shows no foreground notification.
		assertNull(shadowOf(engine).getLastForegroundNotification());

		TestDevice.prefs().edit().putBoolean("isEnabled", true).commit();
		// Once enabled, the same reload starts the foreground notification with id 1 and the
		// notification ticker text; turning canInotify off then stops it.
		engine.onStartCommand(reload, 0, 2);
		assertEquals(1, shadowOf(engine).getLastForegroundNotificationId());
		assertEquals(engine.getText(R.string.notification), shadowOf(engine).getLastForegroundNotification().tickerText);

		TestDevice.prefs().edit().putBoolean("canInotify", false).commit();
		engine.onStartCommand(reload, 0, 3);
		assertTrue(shadowOf(engine).isForegroundStopped());
	}

	@Test
	public void bootStartsTheEngineByTheSwitches() {
		// Autostart is on by default, so boot toasts and sends start and then refresh; with it
		// off, boot only toasts and sends no service.
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("Starting DSP Manager..", ShadowToast.getTextOfLatestToast());
		assertEquals(DSP_Engine.ACTION_START, TestDevice.nextService());
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());

		TestDevice.prefs().edit().putBoolean("autostart", false).commit();
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("DSP Manager disabled.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void headsetPlugRefreshesReloadsAndTellsTheOutput() {
		// The engine is created first, and the broadcasts below rely on it to produce their
		// intents.
		Robolectric.buildService(DSP_Engine.class).create();
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Plugging in sends refresh and then reload-activity, and toasts the headset message.
		assertEquals(DSP_Engine.ACTION_REFRESH, TestDevice.nextService());
		assertEquals(DSP_Engine.ACTION_RELOAD_ACTIVITY, TestDevice.nextService());
		assertEquals(app.getString(R.string.activatedHeadset), ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		// Unplugging is followed by no nextService call, so the looper is idled here before the
		// toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.activateSpeaker), ShadowToast.getTextOfLatestToast());
	}
}
