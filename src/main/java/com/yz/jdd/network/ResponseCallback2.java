package com.yz.jdd.network;

/**
 * A {@link ResponseCallback} that also hears when the call has completed, after its answer.
 */
public abstract class ResponseCallback2 implements ResponseCallback {

    public void onCompleted() {
    }
}
