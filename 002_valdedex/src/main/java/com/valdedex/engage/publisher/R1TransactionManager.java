/*
 * Singleton that tracks how many ad screens are open and asks the ad server whether stored sids
 * have completed. enterToAdContent and returnFromAdContent keep the count. When it falls to zero,
 * a single-thread executor reconciles the sids queued by completeWithSid with the database and
 * then calls testSids. testSids sends the stored sids in one GET request on a second executor;
 * processSid sorts each returned entry by status, deletes finished sids and adds up rewards.
 * processCompletedIds then passes the completed track ids and the reward to the
 * R1CheckAdCompletion listener. lastReward, isOfferCompleted and applicationContext are shared
 * between these worker threads and callers.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;
import com.valdedex.engage.publisher.storage.R1SidItem;
import com.valdedex.engage.utils.R1EngageLogEvent;
import com.valdedex.engage.utils.R1EngageLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1TransactionManager {
	
	
	/**
	 * Created eagerly once; every caller shares this instance and its state.
	 */
	private static R1TransactionManager instance = new R1TransactionManager();
	
	private Context applicationContext;
	/**
	 * Number of open ad screens: enterToAdContent adds one, and returnFromAdContent subtracts one
	 * but never below zero.
	 */
	private int enteredCount;
	/**
	 * Sid objects queued by completeWithSid, processed and then cleared by the task that runs when
	 * the count returns to zero.
	 */
	private Collection<JSONObject> completedSids = new ArrayList<JSONObject>(); 
	private Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Separate from executor so that server checks run on their own thread; futureTask tracks the
	 * check in flight.
	 */
	private ExecutorService checkCompletionExecutor = Executors.newSingleThreadExecutor();
	private boolean clearCompletedIds;
	/**
	 * Set when a completed sid carries a reward; reset on the worker threads once the result has
	 * been reported.
	 */
	private volatile boolean isOfferCompleted;
	/**
	 * Running sum of the rewards of completed sids. It is reset after the listener receives it, or
	 * by the return task.
	 */
	private int lastReward;
	private R1CheckAdCompletion checkCompletion;
	private Future<?> futureTask;
	final static String TAG = "Rewards";
	private R1EngageAdListener mInstanceListener ;
	
	/**
	 * Persistent flag: true on entering ad content, false on returning and after checkCompletion
	 * has run a server check.
	 */
	private static final String KEY_COMPLETION_CHECK_FLAG = "COMPLETION_CHECK_REQ";
	
	public static R1TransactionManager getInstance() 
	{ 
		return instance;
    }
	
	public void resetEnterCount() {
		enteredCount = 0;
	}
	
	public void enterToAdContent(Context context) {
		R1EngageLogger.info(TAG, "Enter ad content");
		enteredCount++;
		// The flag is persisted so that a later checkCompletion call knows an ad was entered.
		R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, true);
        // Keeps the application context, which outlives the activity, for the background tasks.
        if (context != null)
            applicationContext = context.getApplicationContext();
	}

    public void setAdInstanceListener(R1EngageAdListener listener ){
        mInstanceListener = listener;
    }

    public int getEnteredValued(){
        return enteredCount;
    }
	
	public void returnFromAdContent(Context context) {
		R1EngageLogger.info(TAG, "Returning from ad content with enter " + enteredCount);
		// A return without a matching entry is ignored, so the count cannot go negative.
		if (enteredCount == 0)
			return;
		enteredCount--;
		R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, false);
		if (applicationContext == null && context != null)
			applicationContext = context.getApplicationContext();
		// Only the last return schedules work. Example: enter twice, return once, and the count is
		// 1, so nothing runs yet.
		if (enteredCount == 0 && applicationContext != null) {
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					
					ArrayList<String> pending = new ArrayList<String>();
					ArrayList<String> itemsForDelete = new ArrayList<String>();
					HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(applicationContext).selectSidsMap();
					HashMap<String, Long> notFoundValues = new HashMap<String, Long>();
					notFoundValues.putAll(sids);
					// Each queued sid is matched against the stored map, and finished ones are
					// deleted as they are found.
					if (completedSids != null && sids != null && sids.size() > 0) {
						for(JSONObject sidObject : completedSids) {
							try {
								processSid(sids, notFoundValues, pending,
										itemsForDelete, sidObject);
								if (itemsForDelete.size() > 0) {
									R1EngageDbHelper.getR1EngageDbHelper(applicationContext).deleteSidsBySids(itemsForDelete);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The queue is emptied even when no sids were stored.
					completedSids.clear();
					// The map is read again after the deletions. Any remaining sids go to the
					// server; otherwise, if an offer completed, the stored completions are
					// delivered.
					sids = R1EngageDbHelper.getR1EngageDbHelper(
							applicationContext).selectSidsMap();
					if (sids != null && sids.size() > 0) {
						testSids(sids, applicationContext);
					} else {
						if (isOfferCompleted) {
							Bundle params = new Bundle();
							params.putInt("rewards", lastReward);
							isOfferCompleted = false;
							processCompletedIds(applicationContext);
							lastReward = 0;
						}
					}
				}
			});
		}
	}
	
	public void addSid(Context context, String sid) {

		R1SidItem r1SidItem = new R1SidItem();
		r1SidItem.setSid(sid);
		// Inserts the sid or updates an existing row, so adding the same sid twice leaves one
		// record.
		r1SidItem.insertOrUpdate(R1EngageDbHelper.getR1EngageDbHelper(context));

	}
	
	public void testExistSids(Context context) {
		if (context == null)
			return;
		HashMap<String, Long> sidItems = R1EngageDbHelper.getR1EngageDbHelper(
				context).selectSidsMap();
		testSids(sidItems, context.getApplicationContext());
	}

	void testSids(final HashMap<String, Long> sidItems, final Context context) {

		if (sidItems == null || sidItems.size() == 0)
			return;
		// Only one check runs at a time. A call made while one is running returns without queueing
		// anything, so those sids wait for a later call.
		if (futureTask != null && !futureTask.isDone() && !futureTask.isCancelled()) {
			R1EngageLogger.info(TAG, "FUTURE TASK NOT FINISHED");
			return;
		}
		futureTask = checkCompletionExecutor.submit(new Runnable() {
        	
            @Override
            public void run() {
            	
            	StringBuilder checkUrlBuilder = null;
            	
            	
            	// URL = custom environment base + version + check path, then one encoded sid
            	// parameter per stored sid. Example: sids a and b give "?sid=a&sid=b", in map
            	// iteration order.
            	checkUrlBuilder = new StringBuilder(R1AdServer.getInstance(context).getCustomEnvironmentUrl());
            	checkUrlBuilder.append(R1Defines.VERSION_V4);
            	checkUrlBuilder.append(R1Defines.CHECK_COMPLETIONS_URL);

				boolean isFirst = true;
            	for(String sidItem : sidItems.keySet()) {
            		if (isFirst) {
            			checkUrlBuilder.append("?");
            		} else {
            			checkUrlBuilder.append("&");
            		}
            		checkUrlBuilder.append("sid=").append(Uri.encode(sidItem));
            		isFirst = false;
            	}
            	
            	R1AdServer.getInstance(context).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad check call", "Check call fired", checkUrlBuilder.toString()));

            	
            	R1EngageLogger.info(TAG, "TEST CHECK Fired " + checkUrlBuilder.toString());

            	// Up to 3 attempts until the server answers with 200
            	int count = 0;
            	// A non-200 response or any exception, including a JSON error from handleResult,
            	// uses one attempt. A 200 that is handled returns, and after three failures the
            	// task ends with nothing reported.
            	while (count < 3) {
	            	HttpURLConnection connection = null;
					try {
	            		URL url = new URL(checkUrlBuilder.toString());
	
	            		connection = (HttpURLConnection)url.openConnection();
						// Each attempt waits at most 20 seconds to connect and 20 seconds to read.
						connection.setConnectTimeout(20000);
						connection.setReadTimeout(20000);
						
						
	            		connection.setDoInput(true);
	            		connection.setRequestMethod("GET");
	            		int responseCode = connection.getResponseCode();
	            		if (responseCode == 200) {
	            			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            			StringBuilder result = new StringBuilder();
	            			String inputLine;
							while ((inputLine = in.readLine()) != null) { 
								result.append(inputLine);
							}
							// Deletes completed, rejected and expired sids, and returns the ones
							// that are still pending.
							List<String> pending = handleResult(result, sidItems, context);
							
                            R1AdServer.getInstance(context).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad Check Response", "Check call response", result.toString()));
                            
							if (pending != null && pending.size() > 0) {
    							// Stored sids other than the pending ones are passed to testSids.
    							HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(context)
    								.selectSidsMapExclude(pending);
    							if (sids != null && sids.size() > 0) {
    								testSids(sids, context);
    							}
	        				}
							
							if (lastReward > 0 || isOfferCompleted){
								Bundle params = new Bundle();
								params.putInt("rewards", lastReward);
                                // Only the flag is reset here; lastReward is handed over and reset
                                // by processCompletedIds.
                                isOfferCompleted = false;
							}
							
							// Runs after every successful response, even when nothing completed.
							processCompletedIds(context);
							
	            			return;
						} else {
							count++;
						}
	            	} catch(Exception e) {
	            		R1EngageLogger.error(TAG, "Exception: " + e.getMessage());
	            		count++;
	            	} finally {
	            		if (connection != null) {
	            			connection.disconnect();
	            		}
	            	}
            	}
            }
        });
		
	}

	void processCompletedIds(Context context) {
		Map<String, ?> trackIdMap = null;
		try {
			// If reading the cache fails, the method returns without clearing the stored
			// completions.
			trackIdMap = R1EngageCache.getInstance().getCompletedKeyMap(context);
		} catch (Exception e) {
			return;
		}
		ArrayList<String> completedTrackIds = new ArrayList<String>(trackIdMap.keySet());
		// Without a listener, the track ids are still cleared but lastReward keeps accumulating.
		if (checkCompletion != null) {
			checkCompletion.getCompletedEngagePlacementIds(completedTrackIds);
			checkCompletion.getEarnedRewards(lastReward); 
			lastReward = 0;
		}
		R1EngageCache.getInstance().clearCompletedPrefs(context);
	}

	/**
	 * Expects {"result":"ok","info":{"sidList":[...]}}. Any other shape, or an empty body, gives
	 * an empty list; malformed JSON throws to the caller.
	 */
	private List<String> handleResult(StringBuilder result,
			HashMap<String, Long> sidItems, Context context) throws JSONException {
		
		if (!TextUtils.isEmpty(result)) {
			if (applicationContext == null)
				applicationContext = context.getApplicationContext();
			JSONObject object = new JSONObject(result.toString());
			if (object.has("result")) {
				Object obj = object.get("result");
				if (obj instanceof String && ((String)obj).equalsIgnoreCase("ok")) {
					if (object.has("info")) {
						obj = object.get("info");
						if (obj instanceof JSONObject) {
							if (((JSONObject)obj).has("sidList")) {
								obj = ((JSONObject)obj).get("sidList");
								if (obj instanceof JSONArray) {
									JSONArray sidsArray = (JSONArray)obj;
									int length = sidsArray.length();
									HashMap<String, Long> notFoundValues = new HashMap<String, Long>();
									notFoundValues.putAll(sidItems);
									ArrayList<String> pending = new ArrayList<String>();
									ArrayList<String> itemsForDelete = new ArrayList<String>();
									if (length > 0) {
										for (int i = 0; i < length; i++) {
											obj = sidsArray.get(i);
											if (obj instanceof JSONObject) {
												JSONObject sidObject = (JSONObject)obj;
												processSid(sidItems, notFoundValues,
														pending, itemsForDelete,
														sidObject);
											}
										}
									}
									// Deletes everything found in a single database call, after
									// the whole list has been processed.
									if (itemsForDelete.size() > 0) {
										R1EngageDbHelper.getR1EngageDbHelper(context).deleteSidsBySids(itemsForDelete);
									}
									return pending;
								}
							}
						}
					}
				}
			}
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Entries without a "sid" are ignored. Statuses are compared without regard to case, and an
	 * unknown status changes nothing.
	 */
	private void processSid(HashMap<String, Long> sidItems,
			HashMap<String, Long> notFoundValues, ArrayList<String> pending,
			ArrayList<String> itemsForDelete, JSONObject sidObject)
			throws JSONException {
		if (sidObject.has("sid")) {
			String sid = sidObject.getString("sid");
			if (sidItems.containsKey(sid)) {
				notFoundValues.remove(sid);
			}
			if (sidObject.has("status")) {
				String status = sidObject.getString("status");
				if (status != null) {
					if ("completed".equalsIgnoreCase(status)) {
						itemsForDelete.add(sid);
						String trackId = sidObject.optString("trackId");
						if (trackId != null) {
							R1EngageCache.getInstance().storeCompletedTrackId(applicationContext, trackId);
						}
						R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
						// A string reward is parsed; an unparsable string or a value of another
						// type counts as 0 but still marks the offer completed. Example: rewards
						// "5" and 3 give lastReward 8.
						if (sidObject.has("reward")) {
							Object obj = sidObject.get("reward");
							int reward = 0;
							if (obj instanceof String) {
								try {
									reward = Integer.parseInt((String)obj);
								} catch(NumberFormatException ex) {
									ex.printStackTrace();
								}
							} else if (obj instanceof Integer) {
								reward = (Integer)obj;
							}
							isOfferCompleted = true;
							lastReward += reward;
						}						
					} else if ("rejected".equalsIgnoreCase(status)) {
						R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
						itemsForDelete.add(sid);
					} else if ("pending".equalsIgnoreCase(status)) {
						pending.add(sid);
					} else if ("expired".equalsIgnoreCase(status)) {
						R1EngageCache.getInstance().removeSidFromList(applicationContext, sid);
						itemsForDelete.add(sid);
					}
				}
			}
		}
	} 
	
	/**
	 * Queues the sid for the return task, then starts a server check right away if an application
	 * context has already been captured.
	 */
	void completeWithSid(JSONObject sid) {
		if (sid != null) {
			completedSids.add(sid);
		}
		if (applicationContext != null) {
			HashMap<String, Long> sids = R1EngageDbHelper.getR1EngageDbHelper(applicationContext).selectSidsMap();
			if (sids != null && sids.size() > 0) {
				testSids(sids, applicationContext);
			}
		}
	}

	
	public void checkCompletion(Context context) {
		if (context == null) {
			R1EngageLogger.error(TAG, "Make sure context is not null");
			return;
		}
		// If an ad was entered since the last check, the server is queried and the flag cleared;
		// otherwise only completions already stored are delivered.
		if (R1EngageCache.getInstance().getCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG)) {
			testExistSids(context.getApplicationContext());
			R1EngageCache.getInstance().setCheckCompletionFlag(context, KEY_COMPLETION_CHECK_FLAG, false);
		} else {
			processCompletedIds(context.getApplicationContext());
		}
	}
	
	public void setCheckCompletion(R1CheckAdCompletion checkCompletion) {
		this.checkCompletion = checkCompletion;
	}
}
