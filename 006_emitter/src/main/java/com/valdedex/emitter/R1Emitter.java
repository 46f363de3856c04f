/*
 * The analytics emitter. Each emit builds one event (its name, the typed fields, the caller's
 * extended fields under "extended", the session id) and queues it as a row of r1_emitter.db, then
 * starts R1ConnectService with SEND_EVENTS; send posts the queued rows as {"events":[...]} to the
 * push API server's /events path and deletes them once the server answers 2xx. onStart and onStop
 * count the started activities: a start after the session timeout ends the old session and begins
 * a new one. They, and connect, hand on to R1Push and R1GeofenceSDKManager.
 */
package com.valdedex.emitter;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.richpush.R1RichPushManager;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.utils.R1PrefStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class R1Emitter implements Emitter {
    private static final String PREFS_NAME = "r1_emitter_pref";
    private static final String LAST_SESSION_ID = "com.valdedex.emitter.last_session_id";
    private static R1Emitter emitter = new R1Emitter();

    private Context context;
    private String applicationId;
    private String applicationName;
    private String appVersion;
    private String applicationUserId;
    private boolean analyticsEnabled = true;
    private boolean engageEnabled;
    private boolean mediationEnabled;
    private boolean appsListEnabled;
    private boolean disableAllAdvertisingIds;

    private String sessionId;
    private boolean sessionStarted;
    private int sessionTimeout = 30;
    private long sessionStart;
    private long lastStop;
    private int activitiesCounter;

    public static R1Emitter getInstance() {
        return emitter;
    }

    private void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
            R1PrefStorage.getInstance().setContext(this.context);
        }
    }

    @Override
    public void startWithEmitterId(String emitterId) {
        startWithEmitterId(context, emitterId, false);
    }

    /**
     * A null id (only the client key was set) keeps the id given before. With sessionStarted a
     * session begins now, for apps that do not call onStart and onStop.
     */
    @Override
    public void startWithEmitterId(Context context, String emitterId, boolean sessionStarted) {
        setContext(context);
        if (emitterId != null) {
            applicationId = emitterId;
        }
        if (sessionStarted && !this.sessionStarted) {
            startSession();
        }
    }

    public void connect(Context context) {
        setContext(context);
        R1Push.getInstance(context).connect(context);
    }

    @Override
    public void onStart(Context context) {
        setContext(context);
        if (!sessionStarted || (activitiesCounter == 0 && System.currentTimeMillis() - lastStop > sessionTimeout * 1000L)) {
            if (sessionStarted) {
                emitSessionEnd((lastStop - sessionStart) / 1000);
            }
            startSession();
        }
        activitiesCounter++;
        R1Push.getInstance(context).onStart();
        R1GeofenceSDKManager.getInstance().onStart(context);
    }

    @Override
    public void onStop(Context context) {
        if (activitiesCounter > 0) {
            activitiesCounter--;
        }
        lastStop = System.currentTimeMillis();
        R1Push.getInstance(context).onStop();
        R1GeofenceSDKManager.getInstance().onStop(context);
    }

    private void startSession() {
        sessionId = UUID.randomUUID().toString();
        sessionStarted = true;
        sessionStart = lastStop = System.currentTimeMillis();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LAST_SESSION_ID, sessionId).apply();
        emit("Session Start", new HashMap<String, Object>(), null);
    }

    @Override
    public void emitSessionEnd(long seconds) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("duration", seconds);
        emit("Session End", fields, null);
        sessionStarted = false;
    }

    @Override
    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    @Override
    public void setSessionTimeout(int seconds) {
        sessionTimeout = seconds;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Queues one event; every value must be Serializable.
     */
    public void emit(String eventName, Map<String, Object> parameters, long time, String sessionId) {
        if (!analyticsEnabled) {
            return;
        }
        R1EmitterDbObject event = new R1EmitterDbObject();
        event.eventName = eventName;
        event.timeStamp = time;
        event.transactionId = UUID.randomUUID().toString().getBytes();
        event.parameters = new HashMap<String, Object>(parameters);
        event.parameters.put("session_id", sessionId);
        event.insertOrUpdate(EmitterDBHelper.getEmitterDBHelper(context));
        R1ConnectService.startService(context, R1ConnectService.SEND_EVENTS);
    }

    private void emit(String eventName, HashMap<String, Object> fields, Map<String, Object> extendedFields) {
        if (extendedFields != null) {
            fields.put("extended", new HashMap<String, Object>(extendedFields));
        }
        emit(eventName, fields, System.currentTimeMillis(), sessionId);
    }

    /**
     * Posts the queued rows. They are marked sent while the request runs, deleted on success, and
     * on failure unmarked with one more try counted.
     */
    public synchronized void send() {
        if (!analyticsEnabled || context == null) {
            return;
        }
        // Without an app id or a client key, Request ends without telling its listener, which
        // would leave the rows marked sent.
        R1PushConfig config = R1PushConfig.getInstance(context);
        if (TextUtils.isEmpty(config.getAppId()) || TextUtils.isEmpty(config.getClientKey())) {
            return;
        }
        final EmitterDBHelper helper = EmitterDBHelper.getEmitterDBHelper(context);
        final R1EmitterDbObject[] events = R1EmitterDbObject.getR1EmitterDBObjects(helper, "is_sent=?", new String[]{"0"});
        if (events == null || events.length == 0) {
            return;
        }
        JSONArray eventsJson = new JSONArray();
        try {
            for (R1EmitterDbObject event : events) {
                JSONObject eventJson = new JSONObject(event.parameters);
                eventJson.put("event", event.eventName);
                eventJson.put("id", new String(event.transactionId));
                eventJson.put("timestamp", event.timeStamp);
                eventsJson.put(eventJson);
                event.isSent = true;
                event.insertOrUpdate(helper);
            }
            Request request = new Request(context, Request.POST, R1PushConfig.API_SERVER + "/events");
            request.setEntity(new StringEntity(new JSONObject().put("events", eventsJson).toString(), "UTF-8"));
            RequestQueryHandler.getRequestHandler().send(context, request, new OnRequestFinishListener() {
                @Override
                public void onFinsihOk() {
                    for (R1EmitterDbObject event : events) {
                        event.delete(helper);
                    }
                }

                @Override
                public void onFinsihError() {
                    for (R1EmitterDbObject event : events) {
                        event.isSent = false;
                        event.tries++;
                        event.insertOrUpdate(helper);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void emitEvent(String eventName) {
        emit(eventName, new HashMap<String, Object>(), null);
    }

    @Override
    public void emitEvent(String eventName, Map<String, Object> extendedFields) {
        emit(eventName, new HashMap<String, Object>(), extendedFields);
    }

    @Override
    public void emitAction(String actionName, String actionType, long actionValue, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("action_name", actionName);
        fields.put("action_type", actionType);
        fields.put("action_value", actionValue);
        emit("Action", fields, extendedFields);
    }

    @Override
    public void emitLaunch() {
        emitEvent("Launch");
    }

    @Override
    public void emitFirstLaunch() {
        emitEvent("First Launch");
    }

    @Override
    public void emitFirstLaunchAfterUpdate(HashMap<String, Object> extendedFields) {
        emitEvent("First Launch After Update", extendedFields);
    }

    @Override
    public void emitSuspend() {
        emitEvent("Suspend");
    }

    @Override
    public void emitResume() {
        emitEvent("Resume");
    }

    @Override
    public void emitLogin(String uid, String uname, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("user_id", uid);
        fields.put("user_name", uname);
        emit("Login", fields, extendedFields);
    }

    @Override
    public void emitRegistration(UserItem user, Map<String, Object> extendedFields) {
        emit("Registration", userFields(user), extendedFields);
    }

    public void emitRegistration(String uid, String uname, String country, String city, String state, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("user_id", uid);
        fields.put("user_name", uname);
        fields.put("country", country);
        fields.put("city", city);
        fields.put("state", state);
        emit("Registration", fields, extendedFields);
    }

    public void emitUserInfo(UserItem user, Map<String, Object> extendedFields) {
        emit("User Info", userFields(user), extendedFields);
    }

    private HashMap<String, Object> userFields(UserItem user) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("user_id", user.userId);
        fields.put("user_name", user.userName);
        fields.put("first_name", user.firstName);
        fields.put("last_name", user.lastName);
        fields.put("city", user.city);
        fields.put("state", user.state);
        fields.put("zip", user.zip);
        fields.put("street_address", user.streetAddress);
        fields.put("email", user.email);
        fields.put("phone", user.phone);
        return fields;
    }

    @Override
    public void emitFBConnect(String uid, String accessToken, List<R1SocialPermission> permissions, Map<String, Object> extendedFields) {
        emit("Facebook Connect", socialFields(uid, accessToken, permissions), extendedFields);
    }

    public void emitFBConnect(List<R1SocialPermission> permissions, Map<String, Object> extendedFields) {
        emitFBConnect(null, null, permissions, extendedFields);
    }

    @Override
    public void emitTConnect(String uid, String accessToken, List<R1SocialPermission> permissions, Map<String, Object> extendedFields) {
        emit("Twitter Connect", socialFields(uid, accessToken, permissions), extendedFields);
    }

    /**
     * The permissions become a map of each name to whether it was granted.
     */
    private HashMap<String, Object> socialFields(String uid, String accessToken, List<R1SocialPermission> permissions) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("user_id", uid);
        fields.put("access_token", accessToken);
        HashMap<String, Object> granted = new HashMap<String, Object>();
        if (permissions != null) {
            for (R1SocialPermission permission : permissions) {
                granted.put(permission.name, permission.granted);
            }
        }
        fields.put("permissions", granted);
        return fields;
    }

    @Override
    public void emitTransaction(EmitItem transaction, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("cart_id", transaction.cartId);
        fields.put("order_id", transaction.orderId);
        fields.put("transaction_id", transaction.transactionId);
        fields.put("transaction_tax", transaction.transactionTax);
        fields.put("shipping_costs", transaction.shippingCosts);
        fields.put("total_sale", transaction.totalSale);
        fields.put("currency", transaction.currency);
        fields.put("store_name", transaction.storeName);
        fields.put("store_id", transaction.storeId);
        emit("Transaction", fields, extendedFields);
    }

    @Override
    public void emitTransactionItem(String transactionId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = itemFields(lineItem);
        fields.put("transaction_id", transactionId);
        emit("Transaction Item", fields, extendedFields);
    }

    @Override
    public void emitCartCreate(String cartId, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("cart_id", cartId);
        emit("Cart Create", fields, extendedFields);
    }

    @Override
    public void emitCartDelete(String cartId, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("cart_id", cartId);
        emit("Cart Delete", fields, extendedFields);
    }

    @Override
    public void emitAddToCart(String cartId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = itemFields(lineItem);
        fields.put("cart_id", cartId);
        emit("Add To Cart", fields, extendedFields);
    }

    @Override
    public void emitRemoveFromCart(String cartId, R1EmitterLineItem lineItem, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = itemFields(lineItem);
        fields.put("cart_id", cartId);
        emit("Remove From Cart", fields, extendedFields);
    }

    private HashMap<String, Object> itemFields(R1EmitterLineItem lineItem) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("product_id", lineItem.productId);
        fields.put("product_name", lineItem.productName);
        fields.put("item_category", lineItem.itemCategory);
        fields.put("msr_price", lineItem.msrPrice);
        fields.put("price_paid", lineItem.pricePaid);
        fields.put("quantity", lineItem.quantity);
        fields.put("unit_of_measure", lineItem.unitOfMeasure);
        fields.put("currency", lineItem.currency);
        if (lineItem.otherInfo != null) {
            fields.put("other_info", new HashMap<String, Object>(lineItem.otherInfo));
        }
        return fields;
    }

    @Override
    public void emitUpgrade(Map<String, Object> extendedFields) {
        emitEvent("Upgrade", extendedFields);
    }

    @Override
    public void emitTrialUpgrade(Map<String, Object> extendedFields) {
        emitEvent("Trial Upgrade", extendedFields);
    }

    @Override
    public void emitAppScreen(String account, String screenName, String category, String subCategory, String title, Map<String, Object> extendedFields) {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("account", account);
        fields.put("screen_name", screenName);
        fields.put("category", category);
        fields.put("sub_category", subCategory);
        fields.put("title", title);
        emit("App Screen", fields, extendedFields);
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public void setApplicationUserId(String appUserId) {
        this.applicationUserId = appUserId;
    }

    public String getApplicationUserId() {
        return applicationUserId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Class<?> getRichPushActivity() {
        return R1RichPushManager.getR1RichPushManager().getRichPushActivity();
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public void setEngageEnabled(boolean engageEnabled) {
        this.engageEnabled = engageEnabled;
    }

    public boolean getEngageEnabled() {
        return engageEnabled;
    }

    public void setMediationEnabled(boolean mediationEnabled) {
        this.mediationEnabled = mediationEnabled;
    }

    public void setAppsListEnabled(boolean appsListEnabled) {
        this.appsListEnabled = appsListEnabled;
    }

    public void disableAllAdvertisingIds(boolean disable) {
        disableAllAdvertisingIds = disable;
    }

    public boolean isDisableAllAdvertisingIds() {
        return disableAllAdvertisingIds;
    }
}
