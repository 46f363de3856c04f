/*
 * Receives the URL chosen after a click report; it may be null.
 */
package com.valdedex.engage.publisher;

public interface R1EngageAdClickListener {
    void onAdClickListener(String url);
}
