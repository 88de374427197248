package com.yz.jdd.network;

import com.yz.jdd.base.entity.Response_Base;

/**
 * The answer to a server call, on the main thread.
 */
public interface ResponseCallback {
    /** The server did the call; the result object is of the call's result type. */
    void onSuccess(Response_Base response);

    /** The server refused the call (its code and msg), or the call failed on the way. */
    void onFail(Response_Base response);

    /** The session is unknown to the server: the user has to log in again. */
    void onNeedLogin(String msg);
}
