package it.galsatia.redbitsdk;

import android.app.Activity;
import android.util.Log;

public final class RBUtils {

	private static final String TAG = "RedBitSDK";

	public static void debugLog(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Records a cross-promotion event; no analytics service is part of this code, so it goes to the log.
	 */
	public static void trackCrossPromotion(Activity activity, String category, String label, String action) {
		Log.i(TAG, "trackCrossPromotion " + category + " " + label + " " + action);
	}
}
