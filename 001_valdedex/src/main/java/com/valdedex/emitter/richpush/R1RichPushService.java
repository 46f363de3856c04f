package com.valdedex.emitter.richpush;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Rich Push page requests in background.
 */
public class R1RichPushService extends IntentService {

    private static final String TAG = "{R1Emitter}";

    /**
     * Extra key for the task id; the same text is also the query parameter name appended to the
     * inbox URL.
     */
    public final static String TASK_ID = "task_id";

    private static final String ACTION_REQUEST_INBOX = "com.valdedex.emitter.richpush.action.REQUEST_INBOX";

    private static final String ACTION_REQUEST_PAGE = "com.valdedex.emitter.richpush.action.REQUEST_PAGE";

    private static final String PAGE_ID = "com.valdedex.emitter.richpush.extra.RICH_PAGE_ID";

    private static final String PATH_RICH = "/richpush/%s/%s";

    /**
     * Formatted with the push identifier, so identifier abc gives /inbox/abc.
     */
    private static final String PATH_INBOX = "/inbox/%s";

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

    /**
     * Returns false without starting anything when the context or package manager is null, or when
     * getServiceInfo throws NameNotFoundException because the service is not declared for this
     * package; otherwise it starts the service and returns true. The task id extra is attached
     * only when non-empty.
     */
    public static boolean inboxRequest(Context context, String taskId) {
        if (context == null) {
            return false;
        }
        Intent requestIntent = new Intent(context, R1RichPushService.class);
        requestIntent.setAction(ACTION_REQUEST_INBOX);
        if (!TextUtils.isEmpty(taskId)) {
            requestIntent.putExtra(TASK_ID, taskId);
        }
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        ComponentName componentName = new ComponentName(packageName, R1RichPushService.class.getCanonicalName());
        try {
            if(manager == null) {
                return false;
            }
            manager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        context.startService(requestIntent);
        return true;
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
            } else if (ACTION_REQUEST_INBOX.equals(action)) {
                handleInboxRequest(intent);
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

    private void handleInboxRequest(Intent intent) {
        String taskId = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                taskId = extras.getString(TASK_ID);
            }
        }
        // Without a connection the method skips straight to the final null post and listener
        // notification.
        if (NetworkUtils.checkInternetConnection(this)) {
            Context context = getApplicationContext();
            String accountId = R1Emitter.getInstance().getApplicationId();
            String clientKey = R1PushConfig.getInstance(context).getClientKey();
            String identifier = R1PushConfig.getInstance(context).getIdentifier();
            // A missing identifier or missing credentials post null and return without notifying
            // the listener, unlike the no-network and retry-failure paths.
            if (TextUtils.isEmpty(identifier)) {
                R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
                return;
            }
            if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(clientKey)) {
                R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
                return;
            }
            StringBuilder urlBuilder = new StringBuilder("https://api.inbox-provider.example");
            urlBuilder.append(String.format(PATH_INBOX, identifier));
            SharedPreferences preferences = getSharedPreferences("r1_emitter_pref", Context.MODE_PRIVATE);
            // The id saved under last_rich_id, when present, is sent as a task_id query parameter;
            // identifier abc and saved id 42 give /inbox/abc?task_id=42.
            String lastTaskId = null;
            if (preferences != null) {
                lastTaskId = preferences.getString("last_rich_id", null);
            }
            if (!TextUtils.isEmpty(lastTaskId)) {
                urlBuilder.append("?");
                urlBuilder.append(TASK_ID);
                urlBuilder.append("=");
                urlBuilder.append(lastTaskId);
            }
            URL inboxUri = null;
            try {
                inboxUri = new URL(urlBuilder.toString());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }

            if (inboxUri != null) {
                // Basic auth value from accountId:clientKey in Base64; NO_WRAP keeps the encoded
                // text on one line, as a header value requires.
                String auth = "Basic " + Base64.encodeToString(String.format("%s:%s", accountId, clientKey).getBytes(), Base64.NO_WRAP);
                int counter = 0;
                // timeout doubles before each sleep, so the pauses after failed attempts are 4000,
                // 8000 and 16000 ms, and a pause also follows the third attempt before the loop
                // exits.
                int timeout = 2000;
                // Retry up to three times with a growing pause while a connection is available
                while (counter < 3 && NetworkUtils.checkInternetConnection(this)) {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        connection = getHttpURLConnectionAndConnect(inboxUri, auth);
                        int response = connection.getResponseCode();
                        // A non-2xx status raises no exception; it falls through to the pause and
                        // counts as a failed attempt.
                        if (response >= 200 && response < 300) {
                            InputStream inputStream = connection.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            String line = null;
                            StringBuilder result = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            // The body is joined without line breaks and must be a JSON array; a
                            // parse error is caught below and retried like a network failure.
                            JSONArray array = new JSONArray(result.toString());
                            if (array.length() > 0) {
                                int size = array.length();
                                List<R1RichPushMessage> inboxList = new ArrayList<R1RichPushMessage>(size);
                                // The formatter is built per response and set to UTC, so the
                                // literal UTC suffix in created_at is matched and the time is read
                                // as UTC.
                                final SimpleDateFormat UTC_SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
                                UTC_SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                                for (int i = 0; i < size; i++) {
                                    // Non-object elements and objects without task_id are skipped,
                                    // so inboxList can be shorter than the array.
                                    JSONObject obj = array.optJSONObject(i);
                                    if (obj != null) {
                                        String tempTaskId = obj.optString("task_id");
                                        if (!TextUtils.isEmpty(tempTaskId)) {
                                            // An already stored message for this task id is reused
                                            // and its fields overwritten, keeping whatever else
                                            // the stored copy holds.
                                            R1InboxMessage inboxMessage = R1InboxDBHelper.getR1InboxDBMessage(R1InboxDBHelper.getDBHelper(this), tempTaskId);
                                            if (inboxMessage == null) {
                                                inboxMessage = new R1InboxMessage(tempTaskId);
                                            }
                                            String createdAt = obj.optString("created_at");
                                            if (!TextUtils.isEmpty(createdAt)) {
                                                // A missing or unparseable created_at falls back to
                                                // the current time, so every message gets a
                                                // timestamp.
                                                try {
                                                    Date date = UTC_SIMPLE_DATE_FORMAT.parse(createdAt);
                                                    inboxMessage.setDateTime(date.getTime());
                                                } catch (ParseException e) {
                                                    inboxMessage.setDateTime(System.currentTimeMillis());
                                                }
                                            } else {
                                                inboxMessage.setDateTime(System.currentTimeMillis());
                                            }
                                            inboxMessage.setTitle(obj.optString("title"));
                                            inboxMessage.setAlert(obj.optString("alert"));
                                            // Entries without an inbox flag default to being shown
                                            // in the inbox.
                                            inboxMessage.setShowInInbox(obj.optBoolean("inbox", true));
                                            String tempUrl = obj.optString("url");
                                            if (!TextUtils.isEmpty(tempUrl) && Patterns.WEB_URL.matcher(tempUrl).matches()) {
                                                Uri uri = Uri.parse(tempUrl);
                                                if (uri.getScheme() == null) {
                                                    tempUrl = "http://" + tempUrl;
                                                }
                                                inboxMessage.setStatus(0);
                                            } else {
                                                tempUrl = "about:blank";
                                                inboxMessage.setStatus(1);
                                            }
                                            inboxMessage.setUrl(tempUrl);
                                            inboxList.add(inboxMessage);
                                        }
                                    }
                                }
                                R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, inboxList);
                                return;
                            } else {
                                // An empty array still posts an empty list, which tells no
                                // messages apart from the null posted on failure.
                                R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, new ArrayList<R1RichPushMessage>());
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
                        // Runs after every attempt, including the successful returns, so each
                        // reader and connection is released before the next try.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    timeout *= 2;
                    SystemClock.sleep(timeout);
                    counter++;
                }
            }
        }
        // Reached after no network, a bad URL or three failed attempts; when the intent carried a
        // task id, the manager is also told through notifyListener with code 2.
        R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
        if(!TextUtils.isEmpty(taskId)){
        	R1RichPushManager.getR1RichPushManager().notifyListener(this, taskId ,2);
        }
    }


    /**
     * Opens a GET with 15-second connect and read timeouts and the given Authorization header, and
     * calls connect before returning so the caller can read the status; the caller owns the
     * connection and disconnects it.
     */
    private HttpURLConnection getHttpURLConnectionAndConnect(URL pageUri, String auth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUri.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", auth);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoInput(true);
        connection.connect();
        return connection;
    }
}
