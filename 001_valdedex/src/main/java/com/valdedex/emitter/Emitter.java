/*
 * Declares the reporting contract of the emitter. A client starts it with an emitter id and can
 * set the application name, version and user id. It then reports lifecycle, user, social, commerce
 * and screen events, most of them with a map of extra fields. Purchase data travels in EmitItem
 * and R1EmitterLineItem objects, and user data travels in UserItem. Session state is shaped by
 * setSessionStarted, setSessionTimeout and emitSessionEnd, while onStart and onStop take a Context
 * so an implementation can follow the activity lifecycle.
 */
package com.valdedex.emitter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The interface holds no state; the nested classes are plain holders the caller fills in, so any
 * field left unset reaches the implementation as null, or 0 for the number fields.
 */
public interface Emitter {

	/**
	 * Carries the profile sent by emitRegistration; every field is a public String with no checks,
	 * so a caller may leave any of them null.
	 */
	static class UserItem {
		/**
		 * emitLogin takes the same kind of identifier as its own uid argument rather than through
		 * a UserItem.
		 */
		public String userId;
		public String userName;
		public String firstName;
		public String lastName;
		/**
		 * City, state, zip and street are kept as separate strings, with nothing here joining them
		 * into one address.
		 */
		public String city;
		public String state;
		/**
		 * Kept as a String rather than a number, so a code with a leading zero such as 02134 keeps
		 * its zero.
		 */
		public String zip;
		public String streetAddress;
		public String email;
		/**
		 * Stored exactly as given, so formatting characters such as a leading + or spaces stay in
		 * the value.
		 */
		public String phone;
	}

	/**
	 * Carries the totals of one finished purchase for emitTransaction; single lines of that
	 * purchase go through emitTransactionItem, which takes a transactionId of its own.
	 */
	static class EmitItem {
		/**
		 * The same kind of cart key that emitCartCreate, emitAddToCart, emitRemoveFromCart and
		 * emitCartDelete take as their cartId argument.
		 */
		public String cartId;
		public String orderId;
		public String transactionId;
		/**
		 * A float keeps only about seven significant digits, so an amount such as 123456.78 is
		 * held as 123456.78125; this applies to the three money fields.
		 */
		public float transactionTax;
		public float shippingCosts;
		/**
		 * Nothing here relates totalSale to transactionTax and shippingCosts; the caller decides
		 * whether the total includes them.
		 */
		public float totalSale;
		/**
		 * A free string; no format is enforced by this type.
		 */
		public String currency;
		public String storeName;
		/**
		 * storeName and storeId are independent strings, and either may be left null.
		 */
		public String storeId;
	}

	/**
	 * Sets a value rather than emitting an event, like setAppVersion and setApplicationUserId.
	 */
	void setApplicationName(String applicationName);
	/**
	 * Starts the emitter with the given ID.
	 * 
	 * @param emitterId
	 */
	void startWithEmitterId(String emitterId);

	/**
	 * Use this version in cases where you do not follow standard activity
	 * lifecycle
	 * 
	 * @param context
	 * @param emitterId
	 * @param sessionStarted
	 */
	void startWithEmitterId(Context context, String emitterId, boolean sessionStarted);

	/**
	 * When you want to emit only an event without any extra columns to report
	 * 
	 * @param eventName
	 */
	void emitEvent(String eventName);

	/**
	 * Sends the custom event to report system.
	 * 
	 * @param eventName
	 *            event name that will get to reports
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitEvent(String eventName, Map<String, Object> extendedFields);

	/**
	 * Sends the custom action to the report system.
	 * 
	 * @param actionName
	 *            name of the action
	 * @param actionType
	 *            type of the action
	 * @param actionValue
	 *            any arbitrary value on which you base measurement
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitAction(String actionName, String actionType, long actionValue, Map<String, Object> extendedFields);

	/**
	 * Emits an app launch event.
	 */
	void emitLaunch();

	/**
	 * Emits the first launch event of the app.
	 */
	void emitFirstLaunch();

