/*
 * Answers questions about the activity it is given: display width and height in pixels, diagonal
 * size in inches, and whether a network is connected. Each call asks the window manager or the
 * connectivity service anew.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * Screen and network facts of the host activity.
 */
public class RBActivityManager {

	private Activity activity;

	public RBActivityManager(Activity a) {
		activity = a;
	}

	private DisplayMetrics getMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/**
	 * The screen's diagonal in inches.
	 */
	public double getScreenInches() {
		DisplayMetrics metrics = getMetrics();
		// Pixels over dots per inch give each side in inches. For example, 1080/420 ≈ 2.57 and
		// 1920/420 ≈ 4.57, so hypot is about 5.24.
		return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
