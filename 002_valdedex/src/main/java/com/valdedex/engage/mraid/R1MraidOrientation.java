/*
 * Maps each MRAID orientation value onto the matching Android activity screen-orientation
 * constant, so callers can pass getActivityOrientation() straight to an activity.
 */
package com.valdedex.engage.mraid;

import android.content.pm.ActivityInfo;

public enum R1MraidOrientation {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    PORTRAIT_REVERSE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    LANDSCAPE_REVERSE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    /**
     * NONE maps to unspecified, which leaves orientation to the system.
     */
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    private final int mActivityOrientation;

    private R1MraidOrientation(int activityOrientation) {
        mActivityOrientation = activityOrientation;
    }

    public int getActivityOrientation() {
        return mActivityOrientation;
    }
}
