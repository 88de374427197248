package com.yz.jdd.base.entity;

/**
 * 服务端返回的统一结构: code, msg, success and the call's result object. The H5 bridge also answers its pages
 * in this form.
 */
public class Response_Base<T> {

    private String code;
    private String msg;
    private boolean success;
    private T resultObject;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean success() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResultObject() {
        return resultObject;
    }

    public void setResultObject(T resultObject) {
        this.resultObject = resultObject;
    }
}
