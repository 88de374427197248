/*
 * Retrofit declaration of the login POST, sending a string body and emitting a
 * ResponseBase<String>.
 */
package com.taldarel.iot.http;

import com.taldarel.iot.http.response.ResponseBase;

import rx.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface Api {

    @POST("device/app/login")
    Observable<ResponseBase<String>> doAuth(@Body String str);
}
