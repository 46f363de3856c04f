package com.valdedex.emitter.richpush;

/**
 * Inbox message: a Rich Push message fetched by R1RichPushService from the device's inbox, with its
 * task id as the message id.
 */
public class R1InboxMessage extends R1RichPushMessage {

    private long dateTime;
    private String title;
    private String alert;
    private boolean showInInbox;

    public R1InboxMessage(String taskId) {
        super(taskId);
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public boolean isShowInInbox() {
        return showInInbox;
    }

    public void setShowInInbox(boolean showInInbox) {
        this.showInInbox = showInInbox;
    }
}
