/*
 * Decides whether and which cross-promotion interstitial to show over the host activity, and shows
 * it as an image in a full-screen dialog. The constructor either parses a campaign JSON array
 * cached within kJsonCacheLimit or starts a server request task that is handed this manager.
 * parseJson fills _adList, caches the response, and links existing image files through cacheAd or
 * starts image downloads. showInterstitialIfNeeded gates display on the time since the last pause,
 * the first-run flag, a 30-minute gap and per-campaign repeat counters kept in the default shared
 * preferences, then picks an ad through getInterstitialToShow and shows it after a delay.
 * interstitialOnScreen is shared between that path and the dialog's close and tap handlers.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;
import it.tinygames.furyroads.R;
import it.tinygames.furyroads.UnityPlayerNativeActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

/**
 * This class basically works as an Interactor
 * It retrieves the interstitial JSON from the server and parses it
 */

public class AdManager {

	/**
	 * The list of interstitials.
	 */
	private ArrayList<Ad> _adList;
	/**
	 * The reference to the host activity.
	 */
	private UnityPlayerNativeActivity redBitActivity;
	/**
	 * It's true if an interstitial is being shown.
	 */
	private boolean interstitialOnScreen = false;
	/**
	 * The maximum number of active interstitials kept from the JSON.
	 */
	public static final int MAX_LIST_COUNTER = 5;
	/**
	 * Tag used for the cached JSON.
	 */
    public static final String CACHED_JSON_TAG = "CACHED_JSON";
    /**
     * Tag used for first execution.
     */
    public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
    /**
     * Tag used for for marking ad repeats.
     */
    public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
	/**
	 * Tag used for defining the timestamp for repeats.
	 */
    public static final String TIMESTAMP_TAG = "TIMESTAMP";
	
	/**
	 * Class constructor.
	 */
	public AdManager(UnityPlayerNativeActivity r) {
		redBitActivity = r;
		
		_adList = new ArrayList<Ad>();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		
		// The cache is used only when a date was stored, now is before that date plus
		// kJsonCacheLimit, and the text is non-empty; e.g. with a date of 1000 and a limit of 500,
		// a check at 1400 parses the cache, while one at 1500 sends a new request.
		long cachedDate = preferences.getLong("CACHED_JSON_DATE", 0);
		String cachedJson = preferences.getString(CACHED_JSON_TAG, "");
		
		if (cachedDate != 0 && System.currentTimeMillis() < cachedDate + RBAppConstants.kJsonCacheLimit && !cachedJson.isEmpty()) {
			RBUtils.debugLog("AdManager::AdManager Using cached ads JSON");
			parseJson(cachedJson);
		}
		else {
			DisplayMetrics metrics = new DisplayMetrics();
			redBitActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// A failed package lookup leaves the version code at 0 and the request is still sent.
			int versionCode = 0;
			
			try {
				versionCode = redBitActivity.getPackageManager().getPackageInfo(redBitActivity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) { RBUtils.debugLog("AdManager::AdManager " + e.getMessage()); }
		
			StringBuilder getCall = new StringBuilder();
			getCall.append("https://cloud.gamestudio.example/service/1/?")
				.append("os_ver=").append(Build.VERSION.SDK_INT).append("&")
				.append("os=").append("AND").append("&")
				.append("c=").append("FRYRDS").append("&")
				.append("l=").append(Locale.getDefault().getLanguage()).append("&")
				.append("sdk_ver=").append("1.1.3").append("&")
				.append("h=").append(metrics.heightPixels).append("&")
				.append("w=").append(metrics.widthPixels).append("&")
				.append("v=").append(versionCode).append("&")
				.append("cmd=").append("interstitial").append("&")
				.append("country=").append(Locale.getDefault().getISO3Country());
			
			// The request runs asynchronously, so _adList stays empty until a response is handled,
			// and showInterstitialIfNeeded shows nothing while it is empty.
			new ServerRequestAsyncTask(this).execute(getCall.toString());
		}
	}

	/**
	 * Returns false as soon as one active (status 1) ad passes the installed and repeat checks,
	 * ignoring whether its picture exists; with no active ads it returns true, which makes the
	 * caller reset every counter.
	 */
	private boolean areAllRepeatCountersCapped(){
		for(Ad ad: _adList){
			if(ad.get_status() != 1) continue;
			if(canShowInterstitial(ad, false, true, true)) return false;
		}
		return true;
	}
	
	/**
	 * The stored time is what the constructor and parseJson compare against kJsonCacheLimit;
	 * commit writes synchronously.
	 */
	private void cacheJson(String json) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CACHED_JSON_TAG, json);
		editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Each flag enables one independent check and any failing check makes the result false: no
	 * picture file linked, the promoted package already installed, or the repeat counter at its
	 * limit. With every flag false it returns true.
	 */
	private boolean canShowInterstitial(Ad ad, boolean checkPicDownloaded, boolean checkPackageInstalled, boolean checkRepeatValue){
		boolean response = true;
		if(checkPicDownloaded && ad.picFile == null) response = false;
		if(checkPackageInstalled && isPackageInstalled(ad.get_protocol())) response = false;
		if(checkRepeatValue && !validRepeatCounter(ad)) response = false;
		return response;
	}
	
