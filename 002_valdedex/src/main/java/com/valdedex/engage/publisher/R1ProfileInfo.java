/*
 * Gathers app, device, network and user details into one JSON profile for requests. A single
 * shared instance comes from getInstance, and initProfile must run first: it stores the Context
 * that most lookups use and reads the carrier codes once. The setters hold values supplied by the
 * caller. createProfile combines those with values it looks up fresh on each call from the
 * emitter, the package manager, secure settings, the window and connectivity services, the
 * advertising ID client and the stored tags.
 */
package com.valdedex.engage.publisher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.utils.R1Utils;
import com.valdedex.utils.R1PrefStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class R1ProfileInfo {
	private String gender;
	private int age;
	private String appId;
	private String debugAppId = "";
	private String applicationId;
	private String networkType = "";
	private String userId;
	private String screenSize = "";
	/**
	 * Both carrier codes stay at -1 until initCountryCode parses them, and createProfile leaves
	 * out either key while it is still -1.
	 */
	private int carrierCountryCode = -1;
	private int mobileNetworkCode = -1;
	
	private static R1ProfileInfo mInstance;
	private Context mContext;
	private String customUrl;
	private String trackId;
	
	
	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public void initProfile(Context context)
	{
		mContext = context;
		initCountryCode();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static R1ProfileInfo getInstance() {
		if (mInstance == null) {
			mInstance = new R1ProfileInfo();
		}
		return mInstance;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public void setAge(int age) {
		this.age = age;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * The appId field is refreshed only when engage is enabled. Otherwise this returns an empty
	 * string, which makes createProfile skip the appId key.
	 */
	public String getAppId()
	{
		if (R1Emitter.getInstance().getEngageEnabled())
		{
			appId = R1Emitter.getInstance().getApplicationId();
			return appId;
		} else
		{
			return "";
		}
		
	}
	
	public void setDebugAppId(String appId)
	{
		debugAppId = appId;
	}
	
	public String getDebugAppId()
	{
		return debugAppId;
	}
	
	/**
	 * Looks up the package name again on each call. If the lookup fails, it returns the last value
	 * it stored, which is null before any lookup has succeeded.
	 */
	public String getApplicationId() 
	{
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
			applicationId = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
		return applicationId;
	}
	
	public String getAndroidId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public void setCustomUrl(String url) {
		customUrl = url;
	}
	
	public String getCustomUrl() {
		return customUrl;
	}
	
	/**
	 * Resetting the field first means no active network gives "". Network types other than wifi
	 * and mobile also give "", so createProfile leaves out networkType.
	 */
	public String getNetworkType()
	{
		networkType = "";
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null) 
		{
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) 
			{
				int netType = info.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) 
				{
					networkType = "wifi";
				} else if (netType == ConnectivityManager.TYPE_MOBILE) 
				{
					networkType = "cellular";
				}
			}
		}
		return networkType;
	}
	
	/**
	 * The operator string is the country code followed by the network code; for example "12345"
	 * splits into 123 and 45. Any failure is swallowed and both fields stay at -1, including a
	 * short or empty string that makes substring or parseInt throw.
	 */
	public void initCountryCode()
	{
		if(R1Utils.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE))
		{
			try
			{
				TelephonyManager tel = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tel.getNetworkOperator();
				if (networkOperator != null) 
				{
					carrierCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
				    mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
				}
			}
			catch(Throwable ignore) 
			{
		
			}
		}
	}
	

	/**
	 * Gives the size in pixels as width "x" height, so 1080 by 1920 becomes "1080x1920". Without a
	 * window manager, it returns the last value built, which starts as "".
	 */
	public String getScreenSize()
	{
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		if(wm != null)
		{
			 DisplayMetrics metrics = new DisplayMetrics();
		     Display display = wm.getDefaultDisplay();
		     display.getMetrics(metrics);
		     if(metrics != null)
		     {
		    	 screenSize = String.valueOf(metrics.widthPixels) + "x" + String.valueOf(metrics.heightPixels);
		     }
		}
		return screenSize;
	}
	
	/**
	 * If a JSONException is thrown, the remaining fields are skipped, but the partly filled object
	 * is still returned.
	 */
	public JSONObject createProfile() 
	{
		JSONObject object = new JSONObject();
		try 
		{
			if(!TextUtils.isEmpty(getAppId()))
			{
				object.put("appId", getAppId());
			}
			
			// In dev mode, debugAppId replaces any appId put just above, because put overwrites an
			// existing key.
			if (debugAppId != null && !debugAppId.isEmpty()) {
				if (R1AdServer.getInstance(mContext).getDevMode()) {
					object.put("appId", debugAppId);
				}
			}
			
			if(!TextUtils.isEmpty(getApplicationId()))
			{
				object.put("applicationId", getApplicationId());
			}
			
			// The advertising ID is preferred. androidid is added only when the lookup throws or
			// returns null; that lookup throws when called on the main thread. adTracking is the
			// inverse of the limit-ad-tracking flag.
			boolean addAndroidId = true;
			String aid = null;
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				if (adInfo != null) {
					aid = adInfo.getId();
					boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					object.put("adTracking", !isLAT);
					object.put("aid", aid);
					addAndroidId = false;
				}
		    } catch (Throwable t) {
		        Log.i("TAG", "No correct google play service");
		    }
			
			if (addAndroidId) {
				if(!TextUtils.isEmpty(getAndroidId()))
				{
					object.put("androidid", getAndroidId());
				}
			}
			
			if(mContext != null)
			{
				Resources res = mContext.getResources();
				// A device counts as a tablet when its screen size class is large or extra large.
				boolean isTablet = res != null && (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
				if(isTablet)
				{
					object.put("device_type", "TABLET");
				} else
				{
					object.put("device_type", "HANDHELD");
				}
			}
			
			// When no user id was set, this falls back to the advertising ID, then to the Android
			// ID.
			if(!TextUtils.isEmpty(userId))
			{
				object.put("userId", userId);
			} else
			{
				String userId = null;
				if (TextUtils.isEmpty(aid)) {
					userId = getAndroidId();
				} else {
					userId = aid;
				}
				object.put("userId", userId);
			}
			
			if(!TextUtils.isEmpty(gender))
			{
				object.put("gender", gender);
			}
			
			// An age of 0 is treated as unset, and any other age is sent as a string.
			if(age != 0)
			{
				object.put("age", String.valueOf(age));
			}
			
			object.put("deviceName", Build.DEVICE);
			object.put("deviceMake", Build.MANUFACTURER);
			object.put("osName", R1Defines.OS_NAME);
			object.put("osVersion", Build.VERSION.RELEASE);
			
			if(!TextUtils.isEmpty(getScreenSize()))
			{
				object.put("screenSize", getScreenSize());
			}
			
			String connectionType = getNetworkType();
			if(!TextUtils.isEmpty(connectionType))
			{
				object.put("networkType", connectionType);
			}
			
			// This country comes from the device locale, separate from carrierCountryCode, which
			// is read from the telephony operator.
			if(Locale.getDefault() != null && !TextUtils.isEmpty(Locale.getDefault().getCountry()))
			{
				object.put("countryCode", Locale.getDefault().getCountry());
			}
			
			if(mobileNetworkCode != -1)
			{
				object.put("mobileNetworkCode", mobileNetworkCode);
			}
			
			if(carrierCountryCode != -1)
			{
				object.put("carrierCountryCode", carrierCountryCode);
			}
			
			if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
			{
				object.put("language", Locale.getDefault().getLanguage());
			}
			
			object.put("sdk", R1Defines.SDK_VERSION);
			object.put("origin","sdk");
			object.put("show_pixel", true);
			object.put("format", "json");

			// Tags are added last, so a tag whose key matches a profile field replaces that field.
			createTagsObject(object);

		} catch (JSONException ignore) {

		}
		return object;
	}

	/**
	 * Puts the list of tag keys under "tags", then adds each stored key/value pair as a top-level
	 * string field.
	 */
	protected void createTagsObject(JSONObject object) throws JSONException {
		object.put("tags", R1PrefStorage.getInstance().getTagKeys());

		HashMap<String, String> tagKeyVal = R1PrefStorage.getInstance().getTagKeyMap();
		Iterator it = tagKeyVal.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			object.put(pairs.getKey().toString(), pairs.getValue().toString());
		}
	}
}
