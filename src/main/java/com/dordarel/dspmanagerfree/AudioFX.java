/*
 * Builds the effects screen entirely in code: a scroll view holds a vertical layout with an
 * optional waveform visualizer, one seek bar per equalizer band, then bass boost and virtualizer
 * bars, and finally a banner ad. The effect objects come from DSP_Engine, and the bars write
 * levels into them directly. Chosen values are kept in default SharedPreferences under keys such
 * as "level"+band, "hp"+band, "bassboost", "vir", "2x" and "isEnabled". The engine is driven
 * through startService intents with START, REFRESH and STOP actions. onCreate must build the UI
 * first, because onDestroy calls adView.destroy() without a null check and onResume and onPause
 * act on the visualizer it may create.
 */
package com.dordarel.dspmanagerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AudioFX extends Activity {
	private final static Context context=null;
	/**
	 * setupVisualizerFxAndUI multiplies this by the display density, so on a density-2.0 screen
	 * the view is 200 pixels tall.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 100f;

	private TextView mStatusTextView;
	private LinearLayout mLinearLayout;
	private Equalizer mEqualizer;
	private BassBoost mBassboost;
	private Virtualizer mVirtualizer;
	private VisualizerView mVisualizerView;
	/**
	 * Null when visuals are off or creation threw inside setupVisualizerFxAndUI; every lifecycle
	 * use checks for null first.
	 */
	private Visualizer mVisualizer;
	private AdView adView;
	private ScrollView sc;
	/**
	 * Loaded once in onCreate and shown from onBackPressed only if loading has already finished.
	 */
	InterstitialAd fsAd;
	/**
	 * Refreshed by get2x on every equalizer bar change, so a menu switch of the "2x" preference
	 * takes effect on the next drag without rebuilding the bars.
	 */
	boolean twopass=false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Initializer initializer = new Initializer();
		initializer.reStart(this);

		// setPackage limits both actions to this app's own components; START is sent before
		// REFRESH.
		startService(new Intent("com.dordarel.dspmanagerfree.action.START").setPackage(getPackageName()));
		startService(new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		Boolean isEna = sharedPrefs.getBoolean("isEnabled", true);

		// A missing key counts as enabled; when switched off, STOP follows the START above, so the
		// screen still opens with the engine stopped.
		if (isEna==false){
			release();
		}	

		// The count defaults to 1 and gains one on every onCreate, reloads included: the first
		// creation reads 1 and stores 2, so the rating dialog first appears on the 33rd creation
		// and keeps appearing until Rate or Never rate sets neverRate.
		int count = sharedPrefs.getInt("launchCount", 1);

		boolean neverRate = sharedPrefs.getBoolean("neverRate", false);

		if (count > 32 && neverRate == false){
			rate();
		}

		fsAd = new InterstitialAd(this);
		fsAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		requestNewInterstitial();

		SharedPreferences.Editor editorRate = sharedPrefs.edit();

		// apply writes in the background, but the new count is visible to later reads in this
		// process at once.
		editorRate.putInt("launchCount", count +1);
		editorRate.apply();

		mStatusTextView = new TextView(this);

		mLinearLayout = new LinearLayout(this);

		sc = new ScrollView(this);
		LayoutParams lpm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		sc.setLayoutParams(lpm);

		// The scroll view lets the column of band bars extend past the screen height.
		sc.addView(mLinearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.addView(mStatusTextView);

		setContentView(sc);

		mLinearLayout.setBackgroundResource(R.drawable.carbon);

		setupEqualizerFxAndUI();

	}

	/**
	 * Only wired headsets are seen through AudioManager.isWiredHeadsetOn; the result chooses which
	 * saved preset restores the bars and whether the bass boost and virtualizer bars act at all.
	 */
	boolean isHeadsetConnected() {
		boolean state=false;
		// check whether wired headphones are plugged in
		AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		if(audio.isWiredHeadsetOn()){
			state=true;

		}   
		return state;
	}

	/**
	 * Finishing first, then starting the same intent, yields a fresh instance that rebuilds every
	 * control from the stored preferences.
	 */
	void reload(){
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Any "reloadAudioFX" broadcast restarts this activity with its original intent; it is
	 * registered in onStart and unregistered in onStop.
	 */
	private final BroadcastReceiver reloader = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {	
			reload();
		}
	};	

	/**
	 * Rate and Never rate both set neverRate, which stops the prompt; Cancel stores nothing, so
	 * the dialog returns on the next creation once the count is past 32.
	 */
	private void rate(){
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(R.string.rateTitle);
		myAlertDialog.setMessage(R.string.rateText);

		myAlertDialog.setPositiveButton("Rate", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						setNeverRate();

						// The market URI targets this app's own package; if no activity can handle
						// it, a toast is shown instead.
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(myAppLinkToMarket);
						} catch (ActivityNotFoundException e) {
							showPlayStoreNotFoundError();
						}

					}});

		myAlertDialog.setNeutralButton("Never rate", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						setNeverRate();
					}});

		myAlertDialog.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}});

		myAlertDialog.show();

	}

	/**
	 * commit writes synchronously, so the flag is on disk before the store intent is started.
	 */
	private void setNeverRate() { 
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
		SharedPreferences.Editor editorRate = sharedPrefs.edit(); 
		editorRate.putBoolean("neverRate", true);
		editorRate.commit();
	}

	private void showPlayStoreNotFoundError(){
		Toast.makeText(AudioFX.this, "Google play not installed.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Reads the "2x" flag and caches it in twopass.
	 */
	boolean get2x(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		twopass = sharedPrefs.getBoolean("2x", false);
		return twopass;
	}

	/**
	 * Returns the stored strength (bar position minus 100), not the bar position, for the label
	 * text.
	 */
	String getBBtext(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int bb = sharedPrefs.getInt("bassboost", 0);
		return String.valueOf(bb);
	}

	String getVIRtext(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int vir = sharedPrefs.getInt("vir", 0);
		return String.valueOf(vir);
	}

	/**
	 * Rebuilds the layout from scratch. Everything from effect creation through the virtualizer
	 * bar sits in one try block, so an exception at any step stops adding controls there and keeps
	 * those already added, while the banner below is still appended.
	 */
	private void setupEqualizerFxAndUI() {


		// This also drops the status view that onCreate added.
		mLinearLayout.removeAllViews();

		SharedPreferences prefs=
				PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		Boolean isVisualEnabled = prefs.getBoolean("isVisualEnabled", false);
		if (isVisualEnabled==true)  {
			TextView mStatusTextView = new TextView(this);
			mStatusTextView.setText(R.string.visual);
			mLinearLayout.addView(mStatusTextView);
			setupVisualizerFxAndUI();
			// setupVisualizerFxAndUI swallows its own exceptions, so mVisualizer may be null here.
			if (mVisualizer != null) mVisualizer.setEnabled(true);
		}
		else { 
			try{
				if (mVisualizer!=null)
					mVisualizer.release();
			}catch (Exception e){}
		}

		try {	

			mBassboost = DSP_Engine.createBassboost();

			mVirtualizer = DSP_Engine.createVirtualizer();

			mEqualizer = DSP_Engine.createEqualizer();




			TextView eqTextView = new TextView(this);
			mLinearLayout.addView(eqTextView);
			// Later code finds views by id: band bars use ids 0 to bands-1, the two strength
			// labels use 101 and 102, and the bass boost and virtualizer bars use 12 and 13.
			eqTextView.setId(100);
			boolean isConnected = isHeadsetConnected();
			if (isConnected==true)
				eqTextView.setText("Equalizer: Headphone");
			else
				eqTextView.setText("Equalizer: LoudSpeaker");

			final short bands = mEqualizer.getNumberOfBands();

			// Levels are in millibels, so dividing by 100 gives dB: a range of -1500..1500 is
			// shown as -15 dB and 15 dB.
			final short minEQLevel = mEqualizer.getBandLevelRange()[0];
			final short maxEQLevel = mEqualizer.getBandLevelRange()[1];


			for (short i = 0; i < bands; i++) {

				final short band = i;

				TextView freqTextView = new TextView(this);
				freqTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				// getCenterFreq returns milliHertz, so 60000 is shown as 60 Hz.
				freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");
				mLinearLayout.addView(freqTextView);
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);


				TextView minDbTextView = new TextView(this);
				minDbTextView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				minDbTextView.setText((minEQLevel / 100) + " dB");

				TextView maxDbTextView = new TextView(this);
				maxDbTextView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				maxDbTextView.setText((maxEQLevel / 100) + " dB");

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight=1;

				final SeekBar bar = new SeekBar(this);

				bar.setProgressDrawable(getResources().getDrawable(R.drawable.prog));
				bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.eq_bg1));
				bar.setThumb(getResources().getDrawable(R.drawable.eq_thumb));
				bar.setLayoutParams(layoutParams);
				// Progress p maps to level min+p; with -1500..1500 the maximum is 3000, and the
				// midpoint 1500 is 0 mB.
				bar.setMax(maxEQLevel - minEQLevel);
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
				int level = sharedPrefs.getInt("level" + i, 0);
				int levelhs = sharedPrefs.getInt("hp" + i, 0);

				boolean isSaved = sharedPrefs.getBoolean("isSaved", false);
				boolean hs = isHeadsetConnected();

				boolean savedHS = sharedPrefs.getBoolean("savedHP", false);
				boolean savedSPK = sharedPrefs.getBoolean("savedSPK", false);

				// A preset is restored only if it matches the current output: headphone values
				// when a wired headset is in and savedHP is set, speaker values when none is and
				// savedSPK is set; otherwise the bar starts at its midpoint. The listener is
				// attached afterward, so this setProgress does not change the equalizer.
				if (isSaved==true && hs==true && savedHS==true)
					bar.setProgress(levelhs);
				else if (isSaved==true && hs==false && savedSPK==true)
					bar.setProgress(level);
				else 
					bar.setProgress(bar.getMax()/2);
				bar.setThumbOffset(1);
				// The id equals the band index, which saveHPpreset and saveSPKRpreset rely on to
				// find each bar.
				bar.setId(i);
				bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						twopass = get2x();

						try{

							if (twopass==false){
								DSP_Engine.mEqualizer.setEnabled(true);
								// For example, with min -1500, progress 2000 sets the band to 500
								// mB.
								mEqualizer.setBandLevel(band,(short) (minEQLevel + progress));
							}
							else if (twopass==true){
								DSP_Engine.mEqualizer.setEnabled(true);
								// With the "2x" preference on, each step of progress moves the
								// band twice as far, so the upper half of the bar holds the band
								// at maxEQLevel.
								mEqualizer.setBandLevel(band,(short) Math.min(minEQLevel + progress*2, maxEQLevel));
							}

							// The bar shows eq_bg2 while it moves and returns to eq_bg1 when the
							// touch ends.
							bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.eq_bg2));
						}catch (Exception e){}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Any touch on a bar turns processing back on through enable.
						enable();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.eq_bg1));
					}
				});

				row.addView(minDbTextView);
				row.addView(bar);
				row.addView(maxDbTextView);

				mLinearLayout.addView(row);

			}

			TextView hsText = new TextView(this);
			hsText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			hsText.setText(R.string.hs);
			mLinearLayout.addView(hsText);



			TextView bassSeekText = new TextView(this);
			bassSeekText.setId(101);
			bassSeekText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			bassSeekText.setGravity(Gravity.CENTER_HORIZONTAL);
			bassSeekText.setText("BassBoost: " + getBBtext());		
			mLinearLayout.addView(bassSeekText);

			final SeekBar bassSeek = new SeekBar (this);
			bassSeek.setId(12);
			bassSeek.setProgressDrawable(getResources().getDrawable(R.drawable.prog));
			bassSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg));
			bassSeek.setThumb(getResources().getDrawable(R.drawable.eq_thumb));
			// The first 100 steps form a dead zone that turns the effect off; strength is progress
			// - 100, so the maximum of 1100 gives strength 1000.
			bassSeek.setMax(1100);

			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
			int bvalue = sharedPrefs.getInt("bassboost", 0);	
			// The stored value is the strength, so it is shifted back by 100 to the bar position;
			// a stored strength of 0 restores the bar to 0 and the effect is shown as off.
			if (bvalue>0)
				bassSeek.setProgress(bvalue + 100);
			else
				bassSeek.setProgress(0);
			// The thumb offset is applied only after the progress is set.
			bassSeek.setThumbOffset(1);

			bassSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Without a wired headset and without the enableBBinSpeaker preference,
					// changes are ignored: the thumb moves but the effect and stored value stay as
					// they were.
					boolean headsetIn = isHeadsetConnected();
					boolean speakerBB = sharedPrefs.getBoolean("enableBBinSpeaker", false);

					try{
						if (headsetIn || speakerBB){
							mBassboost.setEnabled(true);
							bassSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg2));
							// For example, progress 99 disables the effect and stores 0; 100
							// enables it at strength 0; 600 stores and applies 500.
							if (progress<100){
								mBassboost.setEnabled(false);
								saveBB(0);
							}
							else if (progress >= 100){
								mBassboost.setEnabled(true);
								mBassboost.setStrength((short) (progress - 100));
								saveBB(progress - 100);
							}
							// The label is rebuilt from the value saveBB just committed, so it
							// shows the strength rather than the bar position.
							TextView bbtxt = (TextView) findViewById(101);
							bbtxt.setText("BassBoost: " + getBBtext()); 
						}
					}catch (Exception e){}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					enable();	
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					boolean headsetIn = isHeadsetConnected();
					boolean speakerBB = sharedPrefs.getBoolean("enableBBinSpeaker", false);
					if (!headsetIn && !speakerBB){
						Toast.makeText(getApplicationContext(), R.string.bbSpk, Toast.LENGTH_SHORT).show();
					}else{
						try{
							bassSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg));
							int progress = bassSeek.getProgress();
							// On release, the final position is saved again: 101 or more stores
							// progress minus 100, and anything lower stores 0.
							if (progress >= 101)
								saveBB(progress - 100);
							else
								saveBB(0);
						}catch (Exception e){}
					}
				}
			});
			mLinearLayout.addView(bassSeek);



			TextView virtualizerText = new TextView(this);
			virtualizerText.setId(102);
			virtualizerText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			virtualizerText.setGravity(Gravity.CENTER_HORIZONTAL);
			virtualizerText.setText("Virtualizer: " + getVIRtext());
			mLinearLayout.addView(virtualizerText);

			final SeekBar virtualizerSeek = new SeekBar(this);
			virtualizerSeek.setProgressDrawable(getResources().getDrawable(R.drawable.prog));
			virtualizerSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg));
			virtualizerSeek.setThumb(getResources().getDrawable(R.drawable.eq_thumb));
			// Same 100-step dead zone as bass boost: strength = progress - 100, up to 1000 at the
			// maximum of 1100.
			virtualizerSeek.setMax(1100);
			virtualizerSeek.setThumbOffset(1);
			// As with bass boost, the stored strength is shifted back by 100 to the bar position,
			// and 0 leaves the bar at 0.
			int vvalue = sharedPrefs.getInt("vir", 0);	
			if (vvalue>0)
				virtualizerSeek.setProgress(vvalue + 100);
			else
				virtualizerSeek.setProgress(0);
			virtualizerSeek.setId(13);
			virtualizerSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The same gate as bass boost, using enableVIRinSpeaker; when it fails, the
					// move changes neither the effect nor the stored value.
					boolean headsetIn = isHeadsetConnected();
					boolean speakerVIR = sharedPrefs.getBoolean("enableVIRinSpeaker", false);
					try{
						if (headsetIn || speakerVIR){

							// Progress below 100 disables the virtualizer; 100 enables it at
							// strength 0, and 700 applies and stores 600.
							if (progress < 100){
								mVirtualizer.setEnabled(false);
								saveVIR(0);
							}
							else if (progress >= 100){
								mVirtualizer.setEnabled(true);
								mVirtualizer.setStrength((short) (progress - 100));
								saveVIR(progress - 100);
							}

							TextView virtxt = (TextView) findViewById(102);
							virtxt.setText("Virtualizer: " + getVIRtext()); 
						}

					}catch (Exception e){}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Unlike the bass boost bar, the highlighted background is set when the touch
					// starts, not on each change.
					enable();
					virtualizerSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg2));
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					boolean headsetIn = isHeadsetConnected();
					boolean speakerVIR = sharedPrefs.getBoolean("enableVIRinSpeaker", false);
					if (!headsetIn && !speakerVIR){
						Toast.makeText(getApplicationContext(), R.string.virSpk, Toast.LENGTH_SHORT).show();
					}else {
						try{
							int progress = virtualizerSeek.getProgress();
							// A bar released at exactly 100 ends disabled with 0 stored, even
							// though onProgressChanged had enabled it at strength 0.
							if (progress <= 100){
								mVirtualizer.setEnabled(false);
								saveVIR(0);
							}else {
								virtualizerSeek.setBackgroundDrawable(getResources().getDrawable(R.drawable.bassboost_bg));
								saveVIR(progress - 100);
							}
						}catch (Exception e){}
					}
				}
			});
			mLinearLayout.addView(virtualizerSeek);


		} catch (Exception e) {
		}

		// The banner sits outside the try, so it is added last even when effect setup fails.
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest.Builder().build();			
		adView.loadAd(adRequest);
		mLinearLayout.addView(adView);
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		fsAd.loadAd(adRequest);
	}

	/**
	 * Called at the start of every bar drag: it sends START and commits isEnabled as true
	 * synchronously, so touching a bar while processing is off turns it back on. Any exception is
	 * ignored.
	 */
	public void enable() {

		try{
			startService(new Intent("com.dordarel.dspmanagerfree.action.START").setPackage(getPackageName()));

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("isEnabled", true);
			editor.commit();


		}catch (Exception e){}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.layout.menu, menu);
		return true;
	}

	/**
	 * Runs before each display of the menu, so exactly one of the two "2x" items is visible and
	 * the toggle title matches the current isEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		boolean twopass = sharedPrefs.getBoolean("2x", false);
		MenuItem dis = menu.findItem(R.id.menu_2x_disable);
		MenuItem ena = menu.findItem(R.id.menu_2x_enable);
		MenuItem toggle = menu.findItem(R.id.menu_toggle);
		Boolean isEna = sharedPrefs.getBoolean("isEnabled", true);


		if (twopass==false){
			dis.setVisible(false);
			ena.setVisible(true);
		}else {
			dis.setVisible(true);
			ena.setVisible(false);
		}

		if (isEna==true)
			toggle.setTitle(R.string.disable);
		else
			toggle.setTitle(R.string.enable);


		return true;

	}

	/**
	 * Blocks the calling thread by polling System.currentTimeMillis until the time has passed; an
	 * argument of 1 spins for 1000 ms.
	 */
	public static void waitMyBoy(float seconds){ 
		long t0,t1; 
		t0=System.currentTimeMillis();
		do
			t1=System.currentTimeMillis(); 
		while (t1-t0<seconds*1000); } 



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_save:
			saveEq();
			return true;
		// The flag is committed before REFRESH is sent; the band levels already set stay the same
		// until a bar is moved again and get2x reads the new flag.
		case R.id.menu_2x_enable:
			SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			editor.putBoolean("2x", true);
			editor.commit();
			startService(new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));	
			return true;
		case R.id.menu_2x_disable:
			sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
			editor = sharedPrefs.edit();

			editor.putBoolean("2x", false);
			editor.commit();
			startService(new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));	

			return true;
		case R.id.menu_upgrade:
			getUpgrade();
			return true;

		// Turning on sends START and REFRESH and keeps the activity. Turning off releases the
		// three effects held here, sends STOP, waits one second and then kills this app's process,
		// so nothing after that runs.
		case R.id.menu_toggle:
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			editor = sharedPrefs.edit();
			boolean isEnabled = sharedPrefs.getBoolean("isEnabled", true);
			if (isEnabled==false)
			{	
				editor.putBoolean("isEnabled", true);
				editor.commit();
				startService(new Intent("com.dordarel.dspmanagerfree.action.START").setPackage(getPackageName()));	
				startService(new Intent("com.dordarel.dspmanagerfree.action.REFRESH").setPackage(getPackageName()));
			}else
			{	

				editor.putBoolean("isEnabled", false);
				editor.commit();

				if (mEqualizer != null) mEqualizer.release();
				if (mVirtualizer != null) mVirtualizer.release();
				if (mBassboost != null) mBassboost.release();				
				release();

				waitMyBoy(1);

				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		// This activity finishes before the settings screen opens, so coming back requires a new
		// AudioFX instance, which rebuilds from preferences.
		case R.id.menu_settings:
			finish();
			startActivity(new Intent(this, PrefsActivity.class));
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}

		return false;
	}

	/**
	 * Opens the market page of a different package; if no activity handles the URI, nothing
	 * happens.
	 */
	void getUpgrade(){
		Uri uri = Uri.parse("market://details?id=com.dordarel.dspmanagerpro");
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * The positive button saves the speaker preset and the negative button saves the headphone
	 * preset.
	 */
	void saveEq() {
		AlertDialog.Builder alertBuilder;
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.dia_title);
		alertBuilder.setMessage(R.string.dia_message);
		alertBuilder.setPositiveButton(R.string.speaker,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {
				saveSPKRpreset();
			}
		});
		alertBuilder.setNegativeButton(R.string.headphone,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {
				saveHPpreset();
			}
		});
		alertBuilder.show();

	}

	/**
	 * Finds each band bar by its band-index id and stores its raw progress, not its millibel
	 * level, under "hp"+i, which setupEqualizerFxAndUI passes straight back to setProgress.
	 * numberofbands ends as the last index, so 5 bands store 4. The commit is inside the try, so
	 * any exception discards the whole save.
	 */
	void saveHPpreset(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		try{	

			short numOfBand = mEqualizer.getNumberOfBands();

			for (int i = 0; i < numOfBand; i++) {

				ProgressBar eq = (ProgressBar) findViewById(i);
				int level = eq.getProgress();

				editor.putInt("hp" + i, level);
				editor.putInt("numberofbands", i);
				editor.putBoolean("isSaved", true);
			}
			editor.putBoolean("savedHP", true);
			editor.commit();
			Toast.makeText(getApplicationContext(), R.string.saved_hp, Toast.LENGTH_SHORT).show();
		}catch (Exception e){}
	}

	/**
	 * The same as saveHPpreset, but it writes "level"+i and savedSPK, which restore the bars when
	 * no wired headset is connected.
	 */
	void saveSPKRpreset(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		try{
			short numOfBand = mEqualizer.getNumberOfBands();

			for (int i = 0; i < numOfBand; i++) {

				ProgressBar eq = (ProgressBar) findViewById(i);
				int level = eq.getProgress();

				editor.putInt("level" + i, level);
				editor.putInt("numberofbands", i);
				editor.putBoolean("isSaved", true);
			}
			editor.putBoolean("savedSPK", true);
			editor.commit();
			Toast.makeText(getApplicationContext(), R.string.saved_spk, Toast.LENGTH_SHORT).show();
		}catch (Exception e){}
	}

	/**
	 * Stores the strength (bar position minus 100); getBBtext and the bar restore in
	 * setupEqualizerFxAndUI read it back.
	 */
	void saveBB(int value){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("bassboost", value);
		editor.commit();
	}

	void saveVIR(int value){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("vir", value);
		editor.commit();
	}

	/**
	 * Called from every onResume. Once launchCount reaches 10, the dialog shows until either
	 * button sets kiwi_msg_shown; dismissing it any other way leaves the flag unset, so it appears
	 * again on the next resume.
	 */
	private void showKiwiDialog(){
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AudioFX.this); 
		int count = sharedPrefs.getInt("launchCount", 0);


		if(count>= 10){
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			AlertDialog.Builder builder = new AlertDialog.Builder(AudioFX.this);
			builder.setTitle("New app ready to install");
			builder.setMessage("Would you like to install our new video player with built-in DSP");
			builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					editor.putBoolean("kiwi_msg_shown", true).apply();
					startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.hbs.andmovie")));
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					editor.putBoolean("kiwi_msg_shown", true).apply();
				}
			});
			if (!sharedPrefs.getBoolean("kiwi_msg_shown", false)) {
				builder.show();
			}
		}
	}


	public void release() {	

		// STOP goes only to this app's service, through setPackage.
		startService(new Intent("com.dordarel.dspmanagerfree.action.STOP").setPackage(getPackageName()));
	}


	@Override
	public void onBackPressed() {
		// The interstitial is shown only if it has loaded. The exit activity is then started, and
		// super.onBackPressed finishes this one.
		if(fsAd.isLoaded()){ 
			fsAd.show();
		}	
		startActivity(new Intent(this, ExitMan.class));

		super.onBackPressed();
	}


	private void setupVisualizerFxAndUI() {

		try{
			mVisualizerView = new VisualizerView(this);
			mVisualizerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (VISUALIZER_HEIGHT_DIP * getResources()
							.getDisplayMetrics().density)));
			mLinearLayout.addView(mVisualizerView);


			// Create the Visualizer object on the global output mix (session 0).
			mVisualizer = new Visualizer(0);

			// Index 1 of getCaptureSizeRange is the largest supported capture size.
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);


			// The rate is half of getMaxCaptureRate, in milliHertz; waveform capture is on and FFT
			// capture is off, so only onWaveFormDataCapture receives data.
			mVisualizer.setDataCaptureListener(
					new Visualizer.OnDataCaptureListener() {
						public void onWaveFormDataCapture(Visualizer visualizer,
								byte[] bytes, int samplingRate) {
							mVisualizerView.updateVisualizer(bytes);

						}

						public void onFftDataCapture(Visualizer visualizer,
								byte[] bytes, int samplingRate) {
						}
					}, Visualizer.getMaxCaptureRate() / 2, true, false);
		}catch (Exception e){}
	}

	// ------ ANDROID LIFECYCLE ---------

	@Override
	protected void onPause() {
		super.onPause();
		// The visualizer is disabled here, enabled again in onResume and released in onDestroy.
		try{
			if (mVisualizer != null) {
				mVisualizer.setEnabled(false);
			}

		}catch (Exception e){}


	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the visualizer that onPause disabled, then may show the one-time install
		// dialog.
		if (mVisualizer != null) mVisualizer.setEnabled(true);
		showKiwiDialog();

	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(reloader, new IntentFilter("reloadAudioFX"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(reloader);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView is set at the end of setupEqualizerFxAndUI, which onCreate always calls, so it is
		// not null here; the visualizer is released only if it was created.
		adView.destroy();
		if (mVisualizer != null) mVisualizer.release();
	}

}