	/**
	 * A flag that was never written reads as true, so a fresh install counts as first execution
	 * until setFirstExecution stores false.
	 */
	private boolean isFirstExecution() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		return preferences.getBoolean(FIRST_EXECUTION_TAG, true);
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the separator is appended
	 * so a sibling such as "/data/files2/x" does not match the base "/data/files". Any IOException
	 * gives false.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The campaign's protocol is used as a package name: true when the package manager finds it,
	 * false on NameNotFoundException.
	 */
	private boolean isPackageInstalled(String protocol) {
		PackageManager pm = redBitActivity.getPackageManager();
		
		boolean response = true;
		
		try {
			pm.getPackageInfo(protocol, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			response = false;
		}
		
		return response;
	}
	
	private boolean isRepeatValueCapped(ArrayList<Ad> _adList) {
		boolean response = true;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		for(Ad ad: _adList){
			if(preferences.getInt(REPEAT_COUNTER_TAG+ad.get_campaignId(), 0) < ad.get_repeat()){
				response = false;
				break;
			}
		}
		return response;
	}
	
	private boolean isTimeOver(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		long previousTimestamp = preferences.getLong(TIMESTAMP_TAG, 0);
		// 1800000 ms is 30 minutes; e.g. a show stamped at 10:00 allows the next one only after
		// 10:30, and a missing stamp allows it at once.
		if(previousTimestamp == 0 || (System.currentTimeMillis() > previousTimestamp + 1800000L)) return true;
		return false;
	}
	
	/**
	 * Removes every key starting with REPEAT_COUNTER_TAG, so each counter reads as its default 0
	 * again; other keys such as the cached JSON stay. Removals are collected on one editor and
	 * committed once after the loop.
	 */
	private void resetRepeatValues(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity); 
		SharedPreferences.Editor editor = preferences.edit();  
		
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			String key = entry.getKey();
			if(key.indexOf(REPEAT_COUNTER_TAG) == 0) {
				editor.remove(key);  
				RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
			}
		}
		
