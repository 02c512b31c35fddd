/*
 * Runs the campaign list request as an AsyncTask. doInBackground reads the first URL's response as
 * UTF-8 text, and onPostExecute hands the result to AdManager.parseJson on the main thread.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets the campaign list off the main thread and hands its body, or null when the request fails, to AdManager.
 */
public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {

	private AdManager adManager;

	public ServerRequestAsyncTask(AdManager manager) {
		adManager = manager;
	}

	@Override
	protected String doInBackground(String... urls) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), StandardCharsets.UTF_8))) {
			StringBuilder body = new StringBuilder();
			// readLine drops line endings, so the loop puts a '\n' back after each line and the
			// text ends in one even if the response did not.
			String line;
			while ((line = reader.readLine()) != null) body.append(line).append('\n');
			return body.toString();
		} catch (IOException e) {
			RBUtils.debugLog("ServerRequestAsyncTask " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		adManager.parseJson(response);
	}
}
