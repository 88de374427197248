/*
 * Runtime permission requests through a builder: with(activity), then permission(...), then
 * request(listener). request first checks that each named permission is declared in the manifest,
 * then asks only those not yet granted; if none is missing the listener hears at once, otherwise a
 * headless PermissionFragment is added to the activity, makes the system request and reports from
 * its result callback. isGranted checks without asking, and openSettings opens the app's details
 * page for manual granting.
 */
package com.taldarel.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动态权限申请：PermissionHelper.with(activity).permission(...).request(listener)
 */
public final class PermissionHelper {

    /**
     * The one request code used; the result handler does not check it, since each fragment makes a
     * single request.
     */
    private static final int REQUEST_CODE = 1025;

    private final Activity activity;
    /**
     * With none set, request still runs checkManifest and then reports an empty list as fully
     * granted.
     */
    private String[] permissions = new String[0];

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * 申请尚未允许的权限，结果回调给 listener；清单文件未注册的权限抛出 ManifestPermissionException
     */
    public void request(PermissionListener listener) {
        // Runs before anything is asked, so an undeclared permission throws instead of reaching
        // the system dialog.
        checkManifest(activity, permissions);
        List<String> all = Arrays.asList(permissions);
        List<String> asked = new ArrayList<>();
        for (String permission : all) {
            if (!isGranted(activity, permission)) {
                asked.add(permission);
            }
        }
        if (asked.isEmpty()) {
            // true: every permission asked for is already granted.
            listener.hasPermission(all, true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.all = all;
        fragment.listener = listener;
        // commitAllowingStateLoss lets the add proceed after the activity saved its state;
        // executePendingTransactions attaches the fragment now, which requestPermissions needs.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
        // Only the missing permissions are asked, while the fragment keeps the full list so the
        // result can include the ones granted before.
        fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * true only when every given permission is granted to this process; an empty argument list
     * returns true.
     */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 打开应用详情设置页，由用户手动授予权限
     */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private static void checkManifest(Context context, String[] permissions) {
        String[] declared;
        try {
            declared = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            declared = null;
        }
        // An app that declares no permissions at all throws with a null permission name.
        if (declared == null || declared.length == 0) {
            throw new ManifestPermissionException(null);
        }
        List<String> list = Arrays.asList(declared);
        for (String permission : permissions) {
            if (!list.contains(permission)) {
                throw new ManifestPermissionException(permission);
            }
        }
    }

    /**
     * 无界面的 Fragment，代为申请权限并接收系统的结果
     */
    public static class PermissionFragment extends Fragment {

        List<String> all;
        PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removes itself first, since each fragment serves one request only.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> answered = Arrays.asList(permissions);
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String permission : all) {
                int i = answered.indexOf(permission);
                // A permission absent from the answer, either granted before asking or dropped
                // when the system returns empty arrays after an interrupted request, is checked
                // again directly.
                if (i < 0 ? isGranted(getActivity(), permission)
                        : grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    // 拒绝后系统不再给出申请理由，即用户选择了不再询问
                    never |= !getActivity().shouldShowRequestPermissionRationale(permission);
                }
            }
            // Example: asking CAMERA and ACCESS_FINE_LOCATION with location refused gives
            // hasPermission([CAMERA], false), then noPermission([ACCESS_FINE_LOCATION], never); if
            // both are refused only noPermission is called.
            if (!granted.isEmpty()) {
                listener.hasPermission(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                listener.noPermission(denied, never);
            }
        }
    }
}
