/*
 * Obtains a GCM registration ID on a background AsyncTask and saves it in R1PushConfig.
 * getGcmManager must be called before register, because it captures the application context that
 * register and the task both read. The singleton, the context, the GCM client and the current task
 * are all static, so every caller shares them.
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

public class R1GCMManager {
	private static R1GCMManager gcmManager = new R1GCMManager();
	private static Context applicationContext;
	private static GoogleCloudMessaging gcm;
	private static AsyncTask<Void, Void, Boolean> registerAsyncTask;

	// If application context is null - set it.
	public static R1GCMManager getGcmManager(Context context) {
		// Only the first caller's context is kept, converted to its application context, so later
		// contexts are ignored and no Activity is held.
		if (applicationContext == null) {
			applicationContext = context.getApplicationContext();
		}
		return gcmManager;
	}

	/**
	 * Register application for GCM service.
	 * Obtain a registration ID for this device and store it in the push config.
	 */
	public void register() {

		// If push notification is disabled or AsyncTask is running - do nothing.
		if (R1PushPreferences.getInstance(applicationContext).isPushEnabled()
				&& (registerAsyncTask == null || registerAsyncTask.isCancelled() || registerAsyncTask.getStatus() == AsyncTask.Status.FINISHED)) {

			// A missing sender ID or any exception leaves regid null, so nothing is stored, and
			// the task returns true in every case.
			registerAsyncTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {

					String regid = null;

					try {
						// Check is user turn off push, if so - do nothing, break
						if (R1PushPreferences.getInstance(applicationContext).isPushEnabled()) {
								gcm = GoogleCloudMessaging.getInstance(applicationContext);
								String senderId = R1PushConfig.getInstance(applicationContext).getSenderId();

								if (TextUtils.isEmpty(senderId)) {
									Log.e("{R1Emitter}", "R1Connect: YOU MUST SET sender_id IN r1connect.properties");
								} else {
									regid = gcm.register(senderId);
								}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Store the obtained registration id
					if (!TextUtils.isEmpty(regid)) {
						R1PushConfig.getInstance(applicationContext).setGCMRegistrationId(regid);
					}

					return true;
				}
			};

			// From API 11, AsyncTask.execute runs tasks one after another on a single thread, and
			// executeOnExecutor does not exist below that level. The thread pool is therefore
			// chosen only where it exists, so registration does not wait behind other tasks.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				registerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else {
				registerAsyncTask.execute();
			}
		}
	}
}
