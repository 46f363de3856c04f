package com.valdedex.emitter.richpush;

import android.content.Context;
import android.webkit.WebView;

import com.valdedex.emitter.push.R1CommandListener;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-App Message manager.
 * Stores downloaded messages and their listeners.
 * <p/>
 * Singleton
 */
public class R1RichPushManager {

    private static R1RichPushManager instance = new R1RichPushManager();
    private HashMap<String, R1RichPushMessage> richPushMessages = new HashMap<String,
            R1RichPushMessage>();
    private WeakReference<R1CommandListener> commandListenerRef;
    final Map<String, WeakReference<OnMessageReceivedListener>> listenersMap = new HashMap<String,
            WeakReference<OnMessageReceivedListener>>();

    private Class<?> richPushActivity;

    final private Object lock = new Object();
    final private Object mapLock = new Object();

    private R1RichPushManager() {

    }

    public static R1RichPushManager getR1RichPushManager() {
        return instance;
    }

    /**
     * Get stored or request new Rich Push Message from server. Returns immediately with null if
     * message not already stored
     *
     * @param context          Application/Activity/Service context
     * @param pageId           Requested message id
     * @param receiveListener  - callback receiver
     */
    public R1RichPushMessage getR1RichPushMessage(Context context, String pageId, OnMessageReceivedListener receiveListener) {
        R1RichPushMessage richPushMessage = null;
        synchronized (lock) {
            richPushMessage = richPushMessages.get(pageId);
        }
        // status 3: network was unreachable, request again
        if (richPushMessage == null || richPushMessage.getStatus() == 3) {
            addListener(pageId, receiveListener);
            R1RichPushService.pageRequest(context, pageId);
        }
        return richPushMessage;
    }

    /**
     * Get stored Rich Push Message. Returns immediately with null if message not already stored
     * No background request would be made. For request new Rich Push Message use {@link
     * R1RichPushManager#getR1RichPushMessage(android.content.Context, String,
     * R1RichPushManager.OnMessageReceivedListener)}
     *
     * @param pageId           Requested message id
     */
    public R1RichPushMessage getR1RichPushMessage(String pageId) {
        R1RichPushMessage richPushMessage = null;
        synchronized (lock) {
            richPushMessage = richPushMessages.get(pageId);
        }
        return richPushMessage;
    }

    /**
     * Saves Rich Push messages. Notifies listener in case if Message was requested and listeners
     * are available
     * @param richPushMessage
     */
    public void putR1RichPushMessage(R1RichPushMessage richPushMessage) {
        if (richPushMessage != null) {
            synchronized (lock) {
                richPushMessages.put(richPushMessage.getId(), richPushMessage);
            }
            WeakReference<OnMessageReceivedListener> listenerRef;
            synchronized (mapLock) {
                listenerRef = listenersMap.get(richPushMessage.getId());
            }
            if (listenerRef != null) {
                OnMessageReceivedListener receiver = listenerRef.get();
                if (receiver != null) {
                    // 0: ready, 1: not found, 2: error, 3: network unreachable
                    if (richPushMessage.getStatus() == 0
                            || richPushMessage.getStatus() == 1) {
                        receiver.onResult(richPushMessage);
                    } else if (richPushMessage.getStatus() == 2
                            || richPushMessage.getStatus() == 3) {
                        receiver.onError(richPushMessage);
                    }
                }
            }
        }

    }

    /**
     * Saves the inbox messages and stores each like a Rich Push message, notifying its listener
     * @param context Application/Activity/Service context
     * @param richPushMessagesList messages received, null if the request failed
     */
    public void putR1RichPushMessagesList(Context context, List<R1RichPushMessage> richPushMessagesList) {
        if (richPushMessagesList != null) {
            R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context);
            for (R1RichPushMessage richPushMessage : richPushMessagesList) {
                if (richPushMessage instanceof R1InboxMessage) {
                    R1InboxDBHelper.putR1InboxDBMessage(dbHelper, (R1InboxMessage) richPushMessage);
                }
                putR1RichPushMessage(richPushMessage);
            }
        }
    }

    /**
     * Notifies the listener of the requested id with a message of that status
     * @param context Application/Activity/Service context
     * @param taskId Requested message id
     * @param status 0: ready, 1: not found, 2: error, 3: network unreachable
     */
    public void notifyListener(Context context, String taskId, int status) {
        WeakReference<OnMessageReceivedListener> listenerRef;
        synchronized (mapLock) {
            listenerRef = listenersMap.get(taskId);
        }
        if (listenerRef != null) {
            OnMessageReceivedListener receiver = listenerRef.get();
            if (receiver != null) {
                R1RichPushMessage richPushMessage = new R1RichPushMessage(taskId);
                richPushMessage.setStatus(status);
                if (status == 0 || status == 1) {
                    receiver.onResult(richPushMessage);
                } else {
                    receiver.onError(richPushMessage);
                }
            }
        }
    }

    /**
     * Add listener for requested pageId
     * @param pageId Requested message id
     * @param receiveListener callback receiver
     */
    public void addListener(String pageId, OnMessageReceivedListener receiveListener) {
        if (receiveListener != null) {
            synchronized (mapLock) {
                listenersMap.put(pageId, new WeakReference<OnMessageReceivedListener>
                        (receiveListener));
            }
        }
    }

    /**
     * Remove receiver for requested pageId
     * @param pageId Requested message id
     */
    public void removeListener(String pageId, OnMessageReceivedListener receiver) {
        synchronized (mapLock) {
            if (listenersMap.containsKey(pageId)) {
                WeakReference<OnMessageReceivedListener> listenerRef = listenersMap.get(pageId);
                if(listenerRef != null) {
                    OnMessageReceivedListener listener = listenerRef.get();
                    if(listener == null || listener == receiver) {
                        listenersMap.remove(pageId);
                    }
                }

            }
        }
    }

    public void addCommandListener(R1CommandListener listener) {
        commandListenerRef = new WeakReference<R1CommandListener>(listener);
    }

    public void unknownCommand(WebView webView, R1Command r1Command) {
        if(commandListenerRef != null) {
            R1CommandListener listener = commandListenerRef.get();
            if (listener != null) {
                listener.onCommand(webView, r1Command);
            }
        }
    }

    /**
     * @return Activity class
     */
    public Class<?> getRichPushActivity() {
        if (richPushActivity == null) {
            return R1RichPushActivity.class;
        } else {
            return richPushActivity;
        }
    }

    /**
     * sets custom activity
     *
     * @param richPushActivity your Rich Push Activity class
     */
    public void setRichPushActivity(Class<?> richPushActivity) {
        this.richPushActivity = richPushActivity;
    }

    /**
     * Listener for incoming pageId requests.
     */
    public interface OnMessageReceivedListener {
        /**
         * Message received and contains all requested data.
         * @param richPushMessage Requested message
         */
        public void onResult(R1RichPushMessage richPushMessage);

        /**
         * Error. Message not available
         * @param richPushMessage Requested message
         */
        public void onError(R1RichPushMessage richPushMessage);
    }
}
