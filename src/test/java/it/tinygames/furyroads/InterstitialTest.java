/*
 * Tests the interstitial shown on resume, using the list and pictures that the Before method's
 * first launch fetches. resume() fakes the time away (ON_PAUSE_TIME) and the time since the last
 * interstitial (TIMESTAMP), advances the paused main looper ten seconds, and returns the dialog
 * only while it is showing. Events are read back from the RedBitSDK log tag, where
 * trackCrossPromotion writes them.
 */
package it.tinygames.furyroads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private static final long MINUTE = 60000L;

	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<UnityPlayerNativeActivity> controller;

	/** The first run gets the campaigns and their pictures from the stand-in, and only records itself. */
	@Before
	public void firstRun() throws Exception {
		StandIn.start();
		controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/** The game goes to the back for pausedFor, the last interstitial showed sinceLastShown ago, and the game comes back. */
	private Dialog resume(long pausedFor, long sinceLastShown) {
		controller.pause();
		long now = System.currentTimeMillis();
		// Written after pause(), because onPause stores the current time in ON_PAUSE_TIME and
		// would overwrite a value set before it.
		preferences.edit().putLong("ON_PAUSE_TIME", now - pausedFor).putLong("TIMESTAMP", now - sinceLastShown).commit();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can return an earlier, dismissed dialog, so only a showing one counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private Dialog show() {
		// Three minutes away and 31 since the last interstitial are both past the waits that
		// waitsTwoMinutesAwayAndThirtyMinutesSinceTheLastInterstitial checks.
		return resume(3 * MINUTE, 31 * MINUTE);
	}

	private static ViewGroup content(Dialog dialog) {
		return dialog.findViewById(android.R.id.content);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String lastEvent() {
		// Scans from the newest entry, so the latest event wins; returns null if none was logged.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RedBitSDK");
		for (int n = logs.size() - 1; n >= 0; n--)
			if (logs.get(n).msg.startsWith("trackCrossPromotion")) return logs.get(n).msg;
		return null;
	}

	private void close(Dialog dialog) {
		// The close button is only added after 2000 ms, so it is not there before this wait.
		idle(2000);
		content(dialog).findViewById(R.id.close_button_id).performClick();
		idle(1000);
	}

	@Test
	public void showsTheCachedPictureFullScreenAfterTheDelay() {
		// A pause and resume with no faked time means almost no time away, so no dialog comes even
		// after ten seconds.
		controller.pause();
		controller.resume();
		idle(10000);
		assertNull(ShadowDialog.getLatestDialog());
		controller.pause();
		preferences.edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - 3 * MINUTE).commit();
		controller.resume();
		// With three minutes away, the dialog is still absent at 9.9 s and shows at 10 s.
		idle(9900);
		assertNull(ShadowDialog.getLatestDialog());
		idle(100);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ImageView picture = (ImageView) content(dialog).getChildAt(0);
		assertEquals(40, picture.getDrawable().getIntrinsicWidth());
		// A delta of 1 lets the laid-out size differ by one pixel.
		assertEquals(278, picture.getLayoutParams().width, 1);
		assertEquals(444, picture.getLayoutParams().height, 1);
		assertEquals("trackCrossPromotion Interstitial com.example.runner View", lastEvent());
	}

	@Test
	public void tapOpensTheStorePage() {
		Dialog dialog = show();
		idle(2000);
		ImageView picture = (ImageView) content(dialog).getChildAt(0);
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap.
		picture.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(500);

		assertFalse(dialog.isShowing());
		assertEquals("trackCrossPromotion Interstitial com.example.runner Click", lastEvent());
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.runner", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void closeButtonAppearsAfterTwoSecondsAndClosesTheInterstitial() {
		Dialog dialog = show();
		assertNull(content(dialog).findViewById(R.id.close_button_id));
		close(dialog);
		assertFalse(dialog.isShowing());
		// Closing dismisses the dialog without opening the store, and a later resume can still
		// show an interstitial.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertNotNull(show());
	}

	@Test
	public void waitsTwoMinutesAwayAndThirtyMinutesSinceTheLastInterstitial() {
		// One minute away, then 29 minutes since the last interstitial, each block the
		// interstitial; 3 and 31 minutes allow it.
		assertNull(resume(MINUTE, 31 * MINUTE));
		assertNull(resume(3 * MINUTE, 29 * MINUTE));
		assertNotNull(resume(3 * MINUTE, 31 * MINUTE));
	}

	@Test
	public void showsTheFirstCampaignUnderItsCapAndResetsTheCapsWhenAllAreReached() {
		// runner is shown twice and puzzle once. With every cap then reached, the counts reset and
		// runner comes first again, which leaves REPEAT_COUNTER_c1 at 1.
		String[] expected = { "com.example.runner", "com.example.runner", "com.example.puzzle", "com.example.runner" };
		for (String protocol : expected) {
			close(show());
			assertEquals("trackCrossPromotion Interstitial " + protocol + " View", lastEvent());
		}
		assertEquals(1, preferences.getInt("REPEAT_COUNTER_c1", 0));

		// without a network the counter stays
		shadowOf((ConnectivityManager) controller.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		close(show());
		assertEquals("trackCrossPromotion Interstitial com.example.runner View", lastEvent());
		// The fifth view is logged, but REPEAT_COUNTER_c1 is still 1.
		assertEquals(1, preferences.getInt("REPEAT_COUNTER_c1", 0));
	}
}
