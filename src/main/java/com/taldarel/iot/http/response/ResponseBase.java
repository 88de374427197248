package com.taldarel.iot.http.response;

import com.yz.jdd.base.entity.Response_Base;

/** The device cloud's answer, in the app's one answer form: code, msg, success and the result object. */
public class ResponseBase<T> extends Response_Base<T> {
}
