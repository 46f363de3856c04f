package com.valdedex.engage.utils;

public class R1EngageLogEvent {

    private String mEventTitle;
    private String mEventDescription;
    private String mEventDetail;

    public R1EngageLogEvent(String eventTitle, String eventDescription, String eventDetail) {
        mEventTitle = eventTitle;
        mEventDescription = eventDescription;
        mEventDetail = eventDetail;
    }

    public String toString() {
        return new StringBuilder().append(mEventTitle).append(" ")
                .append(mEventDescription).append(" ")
                .append(mEventDetail)
                .toString();
    }
}
