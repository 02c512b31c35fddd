/*
 * Launches UnityPlayerNativeActivity under Robolectric and checks the shared preferences and the
 * files directory that the app writes. The checks cover when the campaign list comes from the
 * server that StandIn runs or from CACHED_JSON, which campaigns get a picture saved, and what a
 * failed request leaves. Tests seed preferences or files before setup() and read them afterwards.
 */
package it.tinygames.furyroads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import it.galsatia.redbitsdk.RBAppConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void startStandIn() throws Exception {
		// Points the https proxy back at the server before every test, because
		// failedRequestLeavesTheListEmptyAndTheGameRunning moves it to a dead port.
		StandIn.start();
	}

	/**
	 * Status is a string here. The protocol also names the package in the store URL, and every
	 * campaign points at the same c1 pictures.
	 */
	private static String campaign(String id, String status, String protocol) {
		return "{\"campaignId\":\"" + id + "\",\"status\":\"" + status + "\",\"protocol\":\"" + protocol + "\",\"repeat\":1,"
			+ "\"storeUrl\":\"market://details?id=" + protocol + "\","
			+ "\"imageUrlLandscape\":\"https://cloud.gamestudio.example/pics/c1-landscape.png\","
			+ "\"imageUrlPortrait\":\"https://cloud.gamestudio.example/pics/c1-portrait.png\"}";
	}

	private void cache(String json, long age) {
		// The cache date is now minus age, so an age of 0 is fresh and kJsonCacheLimit + 60000 is
		// one minute past the limit.
		preferences.edit().putString("CACHED_JSON", json).putLong("CACHED_JSON_DATE", System.currentTimeMillis() - age).commit();
	}

	private boolean saved(String id) {
		return new File(app.getFilesDir(), id).exists();
	}

	@Test
	public void launchGetsCampaignsAndPicturesFromTheService() throws Exception {
		// The server's log spans all tests, so requests are counted against the number logged
		// before this launch.
		int before = StandIn.serviceRequests().size();
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

		List<String> requests = StandIn.serviceRequests();
		assertEquals(before + 1, requests.size());
		// Each key=value pair must appear in the request; h= and w= check only that those keys are
		// sent.
		for (String key : new String[] { "os_ver=35", "os=AND", "c=FRYRDS", "l=en", "sdk_ver=1.1.3", "h=", "w=", "v=113", "cmd=interstitial", "country=USA" })
			assertTrue(requests.get(before), requests.get(before).contains(key));
		assertEquals(Files.readString(Path.of("stubs/campaigns.json")), preferences.getString("CACHED_JSON", ""));
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/c1-portrait.png")), Files.readAllBytes(new File(app.getFilesDir(), "c1").toPath()));
		assertTrue(saved("c2"));
		assertFalse(saved("c3"));
	}

	@Test
	public void cachedListIsUsedWhileYoungerThanTheLimit() throws Exception {
		int before = StandIn.serviceRequests().size();
		// With a list cached one minute inside the limit, no request is made, the date stays the
		// same, and the cached campaign gets a picture while the server's c1 gets none.
		cache("[" + campaign("cached", "1", "com.example.cached") + "]", RBAppConstants.kJsonCacheLimit - 60000L);
		long cachedDate = preferences.getLong("CACHED_JSON_DATE", 0);
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		assertEquals(before, StandIn.serviceRequests().size());
		assertEquals(cachedDate, preferences.getLong("CACHED_JSON_DATE", 0));
		assertTrue(saved("cached"));
		assertFalse(saved("c1"));

		// One minute past the limit, the list is fetched again and c1 is saved.
		cache("[" + campaign("cached", "1", "com.example.cached") + "]", RBAppConstants.kJsonCacheLimit + 60000L);
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		assertEquals(before + 1, StandIn.serviceRequests().size());
		assertTrue(saved("c1"));
	}

	@Test
	public void skipsInactiveAndInstalledCampaignsAndKeepsFiveActive() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(app.getPackageManager()).installPackage(installed);
		StringBuilder json = new StringBuilder("[" + campaign("off", "0", "com.example.off") + "," + campaign("installed", "1", "com.example.installed"));
		// Six active campaigns follow the inactive one and the installed one; only a1 to a5 get
		// pictures.
		for (int n = 1; n <= 6; n++) json.append(",").append(campaign("a" + n, "1", "com.example.a" + n));
		cache(json.append("]").toString(), 0);

		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

		assertFalse(saved("off"));
		assertFalse(saved("installed"));
		for (int n = 1; n <= 5; n++) assertTrue(saved("a" + n));
		assertFalse(saved("a6"));
	}

	@Test
	@Config(qualifiers = "land")
	public void savesTheCurrentOrientationsPictureUnlessAlreadySaved() throws Exception {
		// A file already there for c2 is kept unchanged, while c1 gets the landscape picture that
		// the land qualifier calls for.
		Files.write(new File(app.getFilesDir(), "c2").toPath(), new byte[] { 1, 2, 3 });
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/c1-landscape.png")), Files.readAllBytes(new File(app.getFilesDir(), "c1").toPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(app.getFilesDir(), "c2").toPath()));
	}

	@Test
	public void failedRequestLeavesTheListEmptyAndTheGameRunning() throws Exception {
		// Nothing listens on the fresh port, so the request fails. Nothing is cached, no file is
		// saved, and the activity keeps running.
		StandIn.proxy(StandIn.freePort());
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertFalse(preferences.contains("CACHED_JSON"));
		assertEquals(0, app.getFilesDir().list().length);
		assertFalse(activity.isFinishing());
	}
}
