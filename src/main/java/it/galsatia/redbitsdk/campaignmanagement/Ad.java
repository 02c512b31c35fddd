/*
 * Wraps one entry of the campaign list JSON. The constructor copies seven values into private
 * fields that are read back through getters, and only picFile can change after construction.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One campaign of the ad service's list.
 */
public class Ad {

	private String _campaignId;
	private int _status;
	private String _protocol;
	private int _repeat;
	private String _storeUrl;
	private String _imageUrlLandscape;
	private String _imageUrlPortrait;
	/**
	 * The downloaded picture, set by AdManager.cacheAd.
	 */
	public File picFile;

	public Ad(JSONObject json) throws JSONException {
		// campaignId alone may be missing, and then it is null. Every other key is required, so
		// one missing key throws JSONException out of the constructor.
		_campaignId = json.optString("campaignId", null);
		// getInt also accepts numeric strings, such as the tests' "status":"1"; a non-numeric
		// value throws JSONException.
		_status = json.getInt("status");
		_protocol = json.getString("protocol");
		_repeat = json.getInt("repeat");
		_storeUrl = json.getString("storeUrl");
		_imageUrlLandscape = json.getString("imageUrlLandscape");
		_imageUrlPortrait = json.getString("imageUrlPortrait");
	}

	public String get_campaignId() {
		return _campaignId;
	}

	public int get_status() {
		return _status;
	}

	public String get_protocol() {
		return _protocol;
	}

	public int get_repeat() {
		return _repeat;
	}

	public String get_storeUrl() {
		return _storeUrl;
	}

	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}

	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}

	@Override
	public String toString() {
		return "Ad [" + _campaignId + ", " + _protocol + ", status " + _status + "]";
	}
}
