/*
 * Runs start-up as steps joined by callbacks and bus events. start sends the device facts and
 * compares the returned H5 module versions with the recorded ones. It then either hands the
 * changed modules to the view or goes straight to onH5Unzipped, whose permission request can lead
 * to proceed. proceed routes to the update prompt, the home screen or login, reading the launch
 * answer kept in a field; if that answer hasn't arrived yet, proceed runs start again. When
 * offline, start only registers a network callback that posts an event once a network appears.
 */
package presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taldarel.permissions.PermissionHelper;
import com.taldarel.permissions.PermissionListener;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.model.H5Module;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.response.Response_launch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bus.Tracker;
import contract.LaunchView;
import mvp.BasePresenter;
import util.PrefUtil;

/**
 * 启动：向服务端要最新版本和 H5 模块（版本与 pref "h5Module" 不同的模块交给界面下载、校验、解压），
 * 然后申请电话权限（语音播报要用），之后 proceed：有新版本去升级提示，否则会话有效进首页，无效去登录。
 * 没有网络时等待连接，连上后发 "event_connection_success"；权限允许后发 "event_permission_success"。
 */
public class LaunchPresenter implements BasePresenter {

    private final LaunchView view;
    /**
     * Null until the launch call succeeds; proceed treats null as a sign that start has to run
     * again.
     */
    private Response_launch launch;

    public LaunchPresenter(LaunchView view) {
        this.view = view;
    }

    public void start() {
        // With no recorded module versions, the view's copyAssert runs before anything else.
        if (localVersions().isEmpty()) {
            view.copyAssert();
        }
        // getNetWorkType gives "NONE" when offline. The request is skipped, and nothing more
        // happens here until the connection event is posted.
        if ("NONE".equals(view.getNetWorkType())) {
            view.showLoading("网络未连接，正在等待网络...");
            waitForConnection();
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("appVersion", view.getAppVersion());
        device.addProperty("imei", view.getIMEI());
        device.addProperty("guid", view.getGUID());
        device.addProperty("lat", view.getLat());
        device.addProperty("lon", view.getLon());
        device.addProperty("netWorkType", view.getNetWorkType());
        device.addProperty("sysVersion", view.getSysVersion());
        device.addProperty("deviceModel", view.getDeviceModel());
        RequestSender.launch(device, new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                launch = (Response_launch) response.getResultObject();
                // An empty guid from the server leaves the stored one untouched.
                if (!TextUtils.isEmpty(launch.getGuid())) {
                    PrefUtil.putString(MyApplication.application, "STRING_GUID", launch.getGuid());
                }
                Map<String, String> local = localVersions();
                List<H5Module> changed = new ArrayList<>();
                if (launch.getH5Modules() != null) {
                    for (H5Module module : launch.getH5Modules()) {
                        // A module counts as changed when its version differs from the stored one,
                        // including when its name has no stored version (get returns null, so
                        // equals is false). Example: stored {"home":"1.2"}, with the server
                        // sending home 1.3 and order 1.0, marks both as changed.
                        if (!module.getVersion().equals(local.get(module.getName()))) {
                            changed.add(module);
                        }
                    }
                }
                // With every module current, the download step is skipped and the permission step
                // follows at once.
                if (changed.isEmpty()) {
                    onH5Unzipped();
                } else {
                    view.downLoadH5Model(changed);
                }
            }

            @Override
            public void onFail(Response_Base response) {
                view.showErrorDialog(response.getMsg());
            }

            @Override
            public void onNeedLogin(String msg) {
                view.showErrorDialog(msg);
            }
        });
    }

    /** The modules are in place: the phone permission is asked for before going on. */
    public void onH5Unzipped() {
        // the launch screen is the view
        PermissionHelper.with((Activity) view).permission(Manifest.permission.READ_PHONE_STATE).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> permissions, boolean isAll) {
                // Granting only posts the permission event; proceed is not called on this path.
                Tracker.getInstance().post("event_permission_success", "");
            }

            @Override
            public void noPermission(List<String> permissions, boolean never) {
                // without it the app still works, only the voice announcements stay silent
                proceed();
            }
        });
    }

    /** Goes on from the launch: before the server has answered, asks it again. */
    public void proceed() {
        if (launch == null) {
            start();
            return;
        }
        AppVersion appVersion = launch.getAppVersion();
        // An available update takes precedence over the session check, and the autoLogin flag is
        // passed along with it.
        if (appVersion != null) {
            view.showVersionUpdate(appVersion, appVersion.getAddress(), launch.getAutoLogin());
        } else if ("true".equals(launch.getAutoLogin())) {
            view.startMainActivity();
            view.close();
        } else {
            view.startLoginActivity();
            view.close();
        }
    }

    private static Map<String, String> localVersions() {
        String stored = PrefUtil.getString(MyApplication.application, "h5Module", "");
        // An empty pref gives null here, and Gson also returns null for the JSON text "null". Both
        // cases become an empty map, so callers never get null.
        Map<String, String> versions = TextUtils.isEmpty(stored) ? null
                : new Gson().<Map<String, String>>fromJson(stored, new TypeToken<Map<String, String>>() { }.getType());
        return versions == null ? new HashMap<String, String>() : versions;
    }

    private void waitForConnection() {
        final ConnectivityManager manager = (ConnectivityManager) MyApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // The callback unregisters itself on the first available network, so each wait posts the
        // event once. Each call of waitForConnection registers a new callback.
        manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                manager.unregisterNetworkCallback(this);
                Tracker.getInstance().post("event_connection_success", "");
            }
        });
    }
}
