/*
 * Decides from a TakePhoto method's name which runtime permissions a call needs, asks for any that
 * are missing and later turns the user's answer into a verdict. checkPermission returns WAIT after
 * raising the request under REQUEST_CODE. The page passes the outcome to
 * onRequestPermissionsResult, then hands that verdict and its stored InvokeParam to
 * handlePermissionsResult, which replays the call or reports failure. No state is kept here, so
 * the page holds the waiting call.
 */
package com.yz.jdd.photo.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.yz.jdd.photo.app.TakePhoto;
import com.yz.jdd.photo.model.InvokeParam;
import com.yz.jdd.photo.model.TContextWrap;
import com.yz.jdd.photo.model.TImage;
import com.yz.jdd.photo.model.TResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * TakePhoto 调用前的权限：拍照要相机权限，Android 10 以下拍照和选图还要存储权限。
 */
public class PermissionManager {

    /**
     * Tags requests made here so onRequestPermissionsResult can tell them apart from other
     * permission results the page receives.
     */
    private static final int REQUEST_CODE = 2000;

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED
    }

    /** 缺权限时向用户申请并返回 WAIT。 */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String name = method.getName();
        List<String> needed = new ArrayList<>();
        if (name.startsWith("onPickFromCapture")) {
            needed.add(Manifest.permission.CAMERA);
        }
        // Names starting with onPickFromCapture also start with onPick, so below Android 10 a
        // capture needs both camera and storage permissions, while any method without the onPick
        // prefix needs nothing.
        if (name.startsWith("onPick") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (needed.isEmpty()) {
            return TPermissionType.NOT_NEED;
        }
        // Before Android 6, permissions are granted at install and Activity has no
        // checkSelfPermission or requestPermissions, so the check stops here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return TPermissionType.GRANTED;
        }
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        // Asks only for what is missing; if camera is already granted, only storage is requested.
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    /** 不是这里申请的权限结果为 NOT_NEED。 */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return TPermissionType.NOT_NEED;
        }
        // An empty result array counts as a refusal.
        if (grantResults.length == 0) {
            return TPermissionType.DENIED;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /** 授权后执行等着的调用；被拒绝时告诉用户，并交给 takeFail。 */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
        if (invokeParam == null) {
            return;
        }
        // WAIT and NOT_NEED fall through and do nothing.
        if (TPermissionType.GRANTED.equals(type)) {
            try {
                invokeParam.invoke();
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        } else if (TPermissionType.DENIED.equals(type)) {
            String msg = "没有获得相机或存储权限，无法继续";
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            listener.takeFail(new TResult(new ArrayList<TImage>()), msg);
        }
    }
}
