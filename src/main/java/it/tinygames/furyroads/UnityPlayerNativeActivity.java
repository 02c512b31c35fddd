package it.tinygames.furyroads;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/**
 * The game's activity, host of the cross-promotion interstitials.
 */
public class UnityPlayerNativeActivity extends Activity {

	private RBActivityManager activityManager;
	private AdManager adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityManager = new RBActivityManager(this);
		adManager = new AdManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.showInterstitialIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// AdManager waits for a long enough pause before it shows an interstitial
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putLong("ON_PAUSE_TIME", System.currentTimeMillis()).commit();
	}

	public RBActivityManager getActivityManager() {
		return activityManager;
	}
}
