/*
 * Hosts a web page that is loaded from the launching intent's URL and answers the calls its script
 * makes to native handlers by name. Those handlers cover photo capture and picking, viewing,
 * uploading and saving images, Alipay sign-in and payment, Wi-Fi scanning and network
 * provisioning, title bar and back-key control, opening further pages, and app reset. init reads
 * the intent and builds the views, then initWebView configures the web view and registers the
 * handlers. A handler whose answer comes later parks its CallBackFunction in a per-API field, and
 * the activity result, TakePhoto listener, bus event or Handler message that finishes the work
 * replies through that field. Signals to the page travel as javascript: URLs that trigger AppUtil
 * events.
 */
package com.yz.jdd.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.taldarel.permissions.PermissionListener;
import com.taldarel.permissions.PermissionHelper;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.activity.PhotoViewActivity;
import com.yz.jdd.base.entity.Image;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.help.HelpActivity;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.scan.view.ScanActivity;
import com.yz.jdd.module.upgrade.DownLoadDialogActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.ResponseCallback2;
import com.yz.jdd.network.response.Response_upgrade;
import com.yz.jdd.photo.app.TakePhoto;
import com.yz.jdd.photo.app.TakePhotoImpl;
import com.yz.jdd.photo.compress.CompressOptions;
import com.yz.jdd.photo.entity.Compress;
import com.yz.jdd.photo.entity.Crop;
import com.yz.jdd.photo.entity.MaxSize;
import com.yz.jdd.photo.entity.Photo;
import com.yz.jdd.photo.model.CropOptions;
import com.yz.jdd.photo.model.InvokeParam;
import com.yz.jdd.photo.model.LubanOptions;
import com.yz.jdd.photo.model.TContextWrap;
import com.yz.jdd.photo.model.TImage;
import com.yz.jdd.photo.model.TResult;
import com.yz.jdd.photo.model.Upload;
import com.yz.jdd.photo.permission.InvokeListener;
import com.yz.jdd.photo.permission.PermissionManager;
import com.yz.jdd.photo.permission.TakePhotoInvocationHandler;
import com.yz.jdd.photo.utils.TImageFiles;
import com.yz.jdd.photo.utils.TUtils;
import com.yz.jdd.service.PlayerMusicService;
import com.yz.jdd.webview.download.DataCleanManager;
import com.yz.jdd.webview.download.FetchUtil;
import com.yz.jdd.webview.download.H5DownFileUtils;
import com.yz.jdd.webview.entity.PayResult;
import com.yz.jdd.webview.entity.UserInfo;
import com.yz.jdd.webview.net.H5Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.voice.OrderItem;
import app.voice.SpeechManager;

import callback.EventCallback;

import lifecycle.LifecycleEvent;

import wifi.WifiUtil;

import smartconfig.SmartConfig;

import strings.StringUtil;

import bus.BusEvent;
import bus.Tracker;

import util.AppInfoUtil;
import util.AuthResult;
import util.FileProviderUtil;
import util.FileUtil;
import util.JsonUtil;
import util.LogUtil;
import util.PrefUtil;

import dialog.CommonDialog;
import dialog.TopTipDialog;

/**
 * The two interfaces let the TakePhoto helper report back here: TakeResultListener delivers
 * capture and pick outcomes to takeSuccess, takeFail and takeCancel, and InvokeListener routes
 * each helper call through invoke for a permission check first.
 */
public class H5BridgeActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {
    ImageView back;
    TextView title;
    TextView rightTextView;
    ImageView close_web;
    RelativeLayout top_bar;
    /**
     * Read from the boolean extra "intent" in init; when false the top bar is left at whatever
     * visibility the layout gives it.
     */
    boolean showTopbar;

    LinearLayout loading_layout;

    /**
     * The page URL from the "h5_web_url" extra; the "event_event_load_url" broadcast reloads this
     * same URL.
     */
    private String main_url = "";
    public static final String TAG = "zx";
    private BridgeWebView webview;
    private LinearLayout errorLayout;
    /**
     * Set by showErrorPage and cleared only when the user taps the error layout; while it is true,
     * onPageFinished leaves the error view showing and the back key falls through to the default
     * handling.
     */
    private boolean isErrorPage;//是否有错误界面
    /**
     * Set by the page through setBackOption; when true, both the back button and the back key send
     * BACK_EVENT to the page instead of navigating the web view history.
     */
    private boolean control;

    /**
     * Created lazily by getTakePhoto, which onCreate calls first, so handlers that read this field
     * directly find it already set.
     */
    private TakePhoto takePhoto;
    /**
     * The TakePhoto call held back while a system permission prompt is open;
     * onRequestPermissionsResult hands it back to PermissionManager once the user answers.
     */
    private InvokeParam invokeParam;
    /**
     * Each of these fields holds the one pending page callback for its API; a second call of the
     * same API before the first finishes overwrites it, so only the latest caller receives the
     * answer.
     */
    private CallBackFunction takePictureCallBackFunction;
    private CallBackFunction selectPictureCallBackFunction;
    private CallBackFunction photoviewCallBackFunction;
    private CallBackFunction uploadPictureCallBackFunction;
    private CallBackFunction savePictureCallBackFunction;
    private CallBackFunction authV2CallBackFunction;
    private CallBackFunction payV2CallBackFunction;


    private Intent intent;
    /**
     * The what-code for payment results in mHandler; authorization results use 1, so the two
     * values must stay different for handleMessage to tell them apart.
     */
    private static final int SDK_PAY_FLAG = 2;
    private IntentFilter intentFilter;
    /**
     * Listens for the "updateH5Page" action; registered in onCreate and unregistered in onDestroy.
     */
    private MyRecriver myRecriver;
    /**
     * At most one provisioning session runs at a time: startBroadcast stops the previous one
     * before creating a new one, and stopBroadcast and onDestroy stop it.
     */
    SmartConfig smartConfig;
    private CallBackFunction scanCallBackFunction;

    /**
     * Records which picture API started the current TakePhoto flow, and takeSuccess and takeFail
     * use it as the API name in their replies; being static, it is shared by every instance of
     * this activity.
     */
    private static String apiName;
    /**
     * The edit box and button form a manual URL loader; the scan button opens the scanner on its
     * own.
     */
    private EditText editText;
    private Button button;
    private Button scan;

    /**
     * Holds the permission rationale banner while a request is open; dismissTopDialog hides it and
     * drops the reference, so a second dismiss does nothing.
     */
    private TopTipDialog topDialog = null;//权限提示


