package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saves a campaign's picture as destinationDir/adId off the main thread, then hands it to AdManager.
 */
public class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean> {

	private AdManager adManager;
	private String adId;
	private String destinationDir;

	public DownloadImageAsyncTask(AdManager manager, String id, String dir) {
		adManager = manager;
		adId = id;
		destinationDir = dir;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		File picFile = new File(destinationDir, adId);
		try (InputStream in = new URL(urls[0]).openStream()) {
			Files.copy(in, picFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			// a partial picture would pass for a saved one
			picFile.delete();
			RBUtils.debugLog("DownloadImageAsyncTask " + adId + " " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (saved) adManager.cacheAd(adId);
	}
}
