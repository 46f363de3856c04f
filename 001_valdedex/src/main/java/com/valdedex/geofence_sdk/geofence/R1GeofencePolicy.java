/*
 * Singleton holding the polling, flushing and queue limits for the geofence and beacon services.
 * It keeps defaults until createPolicyForGeofence overwrites them from a server JSON object, and
 * it stores interval values in milliseconds.
 */
package com.valdedex.geofence_sdk.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing policy settings for geofence and beacon services.
 * 
 */
public class R1GeofencePolicy {

	/**
	 * 900000 ms; this is also the interval R1LocationAlarmReceiver uses for its repeating alarm.
	 */
	private volatile int mPollFreq = 15 * 60 * 1000;  // 15 minutes(default polling frequency)
	private volatile int mFlushTime;
	private volatile int mMaxQueueSize = 100000;
	private volatile int mMaxBatchSize = 1000;

	private boolean pollFrequencyUpdated;
	private static R1GeofencePolicy sInstance;

	public static synchronized R1GeofencePolicy getInstance() {

		if (null == sInstance) {
			sInstance = new R1GeofencePolicy();
		}
		return sInstance;
	}

	/*
	 * This method returns the poll frequency for location update.
	 * Location update is triggered at given interval.  
	 */
	public int getPollFreq() {
		return mPollFreq;
	}
	
	public boolean isPollFrequencyUpdated() {
		return pollFrequencyUpdated;
	}

	public int getFlushTime() {
		return mFlushTime;
	}

	public int getMaxQueueSize() {
		return mMaxQueueSize;
	}
	
	public int getMaxBatchSize() {
		return mMaxBatchSize;
	}
	
	public void createPolicyForGeofence(JSONObject json) throws NumberFormatException, JSONException {

		// Compared before the field is overwritten: for "polling_frequency" "900" against the
		// default 900000 ms, the flag is false. Fields are set in order, so a parse failure on a
		// later key leaves the earlier ones already changed. The seconds-to-milliseconds product
		// uses int arithmetic and wraps for inputs above 2147483.
		pollFrequencyUpdated = mPollFreq != (Integer.parseInt(json.getString("polling_frequency")) * 1000);
		mPollFreq = Integer.parseInt(json.getString("polling_frequency")) * 1000; // This value is in second
		mFlushTime =  Integer.parseInt(json.getString("queue_flush_frequency")) * 1000; // This value is in second
		mMaxQueueSize = Integer.parseInt(json.getString("max_queue_size"));
		mMaxBatchSize = Integer.parseInt(json.getString("batch_size"));
	}

	@Override
	public String toString(){
		return "Poll Freq : "+mPollFreq+"\n"+"Flush Time : "+mFlushTime+"\n"+"Max Queue Size :"+mMaxQueueSize+"\n"+"Max Batch Size : "+mMaxBatchSize;
	}
}
