/*
 * Wraps a TakePhoto in a dynamic proxy that consults the InvokeListener before each call. bind
 * must run before the proxy is used, because it sets the delegate that every captured InvokeParam
 * targets.
 */
package com.yz.jdd.photo.permission;

import com.yz.jdd.photo.app.TakePhoto;
import com.yz.jdd.photo.model.InvokeParam;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * TakePhoto 的代理：每次调用先问 InvokeListener；要等权限时这次调用先不执行，授权后由 PermissionManager 执行。
 */
public class TakePhotoInvocationHandler implements InvocationHandler {

    private final InvokeListener listener;
    private TakePhoto delegate;

    private TakePhotoInvocationHandler(InvokeListener listener) {
        this.listener = listener;
    }

    public static TakePhotoInvocationHandler of(InvokeListener listener) {
        return new TakePhotoInvocationHandler(listener);
    }

    public Object bind(TakePhoto delegate) {
        this.delegate = delegate;
        return Proxy.newProxyInstance(TakePhoto.class.getClassLoader(), new Class<?>[]{TakePhoto.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        InvokeParam param = new InvokeParam(delegate, method, args);
        // Any verdict other than WAIT runs the call at once. WAIT returns null and leaves the
        // captured call with the listener's owner.
        if (PermissionManager.TPermissionType.WAIT.equals(listener.invoke(param))) {
            return null;
        }
        return param.invoke();
    }
}