		editor.commit();  
	}
	
	/**
	 * Records the show time that isTimeOver compares against.
	 */
	private void setTimestamp(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Writes the incremented counter only while it stays within get_repeat; e.g. with repeat 3 and
	 * a stored 3, the new value 4 is not written and false is returned.
	 */
	private boolean shiftRepeatCounter(Ad ad){
		boolean response = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		int counter = preferences.getInt(REPEAT_COUNTER_TAG +	ad.get_campaignId(), 0);
		counter++;
		if(counter <= ad.get_repeat()){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(REPEAT_COUNTER_TAG +	ad.get_campaignId(), counter);
			editor.commit();
			response = true;
		}
		return response;
	}
	
	private void showInterstitial(final Ad tempCampaign) {
		RBUtils.debugLog("RedBitCocosActivity::showInterstitial entering showInterstitial()");

		// take the activity's content (UI)
		FrameLayout content=redBitActivity.getWindow().getDecorView().findViewById(android.R.id.content); 
 
		// centered, wrap-content layout parameters for the ad image
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
 
		// decode the drawable
		final Bitmap adImage = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
		// picFile must be non-null here; getInterstitialToShow only returns ads that passed the
		// picture check.
		final ImageView popUpImage=new ImageView(redBitActivity);
		
		// apply the layout parameters to the image view and set the drawable images
		popUpImage.setLayoutParams(params);
		popUpImage.setImageBitmap(adImage);
		popUpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// simple scaling to adjust the image for higher resolutions
		float currentDeviceImageScale = 0.68619794f;
		// Height over width; e.g. a 640x960 image gives 1.5.
		final float imageRatio = (float) adImage.getHeight()/adImage.getWidth();
		
		// On screens of 6 inches or less the scale becomes 556/640 = 0.86875 in portrait or
		// 526/640 = 0.821875 in landscape; larger screens keep about 0.686.
		final boolean isPortraitMode = redBitActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if(isPortraitMode) {
			if(redBitActivity.getActivityManager().getScreenInches() <= 6.0) 
				currentDeviceImageScale = (586.0f - 30.0f) / 640.0f;
		} else {
			if(redBitActivity.getActivityManager().getScreenInches() <= 6.0)
				currentDeviceImageScale = (586.0f - 60.0f) / 640.0f;
		}
		
		// scale the image against the shorter screen side, keeping its aspect ratio
		int scaledImageWidth, scaledImageHeight;
		// Portrait sizes from the screen width and landscape from the screen height, with the
		// ratio giving the other side; e.g. width 1080 at 0.86875 gives 938, and with ratio 1.5 a
		// height of 1407.
		if(isPortraitMode) {
			scaledImageWidth  = (int)(redBitActivity.getActivityManager().getScreenWidth()*currentDeviceImageScale); 
			scaledImageHeight = (int)(redBitActivity.getActivityManager().getScreenWidth()*currentDeviceImageScale*imageRatio);
		}
		else {
			scaledImageWidth  = (int)((redBitActivity.getActivityManager().getScreenHeight()*currentDeviceImageScale)/imageRatio); 
			scaledImageHeight = (int)(redBitActivity.getActivityManager().getScreenHeight()*currentDeviceImageScale);
		}
		// This changes the params object already set on the view, so setContentView below receives
		// the scaled size.
		popUpImage.getLayoutParams().width  = scaledImageWidth;
		popUpImage.getLayoutParams().height = scaledImageHeight;

		RBUtils.debugLog("Screen inches" + redBitActivity.getActivityManager().getScreenInches());
		RBUtils.debugLog("currentDeviceImageScale " + currentDeviceImageScale);
		RBUtils.debugLog("scaledImageSize " + scaledImageWidth + " " + scaledImageHeight);

		final Dialog dial = new Dialog(redBitActivity);
		dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dial.setContentView(popUpImage, popUpImage.getLayoutParams());
		
		// The transparent, fullscreen window with matching width and height lets the centered
		// image sit over the whole screen.
		final Window window = dial.getWindow();
		
		// get rid of the white bordered shadow with transparent background
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// hide the system's status bar
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		// copyFrom keeps the window's other attributes while only width and height change.
		windowParams.copyFrom(window.getAttributes());
		windowParams.width  = ViewGroup.LayoutParams.FILL_PARENT;
		windowParams.height = ViewGroup.LayoutParams.FILL_PARENT;
 
		window.setAttributes(windowParams);
		dial.show();
		
		// A "View" event is tracked as soon as the dialog is shown, before any tap.
		RBUtils.trackCrossPromotion(redBitActivity, "Interstitial", tempCampaign.get_protocol(), "View");
		
		// get the appropriate animation
		final Animation imageAnimation = AnimationUtils.loadAnimation(popUpImage.getContext(), R.anim.interstitial_transition_in);
        
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator()); 
        fadeInAnimation.setDuration(800);
        
        // The set runs the 800 ms decelerating fade together with the XML transition-in animation.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeInAnimation);
        animation.addAnimation(imageAnimation);
        
        popUpImage.startAnimation(animation);

		final float densityMultiplier=redBitActivity.getResources().getDisplayMetrics().density;        

		// close button size: one eighth of the image's shorter-screen side
		int closeButtonSize = (int) ((isPortraitMode? scaledImageWidth : scaledImageHeight) / 8 + 0.5f);

		// enforce a minimum close button size
		closeButtonSize = closeButtonSize/(DisplayMetrics.DENSITY_DEFAULT * densityMultiplier) < 0.3 ? (int) (0.3*densityMultiplier*DisplayMetrics.DENSITY_DEFAULT) : closeButtonSize;
		
        // The size is already clamped: the image's shorter-side length over 8 (integer division
        // before adding 0.5), raised to 0.3 of 160 times density pixels; e.g. 938/8 = 117, and at
        // density 3 the minimum is 144, so 144 is used.
        final FrameLayout.LayoutParams button_params = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize, Gravity.NO_GRAVITY);
		
        // The margins put the button's centre on the image's top-left corner; e.g. screen height
        // 1920, image 1407 and button 144 give a top margin of 513/2 - 72 = 184.
        if(isPortraitMode) {
			button_params.topMargin  = ((redBitActivity.getActivityManager().getScreenHeight() - scaledImageHeight)/2) - (closeButtonSize/2);
			button_params.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - scaledImageWidth)/2) - (closeButtonSize/2);
		} else 
		{
			button_params.topMargin  = ((redBitActivity.getActivityManager().getScreenHeight() - scaledImageHeight)/2) - (closeButtonSize/2);
			button_params.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - scaledImageWidth)/2) - (closeButtonSize/2);				        	
        }

		final ImageView closeButton=new ImageView(redBitActivity);
 
		closeButton.setId(R.id.close_button_id);
		closeButton.setLayoutParams(button_params);
		
		closeButton.setImageResource(R.drawable.rb_close);
		closeButton.bringToFront();
		
		// Closing plays the 800 ms fade-out with the transition-out animation, and dismisses and
		// clears interstitialOnScreen only after 1000 ms, so the animation can finish first.
		closeButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) 
			{
				Animation imageAnimation = AnimationUtils.loadAnimation(popUpImage.getContext(), R.anim.interstitial_transition_out);
				
				// Fade out effect
				Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnimation.setInterpolator(new DecelerateInterpolator()); 
				fadeOutAnimation.setDuration(800);
				
				AnimationSet animation = new AnimationSet(false); // false - each animation keeps its own interpolator
				animation.addAnimation(fadeOutAnimation);
				animation.addAnimation(imageAnimation);
				
				popUpImage.startAnimation(animation);
				
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
					
					@Override
					public void run() 
					{
						dial.dismiss();
						
						interstitialOnScreen = false;
					}
				}, 1000);				
				
				// hide and disable the button while the dialog closes
		        closeButton.setVisibility(View.INVISIBLE);
		        // Disabling at once stops a second tap from queueing another dismissal.
		        closeButton.setEnabled(false);
			}
		});
 
		// detects taps on the ad image
		final GestureDetector gestureDetector;
		// A confirmed single tap (not part of a double tap) clears the flag, tracks a "Click",
		// dismisses the dialog and opens the store URL; FLAG_ACTIVITY_NEW_TASK starts that view in
		// its own task.
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				interstitialOnScreen = false;
				
				// Track the click on the ad
				RBUtils.trackCrossPromotion(
					redBitActivity, 
					"Interstitial", 
					tempCampaign.get_protocol(), 
					"Click"
				);
												
				dial.dismiss();										
											
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(tempCampaign.get_storeUrl()));
				// Open the store page in a new task
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				redBitActivity.startActivity(intent);
				
				return true;
			}		
		});
		
		// Show the close button and enable taps on the image after a delay
		Handler handler = new Handler();
        // For the first 2000 ms there is no close button and the image has no touch listener, so
        // the ad can be neither closed nor tapped through.
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				dial.addContentView(closeButton, button_params);
				
				popUpImage.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(android.view.View v, android.view.MotionEvent event)
					{
						return !gestureDetector.onTouchEvent(event);
					}
				});
			}
		}, 2000);
		         
        RBUtils.debugLog("RedBitCocosActivity::showInterstitial Showing interstitial: "+tempCampaign.toString());
	} 
	
	/**
	 * True while the stored count, 0 if missing, is below get_repeat; e.g. with repeat 2 it passes
	 * at counts 0 and 1, and with repeat 0 it never passes.
	 */
	private boolean validRepeatCounter(Ad ad) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		RBUtils.debugLog("repeat counter: "+preferences.getInt(REPEAT_COUNTER_TAG +	ad.get_campaignId(), 0)+" max: "+ ad.get_repeat());
		boolean response = true;
		int counter = preferences.getInt(REPEAT_COUNTER_TAG +	ad.get_campaignId(), 0);
		if(counter >= ad.get_repeat()) response = false;
		return response;
	}
	
	/**
	 * Links the first ad with this id to the file named after the id in the app's files directory,
	 * only when that path stays inside the directory; the file's existence is not checked, and the
	 * log runs even when no id matched.
	 */
	public void cacheAd(String adId) {
		for(Ad ad : _adList) {
			if(ad.get_campaignId().equals(adId)) {
				File picFile = new File(redBitActivity.getFilesDir().getAbsolutePath() + "/" + adId);
				if(isInsideDir(redBitActivity.getFilesDir(), picFile)) ad.picFile = picFile;
				break;
			}
		}
		RBUtils.debugLog("AdManager::cacheAd Ad " + adId + " succesfully read.");
	}
	
	/**
	 * The first pass takes the first active ad in list order that has a picture, is not installed
	 * and is under its repeat limit; its counter advances only with a network, and the show time
	 * is stamped. The fallback ignores the repeat limit and picks at random, leaving counters and
	 * timestamp unchanged. It returns null when no active ad has a picture and an uninstalled
	 * package.
	 */
	public Ad getInterstitialToShow() {
		ArrayList<Ad> adToShow = new ArrayList<Ad>();
		for(Ad ad: _adList){
			if(ad.get_status() != 1) continue;
			if(canShowInterstitial(ad, true, true, true)) adToShow.add(ad);
		}
		if(adToShow.size() > 0) {
			Ad tempAd = adToShow.get(0);
			if(redBitActivity.getActivityManager().isNetworkAvailable()) shiftRepeatCounter(tempAd);
			setTimestamp();
			return tempAd;
		}
		else {
			// adToShow is still empty here, so the fallback list holds only this pass's results.
			for(Ad ad: _adList){
				if(ad.get_status() != 1) continue;
				if(canShowInterstitial(ad, true, true, false)) adToShow.add(ad);
			}
			if(adToShow.size() > 0) {
				Random generator = new Random(); 
				return adToShow.get(generator.nextInt(adToShow.size()));
			}
		}
		return null;
	}
	
	public void parseJson(String response) {
		
		if(response != null) {
			RBUtils.debugLog(response);
			try 
			{
				// Only status "1" entries count towards MAX_LIST_COUNTER, so at most 5 of them are
				// kept; entries with any other status except "0" are added without being counted.
				int maxNumber = MAX_LIST_COUNTER;
				JSONArray json = new JSONArray(response);
				
				// Only a list that parses is cached, and the cached copy in force keeps its date
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
				// An identical response within the limit keeps the stored date, so parsing the
				// cache in the constructor does not extend it; e.g. cached at 1000 with a limit of
				// 500, the same text parsed at 1300 keeps 1000.
				if(System.currentTimeMillis() >= preferences.getLong("CACHED_JSON_DATE", 0) + RBAppConstants.kJsonCacheLimit || !response.equals(preferences.getString(CACHED_JSON_TAG, ""))) cacheJson(response);
				
				for(int n = 0; n < json.length(); n++)
				{
					// Skip deactivated campaigns and apps that are already installed
					if(json.getJSONObject(n).getString("status").equals("0") || isPackageInstalled(json.getJSONObject(n).getString("protocol"))) continue;
					if(json.getJSONObject(n).getString("status").equals("1")) maxNumber--;
					_adList.add( new Ad(json.getJSONObject(n)));
					if(maxNumber == 0) break;
				}
				
				RBUtils.debugLog(_adList.toString());
				
				// We check our cache to know if we have to download the new picture
				for(Ad ad: _adList)
				{
					String destinationDir = redBitActivity.getFilesDir().getAbsolutePath();
					String adId = ad.get_campaignId();
					
					// First we check if we have already saved the ad picture, so we dont have to download it again
					File adFile = new File(destinationDir +"/" + adId);
					
					// A null id or a path that resolves outside the files directory skips the ad,
					// which then keeps a null picFile and cannot be shown.
					if( adId == null || !isInsideDir(new File(destinationDir), adFile) ) {
						RBUtils.debugLog("AdManager::parseJson Invalid campaign id. Skipping download");
						continue;
					}
					
					// An existing file is linked at once; otherwise the image for the current
					// orientation is downloaded into the files directory under the campaign id.
					if( adFile.exists() ) {
						RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
						cacheAd(ad.get_campaignId());
					} 
					else {
						new DownloadImageAsyncTask(this, adId, destinationDir)
							.execute(redBitActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
					}
				}
			}
	 	 	catch (Exception e)
			{ RBUtils.debugLog("AdManager::parseJson " + e.getMessage()); }
		}		
	}

	/**
	 * Writes only while the flag is still true, so repeated calls do no further writes.
	 */
	public void setFirstExecution() {
		if(isFirstExecution()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FIRST_EXECUTION_TAG, false);
			editor.commit();
		}
	}
	
	/**
	 * Needs at least 120000 ms (2 minutes) since ON_PAUSE_TIME, 0 if never stored, and no
	 * interstitial on screen. On first execution it only clears the flag and shows nothing; after
	 * that it also needs the 30-minute gap and a non-empty list.
	 */
	public void showInterstitialIfNeeded() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity);
		long timeFromLastPause = preferences.getLong("ON_PAUSE_TIME", 0);
		
		if(	System.currentTimeMillis() >= timeFromLastPause + 120000L
				&&
			!interstitialOnScreen)
		{
			if(isFirstExecution()) setFirstExecution();
			else if(isTimeOver() && _adList.size() != 0){
				// Resetting before the pick lets its first pass, which respects repeat limits,
				// succeed again once every active campaign is capped or installed.
				if(areAllRepeatCountersCapped()) resetRepeatValues();
				final Ad adToShow = getInterstitialToShow();
				if(adToShow != null) {
					// Handler() binds to the calling thread's looper, so this method must run on a
					// looper thread such as the main thread; the delay comes from
					// rb_internalInterstitialTimeout, 10000 ms by default.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() 
						{
							showInterstitial(adToShow);
													
							// The flag is set only once the dialog is shown; the close and tap
							// handlers clear it.
							interstitialOnScreen = true;
						}
					}, preferences.getLong("rb_internalInterstitialTimeout", 10000L));
				}
				else RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
			}
		}
	}
}
