/*
 * Forwards analytics calls from static entry points into the R1Emitter singleton. enableAnalytics
 * stores an Activity in a lazily created instance of this class. It then turns analytics on and
 * connects on that Activity's UI thread. onStart and onStop post their emitter calls through the
 * same stored Activity and do nothing until enableAnalytics has run. The emit methods copy their
 * flat arguments into emitter item objects or permission lists and pass them, with the extra param
 * map, to the emitter on the calling thread.
 */
package com.valdedex.engage.unity;

import android.app.Activity;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.R1EmitterLineItem;
import com.valdedex.emitter.R1SocialPermission;

import java.util.ArrayList;
import java.util.HashMap;

public class R1ConnectAnalyticsAndroid {

	/**
	 * Created on first use; its activity field is shared by enableAnalytics, onStart and onStop.
	 */
	private static R1ConnectAnalyticsAndroid instance = null;
	private Activity activity;

	/**
	 * Builds the instance on the first call and returns that same object on later calls.
	 */
	public static R1ConnectAnalyticsAndroid getInstance() {
		if (instance == null) {
			instance = new R1ConnectAnalyticsAndroid();
		}
		return instance;
	}

	/**
	 * Stores the Activity before posting, so the runnable and later lifecycle calls read it from
	 * the instance; a second call replaces the stored Activity.
	 */
	public static void enableAnalytics(Activity mActivity) {
		instance = getInstance();
		instance.activity = mActivity;
		instance.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Analytics is switched on before connect is called, and both run later on the UI
				// thread rather than inside this call.
				R1Emitter.getInstance().setAnalyticsEnabled(true);
				// Connects with the application context, not the Activity itself.
				R1Emitter.getInstance().connect(instance.activity.getApplicationContext());
			}
		});
	}

	/**
	 * Runs directly on the calling thread and does not depend on enableAnalytics having run.
	 */
	public static void enableAccessInstalledApps(final boolean isEnable) {
		R1Emitter.getInstance().setAppsListEnabled(isEnable);
	}

	public static void onStart() {
		// Until enableAnalytics has stored an Activity, the lifecycle call is dropped without any
		// error.
		if (instance == null || instance.activity == null) {
			return;
		}
		instance.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The runnable reads instance.activity when it runs, so it uses whatever Activity
				// is stored at that moment.
				R1Emitter.getInstance().onStart(instance.activity);
			}
		});
	}

	public static void onStop() {
		if (instance == null || instance.activity == null) {
			return;
		}
		instance.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				R1Emitter.getInstance().onStop(instance.activity);
			}
		});
	}

	public static void emitUserInfo(String userId, String userName, String firstName, String lastName, String email, String streetAddress, String phone, String zip, String city, String state, HashMap<String, Object> param) {
		// Logs only a fixed message, not the user data passed in.
		Log.println(Log.INFO, "Emit User Info", "Emit");
		// Each argument is copied unchanged into the item, nulls included.
		R1Emitter.UserItem item = new R1Emitter.UserItem();
		item.userId = userId;
		item.userName = userName;
		item.firstName = firstName;
		item.lastName = lastName;
		item.email = email;
		item.streetAddress = streetAddress;
		item.phone = phone;
		item.zip = zip;
		item.city = city;
		item.state = state;
		R1Emitter.getInstance().emitUserInfo(item, param);
	}

	public static void emitLogin(String userInitials, String userName, HashMap<String, Object> param) {
		R1Emitter.getInstance().emitLogin(userInitials, userName, param);
	}

	public static void emitRegistration(String userInitials, String userName, String country, String city, String state, HashMap<String, Object> param) {
		R1Emitter.getInstance().emitRegistration(userInitials, userName, country, city, state, param);
	}

	public static void emitFBConnect(String[] facebookPermissions, HashMap<String, Object> param) {
		// permission parsing.
		ArrayList<R1SocialPermission> fbPermissionsArrayList = new ArrayList<R1SocialPermission>();
		// Each name becomes one R1SocialPermission with its flag set to true; an empty array gives
		// an empty list, and a null array throws NullPointerException.
		for (int i = 0; i < facebookPermissions.length; i++) {
			R1SocialPermission r1SocialPermission = new R1SocialPermission(facebookPermissions[i], true);
			fbPermissionsArrayList.add(r1SocialPermission);
		}

		R1Emitter.getInstance().emitFBConnect(fbPermissionsArrayList, param);
	}

	public static void emitTConnect(String userInitials, String profile, String[] twitterPermissions, HashMap<String, Object> param) {
		// permission parsing.
		ArrayList<R1SocialPermission> twPermissionsArrayList = new ArrayList<R1SocialPermission>();
		// Same conversion as emitFBConnect, with each Twitter permission marked true.
		for (int i = 0; i < twitterPermissions.length; i++) {
			R1SocialPermission r1SocialPermission = new R1SocialPermission(twitterPermissions[i], true);
			twPermissionsArrayList.add(r1SocialPermission);
		}
		R1Emitter.getInstance().emitTConnect(userInitials, profile, twPermissionsArrayList, param);
	}

	public static void emitUpgrade(HashMap<String, Object> param) {
		R1Emitter.getInstance().emitUpgrade(param);
	}

	public static void emitTrialUpgrade(HashMap<String, Object> param) {
		R1Emitter.getInstance().emitTrialUpgrade(param);
	}

	public static void emitTransaction(String storeId, String storeName, String transactionId, String cartId, String orderId, float totalSale, String currency, float shippingCosts, float transactionTax, HashMap<String, Object> param) {
		// The float amounts are copied as given, with no rounding or currency conversion here.
		R1Emitter.EmitItem purchaseItem = new R1Emitter.EmitItem();
		purchaseItem.storeId = storeId;
		purchaseItem.storeName = storeName;
		purchaseItem.transactionId = transactionId;
		purchaseItem.cartId = cartId;
		purchaseItem.orderId = orderId;
		purchaseItem.totalSale = totalSale;
		purchaseItem.currency = currency;
		purchaseItem.shippingCosts = shippingCosts;
		purchaseItem.transactionTax = transactionTax;
		R1Emitter.getInstance().emitTransaction(purchaseItem, param);
	}

	public static void emitTransactionItem(String transactionId, String productId, String productName, int quantity, String unitOfMeasure, float msrPrice, float pricePaid, String currency, String type,
			HashMap<String, Object> param) {
		// The transactionId is passed to the emitter beside the line item rather than stored in
		// it, and the type argument becomes itemCategory.
		R1EmitterLineItem itm = new R1EmitterLineItem();
		itm.productId = productId;
		itm.productName = productName;
		itm.quantity = quantity;
		itm.unitOfMeasure = unitOfMeasure;
		itm.msrPrice = msrPrice;
		itm.pricePaid = pricePaid;
		itm.currency = currency;
		itm.itemCategory = type;
		R1Emitter.getInstance().emitTransactionItem(transactionId, itm, param);
	}

	public static void emitAppScreen(String screenTitle, String screenDescription, String screenUrl, String screenTransactionId, String navigatedFrom, HashMap<String, Object> param) {
		R1Emitter.getInstance().emitAppScreen(screenTitle, screenDescription, screenUrl, screenTransactionId, navigatedFrom, param);
	}

	public static void emitCartCreate(String cartId, HashMap<String, Object> param) {
		R1Emitter.getInstance().emitCartCreate(cartId, param);
	}

	public static void emitCartDelete(String cartId, HashMap<String, Object> param) {
		R1Emitter.getInstance().emitCartDelete(cartId, param);
	}

	public static void emitAddToCart(String cartId, String productId, String productName, int quantity, String unitOfMeasure, float msrPrice, float pricePaid, String currency, String type,
			HashMap<String, Object> param) {
		// Builds the line item with the same field mapping as emitTransactionItem; the cartId is
		// passed alongside it.
		R1EmitterLineItem itm = new R1EmitterLineItem();
		itm.productId = productId;
		itm.productName = productName;
		itm.quantity = quantity;
		itm.unitOfMeasure = unitOfMeasure;
		itm.msrPrice = msrPrice;
		itm.pricePaid = pricePaid;
		itm.currency = currency;
		itm.itemCategory = type;
		R1Emitter.getInstance().emitAddToCart(cartId, itm, param);

	}

	public static void emitRemoveFromCart(String cartId, String productId, String productName, int quantity, String unitOfMeasure, float msrPrice, float pricePaid, String currency, String type,
			HashMap<String, Object> param) {
		// Same mapping as emitAddToCart, so the two cart calls describe products in the same way.
		R1EmitterLineItem itm = new R1EmitterLineItem();
		itm.productId = productId;
		itm.productName = productName;
		itm.quantity = quantity;
		itm.unitOfMeasure = unitOfMeasure;
		itm.msrPrice = msrPrice;
		itm.pricePaid = pricePaid;
		itm.currency = currency;
		itm.itemCategory = type;
		R1Emitter.getInstance().emitRemoveFromCart(cartId, itm, param);
	}

	public static void emitCustomEvent(String eventName, HashMap<String, Object> param) {
		// The caller's event name is passed through unchanged to the emitter's generic emitEvent.
		R1Emitter.getInstance().emitEvent(eventName, param);
	}
}
