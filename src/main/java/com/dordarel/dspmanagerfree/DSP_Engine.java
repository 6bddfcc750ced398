/*
 * Service that owns the global bass boost, virtualizer and equalizer as static fields, shared with
 * the boot receiver and the initializer. Commands arrive as intent actions: START builds and
 * enables the effects, REFRESH reapplies strengths and bands for the current output (wired headset
 * or speaker), STOP disables them and stops the service, and the reload actions rebroadcast or
 * redo the notification. onCreate registers a headset-plug receiver that sends REFRESH, and
 * onDestroy releases and clears the effects so the next factory call rebuilds them.
 */
package com.dordarel.dspmanagerfree;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class DSP_Engine extends Service {

	public static final String ACTION_RELOAD_ACTIVITY = "com.dordarel.dspmanagerfree.action.RELOAD";
	public static final String ACTION_RELOAD_NOTIFICATION = "com.dordarel.dspmanagerfree.action.RELOAD_NOTIFICATION";
	public static final String ACTION_START = "com.dordarel.dspmanagerfree.action.START";
	public static final String ACTION_REFRESH = "com.dordarel.dspmanagerfree.action.REFRESH";
	public static final String ACTION_STOP = "com.dordarel.dspmanagerfree.action.STOP";

	private CharSequence text;
	private Notification notification;
	private HeadsetStateReceiver receiver;

	/**
	 * Static so the factories work without a service instance; null means not built yet or already
	 * released in onDestroy.
	 */
	static BassBoost mBassboost;
	static Virtualizer mVirtualizer;
	static Equalizer mEqualizer;

	static Virtualizer createVirtualizer() {

		try {
			if (mVirtualizer == null) {
				// Priority 0 on audio session 0, which the audiofx API applies to the global
				// output mix. A failure is swallowed and the field stays null, so callers can get
				// null.
				mVirtualizer = new Virtualizer(0, 0);
				mVirtualizer.setEnabled(true);
			}
		} catch (Exception e) {

		}
		return mVirtualizer;
	}

	static Equalizer createEqualizer() {

		try {
			if (mEqualizer == null) {
				mEqualizer = new Equalizer(0, 0);
				mEqualizer.setEnabled(true);
			}
		} catch (Exception e) {

		}
		return mEqualizer;
	}

	boolean isHeadsetConnected() {

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio.isWiredHeadsetOn()) {
			return true;
		} else {
			return false;
		}
	}

	void reloadActivity() {

		// Broadcast with no package set, for any receiver listening for reloadAudioFX.
		Intent reloadAudioFX = new Intent("reloadAudioFX");
		sendBroadcast(reloadAudioFX);
	}

	void refreshFX() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int bb = sharedPrefs.getInt("bassboost", 0);
		int vir = sharedPrefs.getInt("vir", 0);

		boolean headsetIn = isHeadsetConnected();
		boolean speakerBB = sharedPrefs.getBoolean("enableBBinSpeaker",
				false);
		boolean speakerVIR = sharedPrefs.getBoolean("enableVIRinSpeaker",
				false);

		// Each effect uses its stored strength when a wired headset is in or its speaker switch is
		// on; otherwise strength goes to 0 and the effect is disabled. Both objects must already
		// exist, which processStart ensures.
		if (headsetIn == true || speakerBB == true) {
			mBassboost.setStrength((short) bb);
			mBassboost.setEnabled(true);
		} else {
			mBassboost.setStrength((short) 0);
			mBassboost.setEnabled(false);
		}

		if (headsetIn == true || speakerVIR == true) {
			mVirtualizer.setStrength((short) vir);
			mVirtualizer.setEnabled(true);
		} else {
			mVirtualizer.setStrength((short) 0);
			mVirtualizer.setEnabled(false);
		}

	}

	public void initializeeq() {

		if (isHeadsetConnected()) {
			setEQHS();
		} else {
			setEQSPK();
		}

	}

	void setEQHS() {

		try {

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Nothing is applied until headset bands were saved once, so the equalizer keeps its
			// current levels.
			boolean isSavedHS = sharedPrefs.getBoolean("savedHP", false);

			if (isSavedHS == true) {
				int n = sharedPrefs.getInt("numberofbands", 0);
				boolean is2Xenabled = sharedPrefs.getBoolean("2x", false);
				boolean isEnabled = sharedPrefs.getBoolean("isEnabled", true);
				short minEQLevel = mEqualizer.getBandLevelRange()[0];
				short maxEQLevel = mEqualizer.getBandLevelRange()[1];

				int i;
				int level;

				// Stored values are offsets above the lowest level. With a range of -1500..1500
				// millibels, a stored 900 gives -600; in 2x mode the offset doubles and is capped
				// at the maximum, giving min(1800-1500, 1500) = 300. With isEnabled off no band is
				// written.
				if (is2Xenabled == false && isEnabled == true) {
					for (i = 0; i <= n; i++) {
						level = sharedPrefs.getInt("hp" + i, 0);
						mEqualizer.setBandLevel((short) i, (short) (level + minEQLevel));
					}
				} else if (is2Xenabled == true && isEnabled == true) {
					for (i = 0; i <= n; i++) {
						level = sharedPrefs.getInt("hp" + i, 0);
						mEqualizer.setBandLevel((short) i, (short) Math.min(level
								+ level + minEQLevel, maxEQLevel));
					}

				}
				
			}

		} catch (Exception e) {

		}

	}

	void setEQSPK() {

		try {

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			boolean isSavedSPK = sharedPrefs.getBoolean("savedSPK", false);

			if (isSavedSPK == true) {
				int n = sharedPrefs.getInt("numberofbands", 0);
				boolean is2Xenabled = sharedPrefs.getBoolean("2x", false);
				boolean isEnabled = sharedPrefs.getBoolean("isEnabled", true);
				short minEQLevel = mEqualizer.getBandLevelRange()[0];
				short maxEQLevel = mEqualizer.getBandLevelRange()[1];

				int i;
				int level;
				if (is2Xenabled == false && isEnabled == true) {
					for (i = 0; i <= n; i++) {
						// Same mapping as the headset path, reading levelN keys and gated by
						// savedSPK.
						level = sharedPrefs.getInt("level" + i, 0);
						mEqualizer.setBandLevel((short) i, (short) (level + minEQLevel));
					}
				} else if (is2Xenabled == true && isEnabled == true) {
					for (i = 0; i <= n; i++) {
						level = sharedPrefs.getInt("level" + i, 0);
						mEqualizer.setBandLevel((short) i, (short) Math.min(level
								+ level + minEQLevel, maxEQLevel));
					}

				}

			}

		} catch (Exception e) {

		}

	}

	static BassBoost createBassboost() {

		try {
			if (mBassboost == null) {
				mBassboost = new BassBoost(0, 0);
				mBassboost.setEnabled(true);
			}
		} catch (Exception e) {

		}
		return mBassboost;

	}

	void processRefresh() {
		// Strengths first, then equalizer bands for the current output.
		refreshFX();
		initializeeq();

	}

	void processStart() {
		// Effects are built before refreshFX, which dereferences them directly; an exception there
		// reaches onStartCommand's catch and skips the two enables below.
		createEqualizer();
		createBassboost();
		createVirtualizer();
		refreshFX();
		mEqualizer.setEnabled(true);
		mVirtualizer.setEnabled(true);

	}

	void processStop() {

		try {
			// Disabling precedes showNotification so a cleared isEnabled leads to stopForeground;
			// stopSelf runs even if a step throws.
			mBassboost.setEnabled(false);
			mVirtualizer.setEnabled(false);
			mEqualizer.setEnabled(false);
			showNotification();

		} catch (Exception e) {

		}
		stopSelf();
	}

	private void showNotification() {

		try {
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean cani = sharedPrefs.getBoolean("canInotify", true);
			// A missing isEnabled counts as false here, unlike elsewhere, so the service stays out
			// of the foreground until the key is stored.
			boolean isEnabled = sharedPrefs.getBoolean("isEnabled", false);
			if (isEnabled == true && cani == true) {
				Intent notificationIntent = new Intent(this, AudioFX.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						0, notificationIntent, 0);
				notification.setLatestEventInfo(this,
						getText(R.string.app_name), text, contentIntent);
				startForeground(1, notification);
			} else {
				stopForeground(true);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		text = getText(R.string.notification);
		notification = new Notification(R.drawable.icon_notification, text,
				System.currentTimeMillis());

		// reStart queues START and REFRESH to this same service; they reach onStartCommand after
		// onCreate returns.
		Initializer initializer = new Initializer();
		initializer.reStart(this);

		IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		receiver = new HeadsetStateReceiver();

		registerReceiver(receiver, receiverFilter);
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			// A null intent, which a sticky restart can deliver, throws here and is swallowed; an
			// unknown action matches no branch.
			String action = intent.getAction();
			if (action.equals(ACTION_START)) {
				processStart();
			} else if (action.equals(ACTION_REFRESH)) {
				processRefresh();
			} else if (action.equals(ACTION_STOP)) {
				processStop();
			} else if (action.equals(ACTION_RELOAD_ACTIVITY)) {
				reloadActivity();
			} else if (action.equals(ACTION_RELOAD_NOTIFICATION)) {
				showNotification();
			}
		} catch (Exception e) {

		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each effect is disabled, released and nulled so later create calls build fresh ones.
		unregisterReceiver(receiver);
		try {
			if (mEqualizer != null) {
				mEqualizer.setEnabled(false);
				mEqualizer.release();
				mEqualizer = null;
			}
			if (mVirtualizer != null) {
				mVirtualizer.setEnabled(false);
				mVirtualizer.release();
				mVirtualizer = null;
			}
			if (mBassboost != null) {
				mBassboost.setEnabled(false);
				mBassboost.release();
				mBassboost = null;
			}
		} catch (Exception e) {

		}
	}

}
