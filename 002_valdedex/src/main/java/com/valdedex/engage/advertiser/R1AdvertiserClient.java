/*
 * Reports a one-time conversion to the Engage server. signalGoalReached starts a background GET to
 * a URL built from the manifest base plus SDK, advertising-ID and OS query parameters, unless a
 * stored flag shows an earlier send succeeded. A 200 response sets that flag in SharedPreferences.
 * Any other outcome schedules a retry through the handler with a doubling delay, up to MAX_RETRIES
 * extra attempts. Only one SendInformationTask runs at a time, and tryCounter and delay are shared
 * between the task callbacks and the handler.
 */
package com.valdedex.engage.advertiser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.HttpURLConnection;
import java.net.URL;

public class R1AdvertiserClient {

    private static final String TAG = "[Engage] Advertiser Client";
    private static final int WAIT_TIMEOUT = 10000;
    /**
     * Applied to both the connect and the read timeout, so one attempt can wait about 20 seconds
     * in total.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int MAX_RETRIES = 2;
    /**
     * Retries taken so far in the current cycle. The handler increments it before each retry, and
     * it resets to 0 when retries run out.
     */
    private int tryCounter;

    private Context context;
    private static R1AdvertiserClient instance;
    private Parameters parameters;

    private String url;

    private static final int RETRY_MSG = 1;
    private static final int DEFAULT_RETRY_DELAY = 3000;

    private int delay = DEFAULT_RETRY_DELAY;

    /**
     * Each RETRY_MSG starts another attempt while retries remain. On repeated failure: the first
     * attempt fails and a retry follows after 3000 ms with tryCounter 1. That fails and a retry
     * follows after 6000 ms with tryCounter 2. That fails too and tryCounter resets to 0, making
     * three requests in all.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == RETRY_MSG && tryCounter < MAX_RETRIES) {
                tryCounter++;
                update();
            }
        }
    };

    private SendInformationTask sendInformationTask;

    private R1AdvertiserClient(Context context) {
        this.context = context;
        parameters = new Parameters(context);
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed later are
     * ignored.
     */
    public static R1AdvertiserClient getInstance(Context context) {
        if (instance == null) {
            instance = new R1AdvertiserClient(context);
        }
        return instance;
    }

    private void release() {
        if (handler != null) {
            handler.removeMessages(RETRY_MSG);
        }
        instance = null;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void update() {
        if (context == null) {
            return;
        }

        // A call while a task is pending or running is dropped, so a goal signalled twice in quick
        // succession sends one request.
        if (sendInformationTask != null && sendInformationTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        sendInformationTask = new SendInformationTask();
        // Above API level 10 the task runs on the thread pool rather than the default serial
        // executor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            sendInformationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            sendInformationTask.execute();
        }

    }

    /**
     * Runs on the background thread because getAdvertisingIdInfo blocks. With base B it yields
     * B?sdk=3.1&adTracking=true&aid=<id>&origin=sdk&osName=Android&osVersion=<release>. When no ad
     * ID is available, androidid=<id> replaces the first two parameters.
     */
    private String getUrl() {
        // Needs a non-null base URL from Parameters. A null one makes this constructor throw,
        // which doInBackground's catch reports as a failed attempt.
        StringBuilder sb = new StringBuilder(parameters.getUrl());
        sb.append(String.format(R1Defines.SERVER_URL_PARAMS, Uri.encode(R1Defines.SDK_VERSION)));
        boolean needAndroidId = true;

        try {

            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                String aid = adInfo.getId();
                boolean optOut = adInfo.isLimitAdTrackingEnabled();
                // adTracking is the negation of the limit-ad-tracking setting, so a user who
                // limits tracking is sent adTracking=false.
                sb.append("&").append("adTracking=").append(Uri.encode(String.valueOf(!optOut)));
                sb.append("&").append("aid=").append(Uri.encode(aid));
                needAndroidId = false;
            }
        } catch (Throwable e) {
            // Catching Throwable also covers errors raised when Google Play services is absent,
            // leaving needAndroidId true so the Android ID is sent instead.
            Log.i("TAG", "No correct google play service");
        }

        sb.append("&").append("origin=sdk");
        sb.append("&").append("osName=").append(Uri.encode(R1Defines.OS_NAME));
        sb.append("&").append("osVersion=").append(Uri.encode(String.valueOf(Build.VERSION.RELEASE)));
        if (needAndroidId && !TextUtils.isEmpty(DeviceData.getInstance(context).getAndroidId())) {
            sb.append("&").append("androidid=").append(Uri.encode(DeviceData.getInstance(context).getAndroidId()));
        }
        return sb.toString();
    }

    public void signalGoalReached() {
        // Once a send has succeeded the flag persists, so later calls, even in later runs, do
        // nothing.
        SharedPreferences preferences = context.getSharedPreferences(R1Defines.ADVERTISER_SDK_PREF, Context.MODE_PRIVATE);
        boolean isSent = preferences.getBoolean(R1Defines.SENT_PREF_NAME, false);

        if (!isSent) {
            update();
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class SendInformationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(getUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                int result = conn.getResponseCode();
                if (result == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // commit writes synchronously, and this stored flag is what blocks all future sends.
            if (result) {
                SharedPreferences preferences = context.getSharedPreferences(R1Defines.ADVERTISER_SDK_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(R1Defines.SENT_PREF_NAME, true);
                editor.commit();
            } else {
                if (tryCounter < MAX_RETRIES) {
                    // schedule a retry with exponential backoff
                    handler.sendEmptyMessageDelayed(RETRY_MSG, delay);
                    delay *= 2;
                } else {
                    tryCounter = 0;
                    delay = DEFAULT_RETRY_DELAY;
                }
            }
        }
    }

}