	/**
	 * Emits the first launch event of the app following an update.
	 * 
	 * @param extendedFields
	 *            try to pass the previous app version's name and code. Also
	 *            pass the new version's code and name
	 */
	void emitFirstLaunchAfterUpdate(HashMap<String, Object> extendedFields);

	/**
	 * Emits a suspend event.
	 */
	void emitSuspend();

	/**
	 * Emits a resume event.
	 */
	void emitResume();

	/**
	 * Marks whether a session has been started.
	 */
	void setSessionStarted(boolean sessionStarted);

	/**
	 * Allows to set the version of the app on emitter initialization
	 * 
	 * @param appVersion
	 */
	void setAppVersion(String appVersion);

	/**
	 * Sets the application's own user id.
	 * 
	 * @param appUserId
	 */
	void setApplicationUserId(String appUserId);

	/**
	 * Creates a custom login event
	 * 
	 * @param uid
	 *            id of the User
	 * @param uname
	 *            name of the user
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitLogin(String uid, String uname, Map<String, Object> extendedFields);

	/**
	 * @param user
	 *            to send for registration
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitRegistration(final UserItem user, Map<String, Object> extendedFields);

	/**
	 * Creates an facebook connect event
	 * 
	 * @param uid
	 *            id of the Facebook user
	 * @param accessToken
	 *            user's Facebook access token
	 * @param permissions
	 *            permissions given by Facebook
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitFBConnect(String uid, String accessToken, List<R1SocialPermission> permissions, Map<String, Object> extendedFields);

	/**
	 * Creates an twitter connect event
	 * 
	 * @param uid
	 *            id of the Twitter user
	 * @param accessToken
	 *            user's Twitter access token
	 * @param permissions
	 *            permissions given by Twitter
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitTConnect(String uid, String accessToken, List<R1SocialPermission> permissions, Map<String, Object> extendedFields);

	/**
	 * Sends information about a complete transaction
	 * 
	 * @param transaction
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitTransaction(final EmitItem transaction, Map<String, Object> extendedFields);

	/**
	 * Sends information about a single LineItem of a transaction.
	 * 
	 * @param transactionId
	 * @param lineItem
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitTransactionItem(String transactionId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields);

	/**
	 * Call for create shopping cart before adding items to it.
	 * 
	 * @param cartId
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitCartCreate(String cartId, Map<String, Object> extendedFields);

	/**
	 * Call for delete shopping cart.
	 * 
	 * @param cartId
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitCartDelete(String cartId, Map<String, Object> extendedFields);

	/**
	 * Call for add item to shopping cart.
	 * 
	 * @param cartId
	 * @param lineItem
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitAddToCart(String cartId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields);

	/**
	 * Call for remove item from shopping cart.
	 * 
	 * @param cartId
	 * @param lineItem
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitRemoveFromCart(String cartId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields);

	/**
	 * Sends information about the conversion Free to paid upgrade
	 * 
	 * @param extendedFields
	 */
	void emitUpgrade(Map<String, Object> extendedFields);

	/**
	 * Sends information about the conversion Trial to paid
	 * 
	 * @param extendedFields
	 */
	void emitTrialUpgrade(Map<String, Object> extendedFields);

	/**
	 * Converts app screen to website views.
	 * 
	 * @param account
	 *            id of the website
	 * @param screenName
	 *            name of the screen
	 * @param category
	 *            category of the screen
	 * @param subCategory
	 *            subcategory of the category
	 * @param title
	 *            title of the screen
	 * @param extendedFields
	 *            any custom fields defined earlier in the user's interface
	 */
	void emitAppScreen(String account, String screenName, String category, String subCategory, String title, Map<String, Object> extendedFields);

	/**
	 * Sets the session timeout.
	 * 
	 * @param seconds
	 */
	void setSessionTimeout(int seconds);

	/**
	 * Emits the end of a session.
	 * 
	 * @param seconds
	 */
	void emitSessionEnd(long seconds);

	/**
	 * Lifecycle hook that receives the current Context, which the single-argument
	 * startWithEmitterId does not take.
	 */
	void onStart(Context context);

	/**
	 * Counterpart to onStart, called with the Context of the component being stopped.
	 */
	void onStop(Context context);


}
