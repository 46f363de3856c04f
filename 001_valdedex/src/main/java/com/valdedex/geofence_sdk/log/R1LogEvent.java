/*
 * Keeps a process-wide, in-memory log of SDK events. Each new instance records the formatted log
 * time and then adds itself through addEvent, so creating an event is enough to log it. Changes to
 * the shared list lock on the list itself. When the list holds more than MAX_LOG_SIZE entries, the
 * next add first appends every held event as one text line to a file in the app's files directory
 * and then empties the list. Filtering copies matching events into a second shared list, which
 * every filter call reuses.
 */
package com.valdedex.geofence_sdk.log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.R1Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class R1LogEvent {

    private String mEventType;
    private String mEventTitle;
    private String mEventDetail;
    private String mTimeStamp;

    /**
     * One list shared by all threads. The mutating methods below lock on this object, so adds,
     * removals, clears and the file flush exclude each other.
     */
    private static ArrayList<R1LogEvent> eventLog = new ArrayList<R1LogEvent>();
    /**
     * Every getFilteredLogs call reuses this list, so a list returned earlier is cleared and
     * refilled by the next call.
     */
    private static ArrayList<R1LogEvent> filterLog = new ArrayList<R1LogEvent>();
    /**
     * The positions match the EVENT_TYPE_*_N ints, because the static block adds the names in that
     * order; for example, index 3 is Transition.
     */
    private static ArrayList<String> filterList = new ArrayList<>();
    // Kept in the app's own files: the events hold the user's locations
    private static String eventFile = "geofence.txt";

    /**
     * The check uses >, so the list can reach 1001 entries. The add that comes after that one
     * triggers the flush.
     */
    private static final int MAX_LOG_SIZE = 1000;

    public static final String LOG_APP_LAUNCH_EVENT = "App Launch";
    public static final String LOG_ENTER_EVENT = "Enter Fired:";
    public static final String LOG_EXIT_EVENT = "Exit Fired:";
    public static final String LOG_LOCATE_EVENT = "Locate Fired";
    public static final String LOG_LOCATION_UPDATED = "Location Updated";

    public static final String LOG_FENCES_ADDED = "Region Registered";
    public static final String LOG_FENCES_ADDED_FAILED = "Region Registered Failed";

    public static final String LOG_FENCES_REMOVED = "Region Removed Sucess";
    public static final String LOG_FENCES_REMOVED_FAILED = "Error removing fences";
    public static final String LOG_POLICY_REG = "Policy Registered";
    public static final String LOG_SEND_EVENTS = "Send Events";
    public static final String LOG_SERVER_SUCCESS = "200 Server Response";
    public static final String LOG_GEOFENCES_RECEIVED = "Received Geofences";
    public static final String LOG_POLICY_RECEIVED = "Received Policies";
    public static final String LOG_SERVER_ERROR = "Server Error";
    public static final String LOG_QUEUE_FLUSH = "Flush queue";
    public static final String LOG_PLAYSTORE_CONNECTED = "Play store connected";
    public static final String LOG_PLAYSTORE_DISCONNECTED = "Play store disconnected";

    public static final String LOG_BLUETOOTH_CONNECTED = "BLE Connected";
    public static final String LOG_BLUETOOTH_DISCONNECTED = "BLE Disconnected";
    public static final String LOG_NETWORK_CONNECTED = "Network Connected";
    public static final String LOG_NETWORK_DISCONNECTED = "Network Disconnected";
    public static final String LOG_BLE_CONNECTED = "Bluetooth Service Connected";
    public static final String LOG_BLE_DISCONNECTED = "Bluetooth Service Disconnected";

    public static final String EVENT_TYPE_ALL = "All";
    public static final String EVENT_TYPE_SERVER = "Server";
    public static final String EVENT_TYPE_REGISTRATION = "Registration";
    public static final String EVENT_TYPE_TRANSITION = "Transition";
    public static final String EVENT_TYPE_ERROR = "Error";
    public static final String EVENT_TYPE_APP = "App Events";

    public static final int EVENT_TYPE_ALL_0 = 0;
    public static final int EVENT_TYPE_SERVER_1 =1;
    public static final int EVENT_TYPE_REGISTRATION_2= 2;
    public static final int EVENT_TYPE_TRANSITION_3 = 3;
    public static final int EVENT_TYPE_ERROR_4 = 4;
    public static final int EVENT_TYPE_APP_5 = 5;




    /**
     * The last step stores this object in the shared log, so every constructed event is logged
     * even if the caller discards the reference.
     */
    public R1LogEvent(String eventType, String eventTitle, String eventDetail){
        mEventType = eventType;
        mEventTitle = eventTitle;
        mEventDetail = eventDetail;
        mTimeStamp = R1Utils.getFormattedLogTime();
        addEvent(this);

    }

    static {
        filterList.add(EVENT_TYPE_ALL);
        filterList.add(EVENT_TYPE_SERVER);
        filterList.add(EVENT_TYPE_REGISTRATION);
        filterList.add(EVENT_TYPE_TRANSITION);
        filterList.add(EVENT_TYPE_ERROR);
        filterList.add(EVENT_TYPE_APP);
    }

    /**
     * With 1000 events held, this add makes 1001. The next add sees 1001 > 1000, writes all 1001
     * lines to the file, clears the list, and then stores the new event, leaving 1.
     */
    public static void addEvent(R1LogEvent eventDesc){
        synchronized (eventLog){
            if(!isFlushToFileReq()) {
                eventLog.add(eventDesc);
            }else{
                flushEventsToFile();
                eventLog.add(eventDesc);
            }
        }
    }

    /**
     * Returns the shared list itself rather than a copy, so later adds, removals and clears show
     * through the returned reference.
     */
    public static ArrayList<R1LogEvent> getLogEventList(){
        return eventLog;
    }

    private static boolean isFlushToFileReq() {
        return eventLog.size()>MAX_LOG_SIZE;
    }

    public static void removeEvent(R1LogEvent event){
        synchronized (eventLog){
            eventLog.remove(event);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, as ArrayList.remove(int)
     * does.
     */
    public static void removeEventFromIndex(int position){
        synchronized (eventLog){
            eventLog.remove(position);
        }
    }

    public static void clearEventList(){
        synchronized(eventLog) {
            eventLog.clear();
        }
    }

    /**
     * Matching uses exact, case-sensitive equals on the type string. Passing EVENT_TYPE_ALL
     * returns only events whose type is literally "All", not every event.
     */
    public static ArrayList<R1LogEvent> getFilteredLogs(String eventType){

            filterLog.clear();

            for (R1LogEvent event : eventLog){
                if (event.mEventType.equals(eventType)) {
                    filterLog.add(event);
                }
            }

        return filterLog;
    }

    public String getLogTime(){
        return mTimeStamp;
    }

    public String getLogType(){
        return mEventType;
    }

    public String getLogDetail(){
        return  mEventDetail;
    }

    /**
     * Gives only the title followed by one space.
     */
    public String getDemoLogEvent(){

        return new StringBuilder().append(mEventTitle).append(" ").toString();
    }


    /**
     * Each flushed file line has this form: time, type, title and detail, each followed by a
     * space. A null detail prints as "null".
     */
    public String toString(){
        return new StringBuilder().append(mTimeStamp).append(" ")
                .append(mEventType).append(" ")
                .append(mEventTitle).append(" ")
                .append(mEventDetail).append(" ")
                .toString();
    }

    public static ArrayList<String> getFilterList(){

        return filterList;
    }

    /**
     * The FileWriter opens in append mode, so each flush adds after earlier ones. Locking on
     * eventLog is reentrant, so a call from addEvent, which already holds the lock, and the nested
     * clearEventList both proceed. On IOException the trace is printed, the list is left
     * uncleared, and addEvent still stores its event.
     */
    private static void flushEventsToFile(){
        try {
            synchronized (eventLog) {
                FileWriter writer = new FileWriter(new File(R1GeofenceSDKManager.getInstance().getApplicationContext().getFilesDir(), eventFile), true);
                for(R1LogEvent event: eventLog){
                    writer.append(event.toString()).append(System.lineSeparator());
                }
                writer.close();
                clearEventList();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
