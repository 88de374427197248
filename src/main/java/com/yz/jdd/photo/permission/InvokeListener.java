package com.yz.jdd.photo.permission;

import com.yz.jdd.photo.model.InvokeParam;

/**
 * 页面在 TakePhoto 的每次调用前检查权限：返回 WAIT 时页面存下这次调用，授权结果到来后交给 PermissionManager。
 */
public interface InvokeListener {

    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
