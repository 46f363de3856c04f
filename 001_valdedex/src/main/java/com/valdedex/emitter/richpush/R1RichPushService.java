package com.valdedex.emitter.richpush;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Rich Push page requests in background.
 */
public class R1RichPushService extends IntentService {

    private static final String TAG = "{R1Emitter}";

    private static final String ACTION_REQUEST_PAGE = "com.valdedex.emitter.richpush.action.REQUEST_PAGE";

    private static final String PAGE_ID = "com.valdedex.emitter.richpush.extra.RICH_PAGE_ID";

    private static final String PATH_RICH = "/richpush/%s/%s";

    /**
     * Starts this service to perform action. If the service is already performing a task this
     * action will be queued.
     *
     * @see IntentService
     */
    public static boolean pageRequest(Context context, String pageId) {
        Intent intent = new Intent(context, R1RichPushService.class);
        intent.setAction(ACTION_REQUEST_PAGE);
        intent.putExtra(PAGE_ID, pageId);

        PackageManager packagemanager = context.getPackageManager();
        String packageName = context.getPackageName();
        ComponentName componentname =
                new ComponentName(packageName, R1RichPushService.class.getCanonicalName());
        try {
            if (null == packagemanager) {
                return false;
            }
            packagemanager.getServiceInfo(componentname, PackageManager.GET_META_DATA);
            context.startService(intent);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "AndroidManifest.xml must contain service "
                    + R1RichPushService.class.getCanonicalName());
            return false;
        }
    }


    public R1RichPushService() {
        super("R1RichPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REQUEST_PAGE.equals(action)) {
                final String pageId = intent.getStringExtra(PAGE_ID);
                handlePageRequest(pageId);
            }
        }
    }

    /**
     * Requests the Rich Push message for the application id and page id from the server
     *
     * @param pageId - requested page id
     */
    private void handlePageRequest(final String pageId) {
        if (!TextUtils.isEmpty(pageId)) {
            R1RichPushMessage richPushMessage = R1RichPushManager.getR1RichPushManager()
                    .getR1RichPushMessage(pageId);
            if (richPushMessage != null && richPushMessage.getStatus() == 0) {
                // already cached and ready
                return;
            }
            richPushMessage = new R1RichPushMessage(pageId);
            if (NetworkUtils.checkInternetConnection(this)) {
                String applicationId = R1Emitter.getInstance().getApplicationId();
                String clientKey = R1PushConfig.getInstance(getApplicationContext()).getClientKey();
                if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(clientKey)) {
                    richPushMessage.setStatus(2);
                    R1RichPushManager.getR1RichPushManager().putR1RichPushMessage(richPushMessage);
                    return;
                }
                String apiUrl = "https://api.richpush.example" + String.format(PATH_RICH, R1Emitter.getInstance()
                        .getApplicationId(), pageId);
                URL uri = null;
                try {
                    uri = new URL(apiUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if(uri != null) {
                    String basicAuth = "Basic " + Base64.encodeToString((applicationId + ":" +
                            clientKey).getBytes(), Base64.NO_WRAP);
                    int timeout = 2000;
                    for (int i = 0; i < 3; i++) {
                        HttpURLConnection connection = null;
                        BufferedReader in = null;
                        try {
                            connection = (HttpURLConnection) uri.openConnection();
                            connection.setConnectTimeout(20000);
                            connection.setReadTimeout(20000);
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Authorization", basicAuth);
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setDoInput(true);
                            connection.connect();
                            int statusCode = connection.getResponseCode();
                            if (statusCode >= 200 && statusCode < 300) {
                                InputStream inputStream = connection.getInputStream();
                                in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                String line = null;
                                StringBuilder builder = new StringBuilder();
                                while ((line = in.readLine()) != null) {
                                    builder.append(line);
                                }
                                JSONObject json = new JSONObject(builder.toString());
                                String url = json.optString("url");
                                if(!TextUtils.isEmpty(url)){
                                    if(Patterns.WEB_URL.matcher(url).matches()) {
                                        Uri webUri = Uri.parse(url);
                                        if (webUri.getScheme() == null) {
                                            url = "http://" + url;
                                        }
                                        richPushMessage.setStatus(0);
                                    } else {
                                        url = "about:blank"; //empty webContent if template doesn't contain WEB URL
                                        richPushMessage.setStatus(1);
                                    }
                                    richPushMessage.setUrl(url);
                                    R1RichPushManager.getR1RichPushManager().putR1RichPushMessage
                                            (richPushMessage);
                                    return;
                                }
                            }
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        //on failure try again with increasing delay
                        timeout *= 2;
                        SystemClock.sleep(timeout);
                    }
                }
                richPushMessage.setStatus(2);
            } else {
                richPushMessage.setStatus(3);
            }

            R1RichPushManager.getR1RichPushManager().putR1RichPushMessage(richPushMessage);
        }
    }
}
