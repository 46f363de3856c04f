package com.valdedex.engage.publisher;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Base of the ad screens: reads the ad the screen shows from the extras the ad classes put.
 */
public class R1BaseActivity extends Activity {

	protected R1NativeController controller;
	protected int placementType;
	protected String placementId;
	protected String url;
	protected String clickUrl;
	protected int resultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		placementType = extras.getInt(R1EngageAd.R1_ENGAGE_AD_TYPE);
		placementId = extras.getString(R1EngageAd.R1_ENGAGE_PLACEMENT_ID);
		url = extras.getString(R1EngageAd.R1_ENGAGE_LOAD_URL);
		clickUrl = extras.getString(R1EngageAd.R1_ENGAGE_CLICK_URL);
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	}
}
