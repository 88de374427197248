package com.taldarel.iot.http;

import com.taldarel.iot.http.response.ResponseBase;

import rx.d_2;

import x6.a_2;
import x6.o;

public interface Api {

    @o("device/app/login")
    d_2<ResponseBase<String>> doAuth(@a_2 String str);
}
