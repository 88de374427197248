package com.taldarel.permissions;

import java.util.List;

/**
 * 权限请求结果回调接口
 */
public interface PermissionListener {

    /**
     * 允许的权限回调
     * @param permissions         权限
     * @param isAll               是否全部允许
     */
    void hasPermission(List<String> permissions, boolean isAll);

    /**
     * 拒绝的权限回调
     * @param permissions              权限
     * @param never                    是否选择拒绝后不再询问
     */
    void noPermission(List<String> permissions, boolean never);
}
