/*
 * Captures a target, a reflected method and its arguments so the call can be replayed later
 * through invoke.
 */
package com.yz.jdd.photo.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 一次 TakePhoto 调用：等权限时先存下，授权后再执行。
 */
public class InvokeParam {

    private final Object target;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public Object invoke() throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the exception the method itself threw.
            throw e.getCause();
        }
    }
}
