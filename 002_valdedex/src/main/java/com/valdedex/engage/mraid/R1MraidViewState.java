/*
 * Lists MRAID view states; getMraidViewState renders each as its lowercase name, for example
 * EXPANDED as "expanded".
 */
package com.valdedex.engage.mraid;

import java.util.Locale;

public enum R1MraidViewState {
    LOADING,DEFAULT,RESIZED,EXPANDED,HIDDEN;

    public static String getMraidViewState(R1MraidViewState state) {
        return String.valueOf(state).toLowerCase(Locale.ENGLISH);
    }


}
