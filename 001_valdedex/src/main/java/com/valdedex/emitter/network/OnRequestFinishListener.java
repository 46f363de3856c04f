/*
 * Told by Request how a request ended: a 2xx answer, or an error (no network, another status, an
 * exception).
 */
package com.valdedex.emitter.network;

public interface OnRequestFinishListener {

    void onFinsihOk();

    void onFinsihError();
}
