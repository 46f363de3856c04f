/*
 * Registers the device with Google Cloud Messaging on a background AsyncTask and saves the
 * returned registration id in the push configuration. The shared singleton only starts a task when
 * a sender id is set, push is enabled, Play Services are available and no earlier task is still
 * pending or running.
 */
package com.valdedex.emitter.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.emitter.utils.Utils;

/**
 * Utility class for gcm registration manager
 *
 */

public class R1GCMManager {

	/**
	 * Set once from the first caller's application context; later getGcmManager calls ignore their
	 * argument.
	 */
	private static Context applicationContext;
	private static GoogleCloudMessaging gcm;
	private static R1GCMManager gcmManager = new R1GCMManager();
	private static AsyncTask<Void, Void, Boolean> registerAsyncTask;

	public static R1GCMManager getGcmManager(Context context) {
		if (applicationContext == null) {
			applicationContext = context.getApplicationContext();
		}
		return gcmManager;
	}
	
	public void register(){
		if (R1PushConfig.getInstance(applicationContext).getSenderId() == null || !R1PushPreferences.getInstance(applicationContext).isPushEnabled() ||
				!Utils.checkPlayServices(applicationContext) || !(registerAsyncTask==null || registerAsyncTask.isCancelled() || registerAsyncTask.getStatus() == AsyncTask.Status.FINISHED)) return;
		
		registerAsyncTask = new AsyncTask<Void, Void, Boolean>() {

			@SuppressWarnings("deprecation")
			@Override
			protected Boolean doInBackground(Void... params) {
				String regId = null;
				try {
					// Push may be disabled between scheduling and running, so the setting is
					// checked again here.
					if (R1PushPreferences.getInstance(applicationContext).isPushEnabled()) {
						gcm = GoogleCloudMessaging.getInstance(applicationContext);
						String senderId = R1PushConfig.getInstance(applicationContext).getSenderId();
						if (TextUtils.isEmpty(senderId)) {
							Log.e("{R1Emitter}", "R1Connect: YOU MUST SET sender_id IN r1connect.properties");
						} else {
							regId = gcm.register(new String[] { senderId });
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed or empty registration leaves any stored id unchanged; the task returns
				// true either way.
				if (!TextUtils.isEmpty(regId)) {
					R1PushConfig.getInstance(applicationContext).setGCMRegistrationId(regId);
				}
				return true;
			}

		};
		// Above API 10, the thread pool lets registration run alongside other AsyncTasks rather
		// than waiting behind them.
		if(Build.VERSION.SDK_INT  > Build.VERSION_CODES.GINGERBREAD_MR1) {
			registerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			registerAsyncTask.execute();
		}
	}

}