    /**
     * The API names checkApi reports as supported; it is filled at the start of initWebView, and a
     * name missing from here gets "-1" from checkApi even when a handler for it exists.
     */
    private List<String> apiQueue = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the TakePhoto helper and lets it restore its saved state before super.onCreate,
        // so a capture interrupted by process death can still finish and the takePhoto field is
        // set before any handler uses it.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Gives a white status bar with dark icons and keeps the content below it through
        // fitsSystemWindows.
        ImmersionBar.with(this).reset().
                transparentStatusBar().
                statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.01f)
                .flymeOSStatusBarFontColor(R.color.black_transparent)
                .fitsSystemWindows(true).
                supportActionBar(false).
                addTag("tag")
                .getTag("tag")
                .init();
        setContentView(R.layout.activity_h5_bridge_web);
        AndroidBug5497Workaround.assistActivity(this);
        // Views and handlers are set up before the receiver is registered, so a broadcast that
        // arrives at once finds webview already assigned.
        init();

        // Picks up "updateH5Page" broadcasts, which MyRecriver turns into page events or a reload.
        myRecriver = new MyRecriver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("updateH5Page");
        registerReceiver(myRecriver, intentFilter);
    }


    /**
     * 初始化
     */
    private void init() {
        //接收登录之后的sessionId 如果不一样存进去
        String sessionId = getIntent().getStringExtra("sessionId");
        // The stored session id is replaced only when the extra differs and is non-empty; for
        // example, with "abc" stored and no extra, the comparison with null fails but the empty
        // check skips the write, so "abc" stays.
        if (!PrefUtil.getString(H5BridgeActivity.this, "sessionId", "").equals(sessionId)) {
            if (!TextUtils.isEmpty(sessionId)) {
                PrefUtil.putString(H5BridgeActivity.this, "sessionId", sessionId);
            }
        }
        loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
        // Any non-empty "loading" extra hides the loading overlay at once; otherwise it stays
        // until onPageFinished or the page's hideSplash call.
        String loading = getIntent().getStringExtra("loading");
        if (!TextUtils.isEmpty(loading)) {
            loading_layout.setVisibility(View.GONE);
        }
        editText = (EditText) findViewById(R.id.edit);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box is ignored; otherwise the fixed query is appended to the typed
                // text, so "a/b.html" loads as "a/b.html?android=4.1&statusBarHeight=40".
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    webview.loadUrl(editText.getText().toString() + "?android=4.1&statusBarHeight=40");
                }
            }
        });
        scan = (Button) findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the scanner without a request code, so its result goes nowhere; only the
                // page's scan API routes a result back through onActivityResult.
                Intent scanqr = new Intent(H5BridgeActivity.this, ScanActivity.class);
                startActivity(scanqr);
            }
        });
        top_bar = (RelativeLayout) findViewById(R.id.top_bar);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same back logic as onKeyDown, except that this path does not check isErrorPage.
                if (control) {
                    webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.BACK_EVENT);");
                } else {
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finish();
                    }
                }

            }
        });
        close_web = (ImageView) findViewById(R.id.close_web);
        close_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.title);
        rightTextView = (TextView) findViewById(R.id.right);
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right-hand menu only signals the page; what the menu does is up to the page
                // script.
                webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);");
            }
        });

        // The bus callbacks use webview only when an event fires, so registering them before
        // webview is assigned below works.
        registerRxBusEvents();

        webview = (BridgeWebView) findViewById(R.id.webview);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag before reload lets the next onPageFinished hide the error
                // layout again.
                isErrorPage = false;
                webview.reload();
            }
        });

        intent = getIntent();
        main_url = intent.getStringExtra("h5_web_url");
        Log.e("tom", "h5 main_url==" + main_url);
        // The top bar is only ever made visible here; when the extra is absent it is left as the
        // layout defines it.
        showTopbar = intent.getBooleanExtra("intent", false);
        if (showTopbar) {
            top_bar.setVisibility(View.VISIBLE);
        }
        initWebView();
    }


    /**
     * 加载网页
     */
    private void initWebView() {
        // Fills the support list that checkApi answers from, before any handler is registered.
        apiQueue.add("takePicture");
        apiQueue.add("selectPicture");
        apiQueue.add("viewPicture");
        apiQueue.add("uploadPicture");
        apiQueue.add("logout");
        apiQueue.add("getUserInfo");
        apiQueue.add("exitApp");
        apiQueue.add("sendHttpRequest");
        apiQueue.add("dial");
        apiQueue.add("login");
        apiQueue.add("setTitle");
        apiQueue.add("setOptionMenu");
        apiQueue.add("showOptionMenu");
        apiQueue.add("hideOptionMenu");
        apiQueue.add("pushWindow");
        apiQueue.add("popWindow");
        apiQueue.add("setBackOption");
        apiQueue.add("openApp");
        apiQueue.add("testVoiceBroadcast");
        apiQueue.add("savePicture");
        apiQueue.add("scan");
        apiQueue.add("authV2");
        apiQueue.add("tradePay");
        apiQueue.add("getNearbyWIFI");
        apiQueue.add("startBroadcast");
        apiQueue.add("stopBroadcast");
        apiQueue.add("getAppVersion");
        apiQueue.add("upgradeApp");
        apiQueue.add("openDetectVoiceRight");
        apiQueue.add("updateNativePage");
        apiQueue.add("setServerUrl");
        apiQueue.add("removeH5Source");
        apiQueue.add("resetAll");
        apiQueue.add("downLoadH5Source");
        apiQueue.add("hideSplash");
        apiQueue.add("writeLogToApp");
        apiQueue.add("openWifi");
        apiQueue.add("shardBySystem");
        apiQueue.add("gotoWallet");

        //自定义client
        webview.setWebViewClient(new MyWebViewClient(webview));

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.i(TAG, "onReceivedTitle:title ------>" + title);
                // A title containing "404", such as "404 Not Found", is treated as a load failure
                // even though no network error was reported.
                if (title.contains("404")) {
                    showErrorPage();
                }
            }
        });

        WebSettings webSettings = webview.getSettings();
        // Plain file access stays on for local H5 bundles, while script in file: pages is kept
        // from reading other file or web origins.
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Every load skips the HTTP cache, so changes on the server show up on the next load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setSupportMultipleWindows(false); // 不支持多窗口
        String userAgentString = webview.getSettings().getUserAgentString();
        // Adds app markers to the user agent so page script and servers can tell they run inside
        // this app.
        webview.getSettings().setUserAgentString(userAgentString + ";androidapp/cross-bmios;webJSY/1.0.0");
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // A fixed 100% text zoom keeps the system font scale from resizing the page layout. The
        // page load and every handler registration that follow happen in this same main-thread
        // call.
        webSettings.setTextZoom(100);

        //加载网页
        webview.loadUrl(main_url);

        /**
         * 退出登录
         */
        webview.registerHandler("logout", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // Tells the server to log out first; the app-side cleanup and the reply to the
                // page happen only in onSuccess.
                H5Subscription.h5LogoutSubscription(new ResponseCallback() {
                    @Override
                    public void onSuccess(Response_Base responseBase) {
                        // Resets the "string_movekoubei" flag to "0" and posts "event_302_code" on
                        // the Tracker bus before opening the login screen.
                        PrefUtil.putString(H5BridgeActivity.this, "string_movekoubei", "0");
                        Tracker.getInstance().post("event_302_code", "");
                        Intent goLogin = new Intent(H5BridgeActivity.this, LoginActivity.class);
                        // CLEAR_TOP removes activities above an existing LoginActivity; the
                        // "logout" extra marks the launch as coming from a logout.
                        goLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goLogin.putExtra("logout", "1");
                        startActivity(goLogin);
                        Response_Base baseResponse = new Response_Base<>();
                        baseResponse.setCode("0");
                        baseResponse.setSuccess(true);
                        baseResponse.setResultObject(null);
                        HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "logout", baseResponse, function);
                    }

                    @Override
                    public void onFail(Response_Base responseBase) {
                        // A null failure response gets no reply at all, so the page callback never
                        // fires in that case.
                        if (responseBase == null) {
                            return;
                        }
                        HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, "logout", "", function);
                    }

                    @Override
                    public void onNeedLogin(String usertkn) {

                    }
                });
            }
        });


        /**
         * 跳转登录
         */
        webview.registerHandler("login", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Opens login the same way logout does, but without a server call and without a
                // reply to the page.
                Tracker.getInstance().post("event_302_code", "");
                Intent login = new Intent(H5BridgeActivity.this, LoginActivity.class);
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                login.putExtra("logout", "1");
                startActivity(login);
            }
        });


        /**
         * 播报
         */
        webview.registerHandler("testVoiceBroadcast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Speaks the "text" field. No reply is sent in any branch.
                    JsonObject j = HostJsScope.Json2JsonObject(data);
                    if (j != null) {
                        if (j.get("text") != null) {
                            String text = j.get("text").getAsString() + "";
                            OrderItem speech = new OrderItem();
                            speech.setContent(text);
                            // Without READ_PHONE_STATE the text is silently not queued; the same
                            // check guards the fallback below.
                            if (PermissionHelper.isGranted(H5BridgeActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                                SpeechManager.getInstance(H5BridgeActivity.this.getApplicationContext()).submit(speech, SpeechManager.PlayMode.QUEUED);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the data, such as a payload that is not JSON,
                    // falls back to a fixed confirmation phrase queued the same way.
                    e.printStackTrace();
                    OrderItem speech = new OrderItem();
                    speech.setContent("语音播报成功");

                    if (PermissionHelper.isGranted(H5BridgeActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        try {
                            LogUtil.info("=== SpeechUtilOffline play Content:" + speech.getContent());
                            SpeechManager.getInstance(H5BridgeActivity.this.getApplicationContext()).submit(speech, SpeechManager.PlayMode.QUEUED);
                        } catch (Exception playError) {
                            playError.printStackTrace();
                        }
                    }
                }
            }
        });


        /**
         * 退出应用，回到桌面
         */
        webview.registerHandler("exitApp", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Brings up the home screen; this activity is not finished and stays in the
                // background task.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            }
        });

        /**
         * 扫码
         */
        webview.registerHandler("scan", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                // Empty data returns with no reply and no stored callback.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                // Stored before the permission request because either outcome, and later
                // onActivityResult, replies through this field.
                scanCallBackFunction = function;
                PermissionHelper.with(H5BridgeActivity.this).permission(Manifest.permission.CAMERA)
                        .request(new PermissionListener() {
                            @Override
                            public void hasPermission(List<String> permissions, boolean isAllGranted) {
                                dismissTopDialog();
                                Intent scanqr = new Intent(H5BridgeActivity.this, ScanActivity.class);
                                JsonObject j = HostJsScope.Json2JsonObject(data);
                                if (j != null) {
                                    if (j.get("title") != null) {
                                        String title = j.get("title").getAsString() + "";
                                        scanqr.putExtra("title", title);
                                    }
                                    if (j.get("text") != null) {
                                        String text = j.get("text").getAsString() + "";
                                        scanqr.putExtra("text", text);
                                    }
                                }
                                scanqr.putExtra("from", "H5BridgeActivity");
                                // Request code 5 is what onActivityResult checks, together with
                                // result code 5 set by the scanner.
                                startActivityForResult(scanqr, 5);
                            }

                            @Override
                            public void noPermission(List<String> permissions, boolean isAllNeverAsk) {
                                dismissTopDialog();

                                // Code "11" means the camera permission was refused;
                                // onActivityResult also uses "11" when a scan returns no code.
                                HostJsScope.h5PostLocalCallBack(webview, "11", "未开启摄像头权限", false, "scan", null, scanCallBackFunction);
                            }
                        });
                // The rationale banner goes up only when the permission is not yet granted, and
                // both listener branches dismiss it.
                if (!PermissionHelper.isGranted(H5BridgeActivity.this, Manifest.permission.CAMERA)) {
                    showTopDialog("为了您能正常使用【扫码】功能，需向您申请相机权限。如果不允许，您将无法使用扫码功能。");
                }
            }
        });


        /**
         * 拨打
         */
        webview.registerHandler("dial", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Empty data, data that is not an object, or a missing "mobile" field all return
                // without a reply.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("mobile") != null) {
                        try {
                            String mobile = j.get("mobile").getAsString() + "";

                            // ACTION_DIAL only fills in the number in the dialer, so no call
                            // permission is needed; the reply "0" means the dialer was started,
                            // not that a call was made.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            Response_Base responseBase = new Response_Base<>();
                            responseBase.setCode("0");
                            responseBase.setSuccess(true);
                            responseBase.setResultObject(null);
                            HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "dial", responseBase, function);
                        } catch (Exception e) {
                            // If starting the dialer throws, for example when no app handles the
                            // intent, a toast is shown and the page gets no reply.
                            Toast.makeText(H5BridgeActivity.this, "暂不支持", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        /**
         * 请求接口
         */
        webview.registerHandler("sendHttpRequest", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The whole request is handed to HostJsScope.resultCallBack together with the
                // callback, which answers the page from there.
                HostJsScope hostJsScope = new HostJsScope();
                Log.e("tom", "------ sendHttpRequest:data==>" + data);
                hostJsScope.resultCallBack(webview, "sendHttpRequest", data, function);
            }
        });

        /**
         * 取用户信息
         */
        webview.registerHandler("getUserInfo", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                UserInfo userInfo = new UserInfo();
                // Answers at once with the stored session id; no network call is made.
                userInfo.setSessionId(PrefUtil.getString(H5BridgeActivity.this, "sessionId"));
                HostJsScope.h5PostLocalCallBack(webview, "0", "获取用户信息", true, "getUserInfo", userInfo, function);
            }
        });


        /**
         * 拍照
         */
        webview.registerHandler("takePicture", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // Compression settings are applied before the capture starts, so TakePhoto uses
                // them for the result of this capture.
                Photo photo = JsonUtil.fromJson(data, Photo.class);
                TakePhoto p = getTakePhoto();
                if (photo != null) {
                    Compress compress = photo.getCompress();
                    MaxSize maxSize = photo.getMaxSize();
                    // With neither limit given, compression is switched off, so takeSuccess falls
                    // back to the original path.
                    if (compress == null && maxSize == null) {
                        //不压缩
                        p.onEnableCompress(null, false);
                    } else {
                        LubanOptions.Builder builder = new LubanOptions.Builder();
                        if (maxSize != null && !TextUtils.isEmpty(maxSize.getWidth()) && !TextUtils.isEmpty(maxSize.getHeight())) {
                            // Both dimensions must be present and numeric; a value such as "abc"
                            // makes Integer.parseInt throw NumberFormatException.
                            builder.setMaxWidth(Integer.parseInt(maxSize.getWidth())).setMaxHeight(Integer.parseInt(maxSize.getHeight()));
                        }
                        if (compress != null) {
                            // The size limit is multiplied by 1024 before it is set, so a limit of
                            // 200 becomes 204800 together with the given unit.
                            builder.setMaxSize(compress.getSizeLimit() * 1024).setUnit(compress.getUnit());
                        }
                        CompressOptions options = CompressOptions.ofLuban(builder.create());
                        // Capture also enables pixel compression; the gallery path in
                        // selectPicture does not.
                        options.enablePixelCompress(true);
                        p.onEnableCompress(options, true);
                    }

                    Crop crop = photo.getCrop();
                    if (crop != null) {
                        CropOptions cropOptions = new CropOptions.Builder()
                                .setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio())
                                .setFormat(photo.getFormat())
                                .create();
                        LogUtil.debug(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
                        // With a crop spec, the photo is cropped to the given width and height
                        // ratio in the given format before takeSuccess sees it.
                        p.onPickFromCaptureWithCrop(TImageFiles.getTempFileUri(), cropOptions);
                    } else {
                        p.onPickFromCapture(TImageFiles.getTempFileUri());
                    }
                }
                // The callback and apiName are stored even when the data did not parse and no
                // capture was started, so the callback waits for the next TakePhoto result.
                takePictureCallBackFunction = function;
                apiName = "takePicture";
            }
        });

        /**
         * 选图
         */
        webview.registerHandler("selectPicture", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                // A timestamped file under temp on external storage whose URI is used only as the
                // crop output for a single gallery pick.
                File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                Uri imageUri = Uri.fromFile(file);
                Photo photo = JsonUtil.fromJson(data, Photo.class);
                if (photo != null) {
                    Compress compress = photo.getCompress();
                    MaxSize maxSize = photo.getMaxSize();
                    if (compress == null && maxSize == null) {
                        //不压缩
                        getTakePhoto().onEnableCompress(null, false);
                    } else {
                        LubanOptions.Builder builder = new LubanOptions.Builder();
                        if (maxSize != null && !TextUtils.isEmpty(maxSize.getWidth()) && !TextUtils.isEmpty(maxSize.getHeight())) {
                            builder.setMaxWidth(Integer.parseInt(maxSize.getWidth()));
                            builder.setMaxHeight(Integer.parseInt(maxSize.getHeight()));
                        }
                        if (compress != null) {
                            builder.setMaxSize(compress.getSizeLimit() * 1024).setUnit(compress.getUnit());
                        }
                        CompressOptions options = CompressOptions.ofLuban(builder.create());
                        getTakePhoto().onEnableCompress(options, true);
                    }

                    int maxNum = photo.getMaxNum();
                    // A maxNum above 1 opens multi-select with that limit, for example 3; 0 or 1
                    // picks a single image from the gallery.
                    if (maxNum > 1) {
                        Crop crop = photo.getCrop();
                        if (crop != null) {
                            LogUtil.debug(" crop mulitule pictures with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
                            CropOptions cropOptions = new CropOptions.Builder()
                                    .setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio())
                                    .setFormat(photo.getFormat())
                                    .create();
                            // Uses the takePhoto field directly, which onCreate has already set
                            // through getTakePhoto.
                            takePhoto.onPickMultipleWithCrop(maxNum, cropOptions);
                        } else {
                            getTakePhoto().onPickMultiple(maxNum);
                        }
                    } else {
                        Crop crop = photo.getCrop();
                        if (crop != null) {
                            LogUtil.debug(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
                            CropOptions cropOptions = new CropOptions.Builder()
                                    .setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio())
                                    .setFormat(photo.getFormat())
                                    .create();
                            // Only this branch uses imageUri, as the target of the cropped result.
                            takePhoto.onPickFromGalleryWithCrop(imageUri, cropOptions);
                        } else {
                            takePhoto.onPickFromGallery();
                        }
                    }

                }

                // Stored even when data did not parse, in the same way as takePicture.
                apiName = "selectPicture";
                selectPictureCallBackFunction = function;
            }
        });

        /**
         * 查看图片
         */
        webview.registerHandler("viewPicture", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Opens the viewer at the given index; the reply comes later from the
                // "event_imagepreview_result" bus event in registerRxBusEvents.
                Image image = JsonUtil.fromJson(data, Image.class);
                if (image != null) {
                    Intent intent = new Intent(H5BridgeActivity.this, PhotoViewActivity.class);
                    intent.putExtra("currentIndex", image.getCurrent());
                    intent.putStringArrayListExtra("files", image.getFiles());
                    startActivity(intent);

                    apiName = "viewPicture";
                    photoviewCallBackFunction = function;
                }
            }
        });

        /**
         * 上传图片
         */
        webview.registerHandler("uploadPicture", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.debug("upload data==== " + data);
                final Upload upload = JsonUtil.fromJson(data, Upload.class);
                // Without a target URL nothing happens and the page gets no reply.
                if (upload != null && !TextUtils.isEmpty(upload.getUrl())) {
                    uploadPictureCallBackFunction = function;
                    PermissionHelper.with(H5BridgeActivity.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .request(new PermissionListener() {
                                @Override
                                public void hasPermission(List<String> permissions, boolean isAllGranted) {
                                    // If only some of the storage permissions are granted, nothing
                                    // is uploaded and the callback stays pending.
                                    if (isAllGranted) {
                                        dismissTopDialog();
                                        // Uploads the listed files with the extra form data; the
                                        // outcome comes back as the "event_uploadpicture_result"
                                        // bus event.
                                        TUtils.uploadPictures(webview, upload.getUrl(), upload.getFile(), upload.getData());
                                        apiName = "uploadPicture";
                                    }
                                }

                                @Override
                                public void noPermission(List<String> permissions, boolean isAllNeverAsk) {
                                    dismissTopDialog();
                                    // Replies "-1" with a storage-permission message, then drops
                                    // the callback so a later bus event cannot answer this call.
                                    HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "uploadPicture", "", uploadPictureCallBackFunction);
                                    if (uploadPictureCallBackFunction != null) {
                                        uploadPictureCallBackFunction = null;
                                    }
                                }
                            });
                    if (!PermissionHelper.isGranted(H5BridgeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showTopDialog("为了您能正常上传身份证，完成身份认证等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
                    }
                }
            }
        });

        /**
         * 保存图片
         */
        webview.registerHandler("savePicture", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                // Empty data returns without storing the callback or replying.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("url") != null) {
                        final String url = j.get("url").getAsString() + "";
                        savePictureCallBackFunction = function;

                        // An empty "url" stores the callback and apiName but starts no download,
                        // so no reply follows.
                        if (!TextUtils.isEmpty(url)) {
                            saveImage(url);
                        }

                        apiName = "savePicture";
                    }
                }
            }
        });

        //选择支付方式
        webview.registerHandler("tradePay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Stored first so that payV2 and the SDK_PAY_FLAG case in mHandler can answer it.
                payV2CallBackFunction = function;
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("payType") != null) {
                        String payType = j.get("payType").getAsString() + "";

                        String orderInfo = j.get("orderInfo").getAsString() + "";

                        // Only "alipay" starts a payment; any other payType leaves the stored
                        // callback without a reply.
                        if ("alipay".equals(payType)) {
                            payV2(orderInfo);
                        }
                    }

                }
            }
        });

        //前往钱包页面
        webview.registerHandler("gotoWallet", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                JsonObject j = HostJsScope.Json2JsonObject(data);
                String walletId = "";
                if (j != null) {
                    if (j.get("walletId") != null) {
                        walletId = j.get("walletId").getAsString() + "";
                    }
                }
                // Neither branch opens a wallet or replies to the page: a wallet id shows an
                // unavailable toast, and its absence shows a missing-user-info toast.
                if (!TextUtils.isEmpty(walletId)) {
                    Toast.makeText(H5BridgeActivity.this, "暂不可用", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(H5BridgeActivity.this, "未获取用户信息", Toast.LENGTH_SHORT).show();
                }

            }
        });

        /**
         * 支付宝授权
         */
        webview.registerHandler("authV2", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The sign must be fetched from the server first; getSign then runs authV2 or
                // replies with a failure.
                authV2CallBackFunction = function;
                getSign();
            }
        });

        /**
         * 获取附近WIFI
         */
        webview.registerHandler("getNearbyWIFI", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // Wi-Fi scan results need location permission on Android, so both location
                // permissions are requested before scanning.
                PermissionHelper.with(H5BridgeActivity.this).permission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                        .request(new PermissionListener() {
                            @Override
                            public void hasPermission(List<String> permissions, boolean isAllGranted) {
                                if (isAllGranted) {
                                    dismissTopDialog();
                                    Log.e("tom", "------");
                                    // Scans only when Wi-Fi is on; otherwise a dialog offers the
                                    // Wi-Fi settings and the page gets no reply.
                                    if (WifiUtil.isWifiEnabled(H5BridgeActivity.this)) {
                                        List<ScanResult> scanResults = WifiUtil.filterScanResults(WifiUtil.getScanResults(WifiUtil.getWifiManager(H5BridgeActivity.this)));
                                        // A null scan list gives no reply; an empty list after
                                        // filtering replies "-1" below.
                                        if (scanResults != null) {
                                            List<String> ssids = new ArrayList<>();
                                            for (ScanResult scanResult : scanResults) {
                                                ssids.add(scanResult.SSID);
                                            }
                                            // Replies with just the SSID strings, in the order the
                                            // filtered scan list gives them.
                                            if (ssids.size() > 0) {
                                                HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "getNearbyWIFI", ssids, function);
                                            } else {
                                                HostJsScope.h5PostLocalCallBack(webview, "-1", "未取到wif信息", false, "getNearbyWIFI", null, function);
                                            }
                                        }
                                    } else {
                                        final CommonDialog wifiDialog = new CommonDialog(H5BridgeActivity.this);
                                        wifiDialog.setMessage("请先开启手机Wi-Fi功能");
                                        wifiDialog.setPositiveButton("去开启", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                wifiDialog.dismiss();
                                            }
                                        });
                                        wifiDialog.show();
                                    }
                                }
                            }

                            @Override
                            public void noPermission(List<String> permissions, boolean isAllNeverAsk) {
                                dismissTopDialog();
                                // Refused location permission answers "-1" at once.
                                HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启wifi权限", false, "getNearbyWIFI", null, function);
                            }
                        });
                if (!PermissionHelper.isGranted(H5BridgeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showTopDialog("为了您能正常使用玛卡龙、快小盒相关功能，请向您申请【定位】功能以获取附近WIFI，完成配网工作，保证功能的正常使用！");
                }
            }
        });

        /**
         * 开始配网广播
         */
        webview.registerHandler("startBroadcast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The "content" field is itself a JSON string, for example
                // {"content":"{\"name\":\"n\",\"password\":\"p\"}"}, which is parsed a second time
                // for the network name and password.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("content") != null) {
                        Log.e("tom", "---1111content11111---");
                        String content = j.get("content").getAsString();
                        if (!TextUtils.isEmpty(content)) {
                            JsonObject wifi = HostJsScope.Json2JsonObject(content);
                            String name = wifi.get("name").getAsString() + "";
                            String password = wifi.get("password").getAsString() + "";
                            // Stops any earlier session before starting a new one, so only one
                            // provisioning broadcast runs at a time.
                            if (smartConfig != null) {
                                smartConfig.stop();
                            }
                            smartConfig = new SmartConfig(H5BridgeActivity.this);
                            smartConfig.start(name, password);
                        }
                    }
                }
            }
        });

        /**
         * 停止配网广播
         */
        webview.registerHandler("stopBroadcast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Safe to call when nothing has started; no reply is sent.
                if (smartConfig != null) {
                    smartConfig.stop();
                }
            }
        });

        /**
         * 打开语音权限检测页面
         */
        webview.registerHandler("openDetectVoiceRight", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Opens the help screen used for the voice-permission checks; no reply.
                Intent intent = new Intent(H5BridgeActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        /**
         * 启动手机已安装的APP
         */
        webview.registerHandler("openApp", new DefaultHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("url") != null) {
                        String url = j.get("url").getAsString() + "";
                        Response_Base responseBase = new Response_Base<>();
                        responseBase.setResultObject(null);
                        //支付宝接口：alipays || alipay
                        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(intent);
                                responseBase.setCode("0");
                                responseBase.setSuccess(true);
                                HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "openApp", responseBase, function);
                            } catch (Exception e) {
                                responseBase.setCode("-1");
                                responseBase.setSuccess(false);
                                // Starting the intent throws when no installed app handles the
                                // URL; the page then gets "-1".
                                HostJsScope.h5PostLocalCallBack(webview, "-1", "", true, "openApp", responseBase, function);
                            }
                        }
                    }
                }
            }
        });

        /**
         * 控制返回键
         */
        webview.registerHandler("setBackOption", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    // The flag stays set for the life of this activity until the page sends
                    // another value.
                    if (j.get("control") != null) {
                        control = j.get("control").getAsBoolean();
                    }
                }
            }
        });

        /**
         * 设置顶部标题
         */
        webview.registerHandler("setTitle", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Each field is optional and applied on its own, so a payload with only "color"
                // changes just the title colour.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);

                if (j != null) {
                    if (j.get("title") != null) {
                        String titleString = j.get("title").getAsString() + "";
                        title.setText(titleString);
                    }
                }
                if (j != null) {
                    if (j.get("background") != null) {
                        String background = j.get("background").getAsString() + "";
                        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and
                        // throws IllegalArgumentException on anything it cannot parse.
                        top_bar.setBackgroundColor(Color.parseColor(background));
                    }
                }
                if (j != null) {
                    if (j.get("color") != null) {
                        String color = j.get("color").getAsString() + "";
                        title.setTextColor(Color.parseColor(color));
                    }
                }

                if (j != null) {
                    // showClose true shows the close button, which finishes the activity; false
                    // hides it.
                    if (j.get("showClose") != null) {
                        boolean showClose = j.get("showClose").getAsBoolean();
                        if (showClose) {
                            close_web.setVisibility(View.VISIBLE);
                        } else {
                            close_web.setVisibility(View.GONE);
                        }

                    }
                }


            }
        });

        /**
         * 设置菜单
         */
        webview.registerHandler("setOptionMenu", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                // Sets only the text and colour; whether the menu shows is controlled by
                // showOptionMenu and hideOptionMenu.
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("title") != null) {
                        String content = j.get("title").getAsString() + "";
                        rightTextView.setText(content);
                    }
                }
                if (j != null) {
                    if (j.get("color") != null) {
                        String color = j.get("color").getAsString() + "";
                        rightTextView.setTextColor(Color.parseColor(color));
                    }
                }

            }
        });

        /**
         * 显示原生右上角菜单
         */
        webview.registerHandler("showOptionMenu", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // No reply is sent by this handler or by hideOptionMenu.
                rightTextView.setVisibility(View.VISIBLE);

            }
        });

        /**
         * 隐藏原生右上角菜单
         */
        webview.registerHandler("hideOptionMenu", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                rightTextView.setVisibility(View.GONE);
            }
        });

        /**
         * push WebView
         */
        webview.registerHandler("pushWindow", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.info(data);
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    // Opens the page in a new H5BridgeOtherActivity, copying title styling from
                    // param.title into intent extras.
                    Intent intent = new Intent(H5BridgeActivity.this, H5BridgeOtherActivity.class);
                    if (j.get("param") != null) {
                        JsonObject param = j.get("param").getAsJsonObject();
                        if (param != null) {
                            try {
                                // If param has no "title" object, or that object lacks title,
                                // background or color, the exception is caught and the new page
                                // gets "showTop" instead of the styling extras.
                                JsonObject title = param.get("title").getAsJsonObject();
                                if (title != null) {
                                    String titlename = title.get("title").getAsString() + "";
                                    if (!TextUtils.isEmpty(titlename)) {
                                        intent.putExtra("title", titlename);
                                    }

                                    String background = title.get("background").getAsString() + "";
                                    if (!TextUtils.isEmpty(background)) {
                                        intent.putExtra("background", background);
                                    }

                                    String color = title.get("color").getAsString() + "";
                                    if (!TextUtils.isEmpty(color)) {
                                        intent.putExtra("color", color);
                                    }
                                } else {
                                    intent.putExtra("showTop", "showTop");
                                }
                            } catch (Exception e) {
                                Log.e("tom", e.toString());
                                intent.putExtra("showTop", "showTop");
                            }

                        }
                    }

                    // suffixParams is joined with "&", so it is meant to follow a URL that already
                    // has a query, as local URLs do.
                    String append = "";
                    if (j.get("suffixParams") != null) {
                        append = j.get("suffixParams").getAsString() + "";
                    }

                    if (j.get("url") != null) {
                        String url = j.get("url").getAsString() + "";
                        if (!TextUtils.isEmpty(url)) {
                            String target = "";
                            if (j.get("target") != null) {
                                target = j.get("target").getAsString() + "";
                            }

                            // For target "local", a relative path such as "index.html" becomes a
                            // file URL inside the unzipped H5 folder, with the session id, status
                            // bar height, SDK level and server URL added as query parameters; any
                            // other target keeps the URL as given.
                            url = "local".equals(target) ? ("file://" + H5DownFileUtils._UPZIP_FOLDERPATH + url + "?s=" + PrefUtil.getString(H5BridgeActivity.this, "sessionId")
                                    + "&statusBarHeight=0&android=4.1&SDK=" + Build.VERSION.SDK_INT + "&url=" + PrefUtil.getString(H5BridgeActivity.this, "server_url", "https://app.merchant.example/")) : url;

                            intent.putExtra("h5_web_url", !TextUtils.isEmpty(append) ? (url + "&" + append) : url);
                            // The session id is passed along so the new activity's init can store
                            // it again.
                            intent.putExtra("sessionId", PrefUtil.getString(H5BridgeActivity.this, "sessionId"));

                            startActivity(intent);
                        }

                    }
                }

            }
        });
        apiQueue.add("popWindow");
        webview.registerHandler("popWindow", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Closes only this activity, returning to whatever lies below it; no reply.
                finish();
            }
        });

        /**
         * 获取当前应用版本
         */
        webview.registerHandler("getAppVersion", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Answers at once with the version that AppInfoUtil reports.
                HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "getAppVersion", AppInfoUtil.getAppVersion(H5BridgeActivity.this), function);
            }
        });

        /**
         * 升级
         */
        webview.registerHandler("upgradeApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The data is read as an upgrade response; without an appVersion nothing is shown
                // and no reply is sent.
                Response_upgrade response_upgrade = JsonUtil.fromJson(data, Response_upgrade.class);
                Log.e("data", data);
                if (response_upgrade != null) {
                    if (response_upgrade.getAppVersion() != null) {
                        AppVersion appVersion = response_upgrade.getAppVersion();
                        String url = appVersion.getAddress();
                        showVersionUpdate(appVersion, url);
                    }
                }
            }
        });

        /**
         * 检查接口是否存在
         */
        webview.registerHandler("checkApi", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // {"apiName":"scan"} answers "0" with find true; {"apiName":"foo"} answers "-1"
                // saying the API does not exist; a payload with no apiName or that is not an
                // object keeps the "bad data format" message.
                JsonObject j = HostJsScope.Json2JsonObject(data);
                boolean find = false;
                String code = "-1";
                String msg = "数据格式有问题";
                if (j != null) {
                    if (j.get("apiName") != null) {
                        String str = j.get("apiName").getAsString();
                        Log.i(TAG, "str:" + str);
                        find = false;
                        code = "-1";
                        msg = "接口不存在";
                        if (!TextUtils.isEmpty(str) && apiQueue.contains(str)) {
                            find = true;
                            code = "0";
                            msg = "支持该接口";
                        }
                    }
                }
                Response_Base responseBase = new Response_Base<>();
                responseBase.setResultObject(null);
                // The find flag travels as the success field of the reply, alongside an empty
                // Response_Base.
                HostJsScope.h5PostLocalCallBack(webview, code, msg, find, "checkApi", responseBase, function);
            }
        });

        /**
         * 唤醒手机系统的分享面板
         */
        webview.registerHandler("shardBySystem", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                File file = null;
                // The shared image is written to a new timestamped file in the public Pictures
                // folder.
                String imgSDPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/yz" + System.currentTimeMillis() + ".jpg";
                file = new File(imgSDPath);
                if (j != null) {

                    if (j.get("imageBase64Str") != null) {
                        String imageBase64Str = j.get("imageBase64Str").getAsString();
                        Log.e("tom", imageBase64Str);
                        // 去掉 data URI 前缀
                        String substring = imageBase64Str.substring(imageBase64Str.indexOf(",") + 1);
                        Log.e("tom", substring);
                        try {
                            // Everything up to and including the first comma is dropped, so
                            // "data:image/png;base64,AAAA" becomes "AAAA"; without a comma,
                            // indexOf gives -1 and the whole string is decoded.
                            byte[] decode = Base64.decode(substring.getBytes(), Base64.DEFAULT);
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                fileOutputStream.write(decode);
                            }
                            Log.e("tom", file.length() + "");
                        } catch (Exception e) {
                            Log.e("tom", e.toString());
                            e.printStackTrace();
                            // A decode or write failure returns before the share sheet opens, and
                            // the page gets no reply.
                            return;
                        }
                    }
                }
                Uri u = null;
                // Up to Android 6.0 a plain file URI is used; newer releases reject file URIs
                // passed to other apps, so a FileProvider content URI is built instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    u = Uri.fromFile(file);
                } else {
                    u = FileProvider.getUriForFile(H5BridgeActivity.this, FileProviderUtil.getAuthority(H5BridgeActivity.this), file);
                }

                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.putExtra(Intent.EXTRA_STREAM, u);//传输图片或者文件 采用流的方式
                share_intent.setType("image/*");//设置分享内容的类型
                share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share_intent, "");
                startActivity(chooser);

            }
        });

        /**
         * 打开WIFI设置
         */
        webview.registerHandler("openWifi", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Opens the system Wi-Fi settings without any reply.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        webview.registerHandler("hideSplash", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The page decides when the loading overlay goes away; onPageFinished also hides
                // it.
                loading_layout.setVisibility(View.GONE);
            }
        });

        /**
         * 接收H5日志，仅读取不做处理
         */
        webview.registerHandler("writeLogToApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("text") != null) {
                        String txt = j.get("text").getAsString() + "";
                    }
                }

            }
        });

        /**
         * 通知原生页面刷新
         */
        webview.registerHandler("updateNativePage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.error("amy--- H5 " + data);
                Intent intent = new Intent("updateNativePage");

                // The page name is found by substring match on the raw data, checked in this
                // order; data containing neither sends no broadcast.
                if (data.contains("newsPage")) {
                    intent.putExtra("page", "newsPage");
                    H5BridgeActivity.this.sendBroadcast(intent);
                } else if (data.contains("orderPage")) {
                    intent.putExtra("page", "orderPage");
                    H5BridgeActivity.this.sendBroadcast(intent);
                }
            }
        });


        /**
         * 手动设置服务地址
         */
        webview.registerHandler("setServerUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Runs only when HostJsScope.isAppPage accepts the current page URL, so other
                // pages cannot change the server.
                if (TextUtils.isEmpty(data) || !HostJsScope.isAppPage(H5BridgeActivity.this, webview.getUrl())) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("url") != null) {
                        String u = j.get("url").getAsString() + "";
                        if (!TextUtils.isEmpty(u)) {
                            // The preference writes come after the clean, so the new server URL
                            // and the emptied GUID are written once the clean has finished.
                            DataCleanManager.cleanApplicationData(H5BridgeActivity.this);
                            PrefUtil.putString(H5BridgeActivity.this, "server_url", u);
                            //清空session
                            PrefUtil.putString(H5BridgeActivity.this, "STRING_GUID", "");
                            Log.e("tom", "" + u);

                            // Killing the process makes the next start read the new server URL
                            // from scratch; no reply reaches the page.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }
            }
        });

        /**
         * 清除H5资源并退出
         */
        webview.registerHandler("removeH5Source", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Clears app data and ends the process at once, so the page gets no reply;
                // resetAll does the same.
                DataCleanManager.cleanApplicationData(H5BridgeActivity.this);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });


        /**
         * 重置
         */
        webview.registerHandler("resetAll", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                DataCleanManager.cleanApplicationData(H5BridgeActivity.this);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        /**
         * 下载H5资源
         */
        webview.registerHandler("downLoadH5Source", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Guarded by the same isAppPage check as setServerUrl.
                if (TextUtils.isEmpty(data) || !HostJsScope.isAppPage(H5BridgeActivity.this, webview.getUrl())) {
                    return;
                }
                JsonObject j = HostJsScope.Json2JsonObject(data);
                if (j != null) {
                    if (j.get("url") != null) {
                        String u = j.get("url").getAsString() + "";
                        if (!TextUtils.isEmpty(u)) {
                            // The download runs in FetchUtil; this handler does not reply.
                            FetchUtil.downLoadH5zip(u);
                        }

                    }
                }
            }
        });
    }

    /**
     * Fetches the Alipay auth sign from the server, then either runs authV2 or answers the stored
     * auth callback with a failure.
     */
    private void getSign() {

        showLoading("正在加载...");
        RequestSender.getAuthSign(new ResponseCallback2() {
            @Override
            public void onSuccess(Response_Base responseBase) {
                dismissLoading();
                // The result object is cast straight to String, so the server must return the sign
                // as a string.
                String sign = (String) responseBase.getResultObject();
                if (!TextUtils.isEmpty(sign)) {
                    authV2(sign);
                } else {
                    // An empty sign is reported as "-1" and the callback is dropped so mHandler
                    // cannot reply to it later.
                    HostJsScope.h5PostLocalCallBack(webview, "-1", "未获取到sign", true, "authV2", "", authV2CallBackFunction);
                    if (authV2CallBackFunction != null) {
                        authV2CallBackFunction = null;
                    }
                }

            }

            @Override
            public void onFail(Response_Base responseBase) {
                dismissLoading();
                // Uses the server's message when present and a default "no sign" message
                // otherwise.
                HostJsScope.h5PostLocalCallBack(webview, "-1", TextUtils.isEmpty(responseBase.getMsg()) ? "未获取到sign" : responseBase.getMsg(), true, "authV2", "", authV2CallBackFunction);
                if (authV2CallBackFunction != null) {
                    authV2CallBackFunction = null;
                }
            }

            @Override
            public void onNeedLogin(String usertkn) {
                // A login-required response only hides the loading dialog; the auth callback stays
                // pending.
                dismissLoading();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Every path dismisses the loading dialog, so onCompleted repeating it after
                // onSuccess or onFail is harmless.
                dismissLoading();
            }
        });
    }


    /**
     * Downloads an image on its own thread so the network work stays off the main thread, then
     * answers the pending savePicture call.
     */
    private class WriteString extends Thread {

        private String url;

        public WriteString(String url) {
            this.url = url;
        }

        public void run() {
            super.run();
            // An empty returned path counts as a failed download.
            String filefullname = FileUtil.downloadImage(url);

            Response_Base responseBase = new Response_Base<>();
            responseBase.setResultObject(null);
            if (!TextUtils.isEmpty(filefullname)) {
                responseBase.setCode("0");
                responseBase.setSuccess(true);
                // Reads savePictureCallBackFunction when the download finishes, so a savePicture
                // call made in the meantime receives this answer.
                HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "savePicture", responseBase, savePictureCallBackFunction);
                // The media-scan broadcast makes the saved file show up in gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(filefullname));
                intent.setData(uri);
                sendBroadcast(intent);
            } else {
                responseBase.setCode("-1");
                responseBase.setSuccess(false);
                HostJsScope.h5PostLocalCallBack(webview, "-1", "", false, "savePicture", responseBase, savePictureCallBackFunction);
            }
        }
    }


    /**
     * Adds error handling, bridge aliases and scheme interception on top of the bridge's own web
     * view client.
     */
    class MyWebViewClient extends BridgeWebViewClient {

        public MyWebViewClient(BridgeWebView view) {
            super(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A page that finished loading only hides the error view when no error was flagged; an
            // error during the load keeps it visible.
            if (!isErrorPage) {
                hideErrorPage();
            }

            // Exposes the bridge as window.YzJSBridge, with call aliased to callHandler, for page
            // script that uses those names.
            view.loadUrl("javascript:window.YzJSBridge = window.WebViewJavascriptBridge;window.YzJSBridge.call = window.YzJSBridge.callHandler;");

            // READY_EVENT and readyFunc run after every finished load, reloads included, so page
            // code must tolerate running more than once.
            view.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.READY_EVENT);");

            view.loadUrl("javascript:readyFunc();");

            // Hides both the splash overlay and any loading dialog once any page finishes.
            loading_layout.setVisibility(View.GONE);
            dismissLoading();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i("tom", " onPageStarted----");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i(TAG, failingUrl + "onReceivedError==" + description + "     errorCode" + errorCode);
            // Any reported load error swaps the web view for the error layout; a tap on that
            // layout reloads.
            showErrorPage();
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("tom", " shouldOverrideUrlLoading----");
            // This custom scheme is handed to an external app and kept out of the web view.
            if (url.startsWith("taobao://")) {
                //打开淘宝客户端
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
                return true;
            }

            //防止电话打不开
            if (url.trim().startsWith("tel")) {
                // tel links, leading spaces allowed, go to the system through ACTION_VIEW, because
                // the web view cannot load them.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Everything else goes to the bridge client, which handles its own bridge URLs before
            // normal loading.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }


    /**
     * Sets isErrorPage, which stays set until the error layout is tapped.
     */
    public void showErrorPage() {
        errorLayout.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        isErrorPage = true;
    }

    /**
     * Does not clear isErrorPage; only the error layout's click listener does.
     */
    public void hideErrorPage() {
        errorLayout.setVisibility(View.GONE);
        webview.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto save its pending capture state so a result that returns after process
        // death can still be handled.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5 with result code 5 is a scan result; every other result goes to
        // TakePhoto.
        if (requestCode == 5 && resultCode == 5) {
            if (data != null) {
                String code = data.getStringExtra("code");

                if (!TextUtils.isEmpty(code)) {
                    // A code answers "0"; a "cancel" extra answers "10"; anything else answers
                    // "11". A null result intent sends no reply.
                    HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "scan", code, scanCallBackFunction);
                } else if (!TextUtils.isEmpty(data.getStringExtra("cancel"))) {
                    HostJsScope.h5PostLocalCallBack(webview, "10", "", false, "scan", null, scanCallBackFunction);
                } else {
                    HostJsScope.h5PostLocalCallBack(webview, "11", "", false, "scan", null, scanCallBackFunction);
                }
            }

        } else {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
        // super runs for every result, scan or not.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            String h5_web_url = intent.getStringExtra("h5_web_url");
            // When this activity receives a new intent, a non-empty URL extra is loaded into the
            // current web view instead of creating another page.
            if (!TextUtils.isEmpty(h5_web_url)) {
                webview.loadUrl(h5_web_url);
                Log.e("jack", "onNewIntent:url== " + h5_web_url);
            }
        }
    }

    class MyRecriver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an "event" extra are ignored.
            String event = intent.getStringExtra("event");
            if (!StringUtil.isEmpty(event)) {
                if ("event_voice_broadcat".equals(event)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A voice-broadcast event becomes NEW_ORDER_EVENT in the page, posted
                            // to the UI thread.
                            webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.NEW_ORDER_EVENT);");
                        }
                    });
                } else if ("event_event_load_url".equals(event)) {
                    dismissLoading();
                    // Reloads the original page URL, not the page currently shown.
                    webview.loadUrl(main_url);
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the error page the back key is not consumed, so the default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isErrorPage) {
            if (control) {
                webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.BACK_EVENT);");
            } else {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
            // Once handled, back is consumed whichever of the three paths ran.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops provisioning, destroys the web view and unregisters the receiver registered in
        // onCreate.
        super.onDestroy();
        if (smartConfig != null) {
            smartConfig.stop();
        }
        if (webview != null) {
            webview.destroy();
        }
        if (myRecriver != null) {
            unregisterReceiver(myRecriver);
        }
    }

    private void saveImage(String imgUrl) {
        // Asks for both storage permissions and starts the download only when all are granted; a
        // partial grant leaves the save callback pending.
        PermissionHelper.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new PermissionListener() {
                    @Override
                    public void hasPermission(List<String> permissions, boolean isAllGranted) {
                        if (isAllGranted) {
                            dismissTopDialog();
                            new WriteString(imgUrl).start();
                        }
                    }

                    @Override
                    public void noPermission(List<String> permissions, boolean isAllNeverAsk) {
                        dismissTopDialog();
                        Response_Base responseBase = new Response_Base<>();
                        responseBase.setResultObject(null);
                        responseBase.setCode("-1");
                        responseBase.setSuccess(false);
                        // A refused permission answers "-1", but the callback field is not cleared
                        // here.
                        HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "savePicture", responseBase, savePictureCallBackFunction);
                    }
                });
        // Shows the rationale only while the permissions are still missing; both listener branches
        // dismiss it.
        if (!PermissionHelper.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showTopDialog("为了您能正常使用【保存图片】等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Each return to the foreground tells the page through RESUME_EVENT.
        webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.RESUME_EVENT);");
        // The music service runs only while this activity is paused: stopped here and started
        // again in onPause.
        stopService(new Intent(this, PlayerMusicService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        startService(new Intent(this, PlayerMusicService.class));

    }

    void registerRxBusEvents() {
        // Both subscriptions live until DESTROY, so events after the activity is gone are not
        // delivered here.
        Tracker.with(this).tag("event_imagepreview_result").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                if (event == null) {
                    return;
                }

                if (!"event_imagepreview_result".equals(event.getTag())) {
                    return;
                }

                // The data must be a Response_Base; its code, message and success flag are
                // forwarded unchanged to the pending viewPicture callback.
                Response_Base responseBase = (Response_Base) event.getData();
                if (responseBase != null) {
                    HostJsScope.h5PostLocalCallBack(webview, responseBase.getCode(), responseBase.getMsg(), responseBase.success(), "viewPicture", responseBase, photoviewCallBackFunction);
                    if (photoviewCallBackFunction != null) {
                        photoviewCallBackFunction = null;
                    }
                }
            }
        }).subscribe();

        Tracker.with(this).tag("event_uploadpicture_result").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                if (event == null) {
                    return;
                }

                if (!"event_uploadpicture_result".equals(event.getTag())) {
                    return;
                }

                String str = (String) event.getData();
                LogUtil.debug("str :: " + str);
                if (!TextUtils.isEmpty(str)) {
                    try {
                        // The upload result string must parse as a JSON object; a non-object or
                        // unparsable string throws, and the catch below answers "-1" with the raw
                        // string.
                        JsonObject returnData = new JsonParser().parse(str).getAsJsonObject();

                        if (returnData != null) {
                            HostJsScope.h5PostLocalCallBack(webview, "0", "图片上传成功", true, "uploadPicture", returnData, uploadPictureCallBackFunction);
                            Log.e("tom", "------uploadPictureCallBackFunction");
                            if (uploadPictureCallBackFunction != null) {
                                uploadPictureCallBackFunction = null;
                            }
                        } else {
                            Log.e("tom", "------returnData==null");
                            HostJsScope.h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);
                            Log.e("tom", "------uploadPictureCallBackFunction");

                            if (uploadPictureCallBackFunction != null) {
                                uploadPictureCallBackFunction = null;
                            }
                        }

                    } catch (Exception e) {
                        Log.e("tom", "------returnData==null");
                        HostJsScope.h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);
                        Log.e("tom", "------Exception==" + e.toString());
                        if (uploadPictureCallBackFunction != null) {
                            uploadPictureCallBackFunction = null;
                        }
                    }
                } else {
                    // An empty result string is answered "-1" with an unsupported-format message.
                    HostJsScope.h5PostLocalCallBack(webview, "-1", "图片格式不支持", false, "uploadPicture", str, uploadPictureCallBackFunction);
                    if (uploadPictureCallBackFunction != null) {
                        uploadPictureCallBackFunction = null;
                    }
                }
            }
        }).subscribe();
    }


    private TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // The helper is wrapped by TakePhotoInvocationHandler bound to this activity, so each
            // helper call passes through invoke for a permission check before it runs.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        if (result == null)
            return;
        if (takePictureCallBackFunction != null) {
            TImage tImage = result.getImage();
            if (tImage != null) {
                String path = tImage.getCompressPath();
                if (TextUtils.isEmpty(path)) {
                    path = tImage.getOriginalPath();
                }
                if (!TextUtils.isEmpty(path)) {
                    HostJsScope.h5PostLocalCallBack(webview, "0", "成功", true, apiName, "file://" + path, takePictureCallBackFunction);
                    takePictureCallBackFunction = null;
                }

            }
        }

        if (selectPictureCallBackFunction != null) {
            List<TImage> tImages = result.getImages();
            List<String> paths = new ArrayList<>();
            if (tImages != null && tImages.size() > 0) {
                for (TImage image : tImages) {
                    String p = "";
                    if (image != null) {
                        p = image.getCompressPath();
                        if (TextUtils.isEmpty(p)) {
                            p = image.getOriginalPath();
                        }

                        paths.add("file://" + p);

                        LogUtil.debug(" images ==== " + p);
                    }
                }
                if (paths.size() > 0) {
                    HostJsScope.h5PostLocalCallBack(webview, "0", "成功", true, apiName, paths, selectPictureCallBackFunction);
                    selectPictureCallBackFunction = null;
                }
            }
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Answers "-1" to whichever picture call is pending and clears it.
        if (takePictureCallBackFunction != null) {
            HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", takePictureCallBackFunction);
            takePictureCallBackFunction = null;
        }
        if (selectPictureCallBackFunction != null) {
            HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", selectPictureCallBackFunction);
            selectPictureCallBackFunction = null;
        }
    }

    @Override
    public void takeCancel() {
        // A cancelled pick clears the pending callbacks without replying, so the page callback
        // never fires.
        if (takePictureCallBackFunction != null) {
            takePictureCallBackFunction = null;
        }
        if (selectPictureCallBackFunction != null) {
            selectPictureCallBackFunction = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the stored invokeParam back to PermissionManager so the TakePhoto call that waited
        // for permission can go ahead or fail.
        PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
    }


    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // WAIT means a system prompt is showing, so the call is kept for
        // onRequestPermissionsResult.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * Shows a non-cancellable dialog with a settings button; choosing cancel also finishes this
     * activity.
     */
    public void permissionDialog(String text) {
        CommonDialog permission = new CommonDialog(H5BridgeActivity.this);
        permission.setDialogTitle("请开启相关权限");
        permission.setMessage(text);
        permission.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openSettings(H5BridgeActivity.this);
                permission.dismiss();
            }
        });
        permission.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permission.dismiss();
                finish();
            }
        });
        permission.setCancelable(false);
        permission.show();
    }

    public void showVersionUpdate(final AppVersion appVersion, String url) {
        // Hands the download URL, the version object and the "H5Bridge" origin marker to
        // DownLoadDialogActivity, which handles the upgrade.
        LogUtil.info("=== showVersionUpdate - appVersion: " + appVersion.getVersion() + " url: " + url);
        Intent intent = new Intent(this, DownLoadDialogActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autoLogin", "H5Bridge");
        intent.putExtra("appVersion", appVersion);
        startActivity(intent);
    }

    private void dismissTopDialog() {
        if (topDialog != null) {
            // Nulling the field makes later dismiss calls do nothing until showTopDialog creates a
            // new banner.
            topDialog.dismiss();
            topDialog = null;
        }
    }

    public void showTopDialog(String text) {
        // Replaces the field with a fresh banner each time it is called.
        topDialog = new TopTipDialog(this);
        topDialog.setTipText(text);
        topDialog.show();
    }


    /**
     * 鉴权
     *
     * @param authInfo
     */
    private void authV2(final String authInfo) {
        // AuthTask.authV2 blocks while the Alipay flow runs, so it runs on a worker thread and its
        // result map is posted to mHandler with what 1.
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(H5BridgeActivity.this);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 异步调用
        new Thread(authRunnable).start();
    }


    /**
     * payV2
     *
     * @param orderInfo 订单信息
     */
    public void payV2(final String orderInfo) {
        // An empty order string is answered "-1" at once and the payment callback is cleared;
        // otherwise PayTask runs on a worker thread and its result reaches mHandler as
        // SDK_PAY_FLAG.
        if (!TextUtils.isEmpty(orderInfo)) {
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(H5BridgeActivity.this);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            HostJsScope.h5PostLocalCallBack(webview, "-1", "未获取到orderInfo", true, "tradePay", "", payV2CallBackFunction);
            if (payV2CallBackFunction != null) {
                payV2CallBackFunction = null;
            }
        }
    }

    /**
     * Created during construction on the main thread, so its messages run on the main looper,
     * where the replies to the page are sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // 判断resultStatus 为“9000”且result_code为“200”则代表授权成功
                    if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // On success the page receives the auth code alone as the result.
                        HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "authV2", authResult.getAuthCode(), authV2CallBackFunction);
                    } else {
                        // 其他状态值则为授权失败
                        HostJsScope.h5PostLocalCallBack(webview, "-1", "授权失败", true, "authV2", "", authV2CallBackFunction);

                    }
                    // Both outcomes drop the auth callback after replying.
                    if (authV2CallBackFunction != null) {
                        authV2CallBackFunction = null;
                    }
                    break;
                }
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // Payment always answers "0" with the whole PayResult, leaving the page to
                    // read the result status.
                    HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "tradePay", payResult, payV2CallBackFunction);

                    if (payV2CallBackFunction != null) {
                        payV2CallBackFunction = null;
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

}
