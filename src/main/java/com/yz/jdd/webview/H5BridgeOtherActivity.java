/*
 * Hosts a JS-bridge WebView page and exposes native features to it. The page calls named handlers
 * registered in initWebView. Each handler either answers at once through h5PostLocalCallBack, or
 * stores its CallBackFunction in a field and answers later, when an activity result, a worker
 * thread, a Tracker bus event or a TakePhoto listener callback arrives. Launch extras set the
 * start URL, the session id and the look of the top bar. pushWindow starts another instance of
 * this same activity, so pages stack as activities. Signals to the page go the other way, as
 * javascript: URLs that call AppUtil.trigger with an event name.
 */
package com.yz.jdd.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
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
import android.os.SystemClock;
import android.provider.MediaStore;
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

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.yz.jdd.R;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.taldarel.permissions.PermissionListener;
import com.taldarel.permissions.PermissionHelper;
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
import com.yz.jdd.photo.utils.PhotoUtils;
import com.yz.jdd.photo.utils.TImageFiles;
import com.yz.jdd.photo.utils.TUtils;
import com.yz.jdd.webview.download.DataCleanManager;
import com.yz.jdd.webview.download.FetchUtil;
import com.yz.jdd.webview.download.H5DownFileUtils;
import com.yz.jdd.webview.entity.PayResult;
import com.yz.jdd.webview.entity.UserInfo;
import com.yz.jdd.webview.net.H5Subscription;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import app.voice.OrderItem;
import app.voice.SpeechManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smartconfig.SmartConfig;

import util.AuthResult;
import util.AppInfoUtil;
import util.FileUtil;
import util.FileProviderUtil;
import util.JsonUtil;
import util.LogUtil;
import util.PrefUtil;

import dialog.CommonDialog;
import dialog.TopTipDialog;

import bus.BusEvent;
import bus.Tracker;
import lifecycle.LifecycleEvent;
import callback.EventCallback;
import strings.StringUtil;
import wifi.WifiUtil;

import static com.yz.jdd.webview.HostJsScope.Json2JsonObject;
import static com.yz.jdd.webview.HostJsScope.h5PostLocalCallBack;

/**
 * Implements TakeResultListener so TakePhoto reports picks through takeSuccess, takeFail and
 * takeCancel. Implements InvokeListener so the TakePhoto proxy asks invoke for a permission check
 * before each call.
 */
public class H5BridgeOtherActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {
    /**
     * Log tag used by most Log calls in this class; some calls use other literal tags.
     */
    public static final String TAG = "lkf";
    /**
     * Request code for the camera that takePhoto launches for WebView file inputs;
     * onActivityResult routes it to the file-chooser callbacks.
     */
    private static final int PHOTO_REQUEST = 100;
    /**
     * Request code for the video capture intent from recordVideo; its result goes to the same
     * file-chooser callbacks as PHOTO_REQUEST.
     */
    private static final int VIDEO_REQUEST = 120;
    /**
     * Message.what for payment results that payV2 sends to mHandler; auth results use the literal
     * 1 instead.
     */
    private static final int SDK_PAY_FLAG = 2;
    /**
     * Taken from the h5_web_url extra in init, loaded by initWebView, and loaded again by the
     * event_event_load_url broadcast.
     */
    private String main_url = "";
    private String default_folder = "file://" + H5DownFileUtils._UPZIP_FOLDERPATH;
    private BridgeWebView webview;
    LinearLayout loading_layout;
    RelativeLayout top_bar;
    ImageView back;
    ImageView close_web;
    TextView title;
    TextView rightTextView;
    /**
     * Set only by the setBackOption handler. While true, both the toolbar back button and the
     * hardware back key send BACK_EVENT to the page instead of navigating.
     */
    private boolean control; // 拦截返回按钮
    /**
     * False until the first onResume, which only flips it to true; every later onResume fires
     * RESUME_EVENT.
     */
    private boolean create; // onresume的跳过首次
    /**
     * Compared for exact equality in shouldOverrideUrlLoading; navigating to this URL finishes the
     * activity.
     */
    private String backUrl; // 关闭当前页面的URL
    private EditText editText;
    private Button button;
    private LinearLayout errorLayout;

    // 支持的 api 列表，供 checkApi 查询
    private List<String> apiQueue = new ArrayList<>();
    // 判断是否需要拍摄视频
    private boolean videoFlag = false;


    /**
     * Launch intent, cached in init for reading extras; the dial, exitApp and login handlers build
     * their own local intents instead.
     */
    private Intent intent;
    private IntentFilter intentFilter;
    /**
     * Registered in onCreate for the updateH5Page action and unregistered in onDestroy.
     */
    private MyRecriver myRecriver;

    // js 需要callBack的函数
    private CallBackFunction scanCallBackFunction;  //扫描二维码
    /**
     * Stored by the authV2 handler. mHandler or getSign clear it once a result or a failure is
     * reported. As with every pending callback field here, a second call that arrives before the
     * answer overwrites the first function.
     */
    private CallBackFunction authV2CallBackFunction;  //三方授权
    /**
     * Stored by tradePay before its data is checked. mHandler clears it after reporting the SDK
     * result, and payV2 clears it when orderInfo is empty.
     */
    private CallBackFunction payV2CallBackFunction;   //支付宝支付
    /**
     * takeSuccess reports a single path through it and clears it, takeFail reports failure and
     * clears it, and takeCancel clears it without answering.
     */
    private CallBackFunction takePictureCallBackFunction;  // 拍照
    /**
     * takeSuccess answers through it with a list of picked paths; the list can hold several
     * entries when maxNum is above 1.
     */
    private CallBackFunction selectPictureCallBackFunction; // 选择图片
    /**
     * Answered from the event_imagepreview_result bus event subscribed in registerRxBusEvents, not
     * from an activity result.
     */
    private CallBackFunction photoviewCallBackFunction; // 查看图片需要回调
    /**
     * Answered from the event_uploadpicture_result bus event, or at once when storage permission
     * is denied.
     */
    private CallBackFunction uploadPictureCallBackFunction; // 上传图片需要回调
    /**
     * Stored by savePicture. It is read by WriteString on its worker thread and by the denial
     * branch in saveImage, and it is not cleared after use.
     */
    private CallBackFunction savePictureCallBackFunction; // 保存图片需要回调

    /**
     * Static, so all instances of this activity share it, including the ones stacked by
     * pushWindow. takeSuccess and takeFail report under this name; takePicture, selectPicture,
     * viewPicture and uploadPicture set it.
     */
    private static String apiName;
    /**
     * Output Uri prepared by takePhoto; onActivityResultAboveL returns it when the camera comes
     * back with no data intent.
     */
    private Uri imageUri;
    /**
     * Created lazily by getTakePhoto. onCreate calls getTakePhoto first, so the field is already
     * set for the handlers that read it directly.
     */
    private TakePhoto takePhoto;

    //声明mUploadMessage这个对象,用来回调更改input的内容方法
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Array-form file-chooser callback from onShowFileChooser; mUploadMessage holds the single-Uri
     * form from the openFileChooser overloads. onActivityResult uses this one when both are set.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Saved by invoke when the permission check answers WAIT, then handed back in
     * onRequestPermissionsResult so TakePhoto can resume the paused call.
     */
    private InvokeParam invokeParam;   //相机权限
    /**
     * At most one instance runs at a time: startBroadcast stops the previous one before it creates
     * a new one, and stopBroadcast and onDestroy both stop it.
     */
    SmartConfig smartConfig;   // 启动广播
    /**
     * The latest permission explanation dialog; showTopDialog replaces it, and dismissTopDialog
     * closes it and clears it.
     */
    private TopTipDialog topDialog = null;

    /**
     * Created with the no-argument Handler constructor while the activity is being constructed, so
     * it binds to the main thread's looper. The auth and pay worker threads post their result maps
     * here, so the page is answered from the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries an auth result from authV2, and SDK_PAY_FLAG carries a payment result
            // from payV2; any other value is ignored.
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    h5PostLocalCallBack(webview, "0", "", true, "tradePay", payResult, payV2CallBackFunction);
                    if (payV2CallBackFunction != null) {
                        payV2CallBackFunction = null;
                    }
                    break;
                }
                case 1: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // resultStatus 为“9000”且 result_code 为“200”时表示授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // On success the page receives only the auth code.
                        h5PostLocalCallBack(webview, "0", "", true, "authV2", authResult.getAuthCode(), authV2CallBackFunction);
                    } else {
                        // 其他状态值则为授权失败
                        h5PostLocalCallBack(webview, "-1", "授权失败", true, "authV2", "", authV2CallBackFunction);
                    }

                    // 移除 authV2 回调
                    if (authV2CallBackFunction != null) {
                        authV2CallBackFunction = null;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Receives updateH5Page broadcasts and dispatches on the event extra; an empty or unknown
     * event does nothing.
     */
    class MyRecriver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            if (!StringUtil.isEmpty(event)) {
                if ("event_voice_broadcat".equals(event)) {

                    // The page event is fired through a javascript: URL on the UI thread, because
                    // WebView calls must come from the thread that owns the view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.NEW_ORDER_EVENT);");
                        }
                    });
                } else if ("event_event_load_url".equals(event)) {
                    // Hides any loading indicator, then reloads the start URL, which leaves
                    // whatever page the user had navigated to.
                    dismissLoading();
                    webview.loadUrl(main_url);
                }
            }
        }
    }

    /**
     * Set by showErrorPage and cleared only by a tap on the error layout. While it is true,
     * onPageFinished keeps the error view up, and onKeyDown leaves the back key to the default
     * handling.
     */
    private boolean isErrorPage;

    /**
     * TakePhoto receives the saved state before super.onCreate. init runs after setContentView
     * because it looks up views, and the receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This call also creates the takePhoto field through getTakePhoto.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).reset().transparentStatusBar().statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.01f)
                .flymeOSStatusBarFontColor(R.color.black)
                .fitsSystemWindows(true)//解决状态栏和布局重叠问题
                .supportActionBar(false)
                .addTag("tag")
                .getTag("tag")
                .init();
        setContentView(R.layout.activity_h5_bridge_other);
        AndroidBug5497Workaround.assistActivity(this);

        init();
        // This registration is paired with unregisterReceiver in onDestroy.
        myRecriver = new MyRecriver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("updateH5Page");
        this.registerReceiver(myRecriver, intentFilter);

    }

    /**
     * Reads the launch extras, wires up the toolbar and the error view, and calls initWebView
     * last, because initWebView loads main_url, which is assigned here.
     */
    private void init() {

        String sessionId = getIntent().getStringExtra("sessionId");
        // The session id is written only when the extra is non-empty and differs from the stored
        // value, so a launch without the extra keeps the earlier session.
        if (!PrefUtil.getString(this, "sessionId", "").equals(sessionId) && !TextUtils.isEmpty(sessionId)) {
            PrefUtil.putString(this, "sessionId", sessionId);
        }
        loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
        // Any non-empty loading extra hides the loading view from the start. Otherwise it stays
        // until onPageFinished or the hideSplash handler hides it.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("loading"))) {
            loading_layout.setVisibility(View.GONE);
        }
        editText = ((EditText) findViewById(R.id.edt_url));
        button = ((Button) findViewById(R.id.btn_toWebView));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    webview.loadUrl(editText.getText().toString() + "?android=4.1&statusBarHeight=40");
                }
            }
        });
        top_bar = findViewById(R.id.top_bar);
        top_bar.setBackgroundColor(Color.parseColor("#ffffff"));
        back = (ImageView) findViewById(R.id.img_back);
        back.setImageResource(R.drawable.com_jsdd_back_red);
        // Makes the same choice as the back branch in onKeyDown, except that this path does not
        // check isErrorPage.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 1.如果存在 control 代表该页面需要拦截返回事件
                 * 2.如果publicWebview可以返回就返回，不能返回就finish
                 */

                if (control) {
                    Log.e(TAG, "control");
                    webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.BACK_EVENT);");
                } else {
                    if (webview.canGoBack()) {
                        Log.e(TAG, "canGoBack");
                        webview.goBack();
                    } else {
                        Log.e(TAG, "finish");
                        finish();
                    }
                }

            }
        });
        close_web = (ImageView) findViewById(R.id.close_web);
        // Closes the page without regard to control or the WebView history.
        close_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.title);
        title.setTextColor(Color.parseColor("#3a9afe"));
        // 右对齐控件
        rightTextView = (TextView) findViewById(R.id.right);
        rightTextView.setTextColor(Color.parseColor("#3a9afe"));
        // The right-hand menu item only sends OPTION_MENU_EVENT to the page; the page decides what
        // happens.
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);");

            }
        });

        // The bus subscriptions are set up before webview is assigned. This works because the
        // callbacks read the webview field only when an event arrives.
        registerRxBusEvents();

        webview = (BridgeWebView) findViewById(R.id.publicWebView);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        // Retry: clearing isErrorPage first lets onPageFinished hide the error view once the
        // reload finishes.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isErrorPage = false;
                webview.reload();
            }
        });
        intent = getIntent();
        main_url = intent.getStringExtra("h5_web_url");
        Log.e(TAG, "h5Other main_url==" + main_url);
        backUrl = intent.getStringExtra("backUrl");
        // Any non-empty showTop hides the bar; pushWindow sets it when param.title is missing or
        // malformed.
        String showTop = intent.getStringExtra("showTop");
        Log.e(TAG, showTop + "-");
        if (!TextUtils.isEmpty(showTop)) {
            top_bar.setVisibility(View.GONE);
        } else {
            top_bar.setVisibility(View.VISIBLE);
        }
        // This check runs after the showTop check, so a missing title hides the bar even when
        // showTop is absent. For example, pushWindow without param leaves out both extras, and the
        // new page has no bar.
        String titleText = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
        } else {
            top_bar.setVisibility(View.GONE);
        }
        String background = intent.getStringExtra("background");
        if (!TextUtils.isEmpty(background)) {
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
            // so the background and color extras must be in a form it accepts, such as #ffffff.
            top_bar.setBackgroundColor(Color.parseColor(background));
        }
        String color = intent.getStringExtra("color");
        if (!TextUtils.isEmpty(color)) {
            title.setTextColor(Color.parseColor(color));
        }
        initWebView();
    }

    /**
     * Fills the list that checkApi reads, configures the WebView, starts loading main_url and then
     * registers every bridge handler. Each handler receives the raw data string from the page and
     * a CallBackFunction for the reply.
     */
    private void initWebView() {

        // Only checkApi reads apiQueue. A handler registered without adding its name here is
        // reported as missing, and checkApi itself is not in the list.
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
        apiQueue.add("updateNativePage");   // 用来更新页面
        apiQueue.add("setServerUrl");
        apiQueue.add("removeH5Source");
        apiQueue.add("resetAll");
        apiQueue.add("downLoadH5Source");
        apiQueue.add("hideSplash");
        apiQueue.add("writeLogToApp");
        apiQueue.add("openWifi");
        apiQueue.add("shardBySystem");


        // MyWebViewClient extends BridgeWebViewClient, which the bridge uses to deliver messages,
        // so it is given the same BridgeWebView.
        webview.setWebViewClient(new MyWebViewClient(webview));
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);

        // 允许打开本地 file:// 页面，但页面脚本不能读取其他文件，也不能跨域
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(false);

        String userAgent = webview.getSettings().getUserAgentString();
        // Appends fixed app markers to the default user agent, which lets pages recognise this
        // container.
        webview.getSettings().setUserAgentString(userAgent + ";androidapp/cross-bmios;webJSY/1.0.0");
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webview.getSettings().setTextZoom(100);
        // Loading starts before the handlers below are registered; they are all registered within
        // this same main-thread call.
        webview.loadUrl(main_url);

        // Decodes a base64 image into a timestamped JPEG in the public Pictures folder and opens
        // the system share chooser for that file; the page gets no callback.
        webview.registerHandler("shardBySystem", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/yz" + System.currentTimeMillis() + ".jpg";
                File file = new File(savePath);
                if (json != null && json.get("imageBase64Str") != null) {
                    String image = json.get("imageBase64Str").getAsString();
                    Log.e(TAG, image);
                    // Drops everything up to the first comma, so a data URL such as
                    // data:image/jpeg;base64,QUJD yields QUJD. With no comma, indexOf returns -1,
                    // the start index becomes 0, and the whole string is decoded.
                    int index = image.indexOf(",") + 1;
                    String sub = image.substring(index);
                    Log.e(TAG, sub);
                    try {
                        byte[] bytes = Base64.decode(sub.getBytes(), Base64.DEFAULT);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(bytes);
                        }
                        Log.e(TAG, file.length() + "");
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        // A decode or write failure ends the call without sharing and without
                        // answering the page.
                        return;
                    }
                }
                Uri fileUri;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    fileUri = Uri.fromFile(file);
                } else {
                    fileUri = FileProvider.getUriForFile(H5BridgeOtherActivity.this, FileProviderUtil.getAuthority(H5BridgeOtherActivity.this), file);
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.setType("image/*");
                shareIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the receiving app open the FileProvider content Uri.
                shareIntent.addFlags
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                H5BridgeOtherActivity.this.startActivity(
                        Intent.createChooser(shareIntent, ""));
            }
        });
        // Opens the system Wi-Fi settings; the page gets no callback.
        webview.registerHandler("openWifi", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }

        });

        // Lets the page hide the native loading view itself, for example before onPageFinished
        // runs.
        webview.registerHandler("hideSplash", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                loading_layout.setVisibility(View.GONE);
            }

        });

        webview.registerHandler("writeLogToApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("text") != null) {
                    String text = "" + json.get("text").getAsString();
                }
            }

        });

        // Only a page that HostJsScope.isAppPage accepts for the current URL can switch servers.
        // The handler cleans the application data, stores the new server_url, blanks STRING_GUID
        // and kills the process, so the next start reads the new values. No callback is sent.
        webview.registerHandler("setServerUrl", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data) || !HostJsScope.isAppPage(H5BridgeOtherActivity.this, webview.getUrl())) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("url") != null) {
                    String serverUrl = "" + json.get("url").getAsString();
                    if (TextUtils.isEmpty(serverUrl)) return;
                    DataCleanManager.cleanApplicationData(H5BridgeOtherActivity.this);
                    PrefUtil.putString(H5BridgeOtherActivity.this, "server_url", serverUrl);
                    PrefUtil.putString(H5BridgeOtherActivity.this, "STRING_GUID", "");
                    //杀掉当前进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

        });

        // removeH5Source and resetAll do the same thing: clean the application data and kill the
        // process. Neither sends a callback, and unlike setServerUrl, neither checks the page.
        webview.registerHandler("removeH5Source", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                DataCleanManager.cleanApplicationData(H5BridgeOtherActivity.this);
                //杀掉当前进程
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        });

        webview.registerHandler("resetAll", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                DataCleanManager.cleanApplicationData(H5BridgeOtherActivity.this);
                //杀掉当前进程
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        });

        // Starts the H5 zip download through FetchUtil, for app pages and non-empty URLs only; the
        // page gets no callback.
        webview.registerHandler("downLoadH5Source", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data) || !HostJsScope.isAppPage(H5BridgeOtherActivity.this, webview.getUrl())) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("url") != null) {
                    String url = "" + json.get("url").getAsString();
                    if (TextUtils.isEmpty(url)) return;
                    FetchUtil.downLoadH5zip(url);
                }
            }

        });

        // Asks for coarse and fine location, which Android requires before it returns Wi-Fi scan
        // results, then reports the SSIDs of the last scan.
        webview.registerHandler("getNearbyWIFI", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                PermissionHelper.with(H5BridgeOtherActivity.this)
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        .request(new PermissionListener() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // A partial grant does nothing, and the page gets no answer.
                                if (isAll) {
                                    dismissTopDialog();
                                    if (WifiUtil.isWifiEnabled(H5BridgeOtherActivity.this)) {

                                        List<ScanResult> resultList = WifiUtil.getScanResults(WifiUtil.getWifiManager(H5BridgeOtherActivity.this));

                                        // A null scan list also leaves the page without an answer;
                                        // an empty list is reported as -1.
                                        if (resultList != null) {
                                            List<String> list = new ArrayList<>();
                                            for (ScanResult result : resultList) {
                                                // SSIDs are copied in scan order, and duplicates are
                                                // kept.
                                                list.add(result.SSID);
                                            }
                                            if (list.size() > 0) {
                                                h5PostLocalCallBack(webview, "0", "", true, "getNearbyWIFI", list, function);
                                            } else {
                                                h5PostLocalCallBack(webview, "-1", "未取到wif信息", false, "getNearbyWIFI", null, function);
                                            }
                                        }
                                    } else {
                                        // With Wi-Fi off, the user is offered the settings screen,
                                        // and the page gets no answer.
                                        final CommonDialog publicDialog = new CommonDialog(H5BridgeOtherActivity.this);
                                        publicDialog.setMessage("请先开启手机Wi-Fi功能");
                                        publicDialog.setPositiveButton("去开启", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                                publicDialog.dismiss();
                                            }
                                        });
                                        publicDialog.show();
                                    }
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                dismissTopDialog();
                                h5PostLocalCallBack(webview, "-1", "未开启wifi权限", false, "getNearbyWIFI", null, function);
                            }

                        });

                // The explanation dialog appears after the request is made, and only when
                // permission is still missing; both result branches dismiss it.
                if (!PermissionHelper.isGranted(H5BridgeOtherActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showTopDialog("为了您能正常使用玛卡龙、快小盒相关功能，请向您申请【定位】功能以获取附近WIFI，完成配网工作，保证功能的正常使用！");
                }
            }

        });


        // content is itself a JSON string and is parsed a second time for name and password, for
        // example {"content":"{\"name\":\"n\",\"password\":\"p\"}"}.
        webview.registerHandler("startBroadcast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("content") != null) {
                    Log.e(TAG, "---1111content11111---");

                    String content = json.get("content").getAsString();
                    if (TextUtils.isEmpty(content)) return;
                    JsonObject contentJsonObject = Json2JsonObject(content);
                    String name = "" + contentJsonObject.get("name").getAsString();
                    String password = "" + contentJsonObject.get("password").getAsString();
                    // Stops any running SmartConfig before the new one starts, so only one runs at
                    // a time.
                    if (smartConfig != null) {
                        smartConfig.stop();
                    }
                    smartConfig = new SmartConfig(H5BridgeOtherActivity.this);

                    smartConfig.start(name, password);
                }
            }

        });

        webview.registerHandler("stopBroadcast", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (smartConfig != null) {
                    smartConfig.stop();
                }
            }

        });

        webview.registerHandler("setBackOption", new BridgeHandler() {
//            源页面控制返回按钮监听
//            传递到 native 的参数包含如下字段：
//            control: 是否监听返回按钮

            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("control") != null) {
                    // When a page turns control on, the native back paths only send BACK_EVENT, so
                    // the page must navigate or close on that event itself.
                    control = json.get("control").getAsBoolean();
                }
            }

        });

        // Posts event_302_code on the Tracker bus, then opens LoginActivity with CLEAR_TOP and
        // logout=1. This activity does not finish itself, and the page gets no callback.
        webview.registerHandler("login", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Tracker.getInstance().post("event_302_code", "");
                Intent intent = new Intent(H5BridgeOtherActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("logout", "1");
                startActivity(intent);
            }

        });

        // Matches substrings of the raw data instead of parsed fields. newsPage is checked before
        // orderPage, so data that mentions both broadcasts newsPage; data with neither opens
        // HelpActivity instead.
        webview.registerHandler("updateNativePage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.info("ljm--- H5 other " + data);
                Intent updateIntent = new Intent("updateNativePage");
                if (data.contains("newsPage")) {
                    updateIntent.putExtra("page", "newsPage");
                    sendBroadcast(updateIntent);
                } else if (data.contains("orderPage")) {
                    updateIntent.putExtra("page", "orderPage");
                    sendBroadcast(updateIntent);
                } else {
                    startActivity(new Intent(H5BridgeOtherActivity.this, HelpActivity.class));
                }
            }
        });

        // Opens HelpActivity with no parameters and no callback.
        this.webview.registerHandler("openDetectVoiceRight", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent = new Intent(H5BridgeOtherActivity.this, HelpActivity.class);
                startActivity(intent);
            }

        });

        // Only URLs that start with alipay, which covers alipays:, are opened; any other URL is
        // ignored without a reply. startActivity throws ActivityNotFoundException when no app
        // handles the scheme, and that case is reported as -1.
        this.webview.registerHandler("openApp", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("url") != null) {
                    String url = "" + json.get("url").getAsString();
                    if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            h5PostLocalCallBack(webview, "0", "", true, "openApp", "", function);
                        } catch (Exception e) {
                            h5PostLocalCallBack(webview, "-1", "", false, "openApp", "", function);
                        }
                    }
                }

            }
        });

        webview.registerHandler("setTitle", new BridgeHandler() {

            /**
             * title：标题内容；background：顶部背景颜色；color：标题颜色；showClose：是否展示关闭按钮
             */
            @Override
            public void handler(String data, CallBackFunction function) {
                // Each field is applied on its own, so a call that carries only showClose leaves
                // the title and the colors as they were.
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("title") != null) {
                    String titleText = "" + json.get("title").getAsString();
                    title.setText(titleText);
                }
                if (json != null && json.get("background") != null) {
                    String background = "" + json.get("background").getAsString();
                    top_bar.setBackgroundColor(Color.parseColor(background));
                }
                if (json != null && json.get("color") != null) {
                    String color = "" + json.get("color").getAsString();
                    title.setTextColor(Color.parseColor(color));
                }
                if (json != null && json.get("showClose") != null) {
                    if (json.get("showClose").getAsBoolean()) {
                        close_web.setVisibility(View.VISIBLE);
                    } else {
                        close_web.setVisibility(View.GONE);
                    }
                }
            }

        });

        webview.registerHandler("setOptionMenu", new BridgeHandler() {

            /**
             * title：右侧菜单文字；color：右侧菜单文字颜色
             */
            @Override
            public void handler(String data, CallBackFunction function) {
                // Only the text and its color change here; visibility is controlled separately by
                // showOptionMenu and hideOptionMenu.
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("title") != null) {
                    String titleText = "" + json.get("title").getAsString();
                    rightTextView.setText(titleText);
                }
                if (json != null && json.get("color") != null) {
                    String color = "" + json.get("color").getAsString();
                    rightTextView.setTextColor(Color.parseColor(color));
                }

            }

        });

        webview.registerHandler("showOptionMenu", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                rightTextView.setVisibility(View.VISIBLE);
            }
        });

        webview.registerHandler("hideOptionMenu", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                rightTextView.setVisibility(View.GONE);
            }
        });

        // Speaks the given text through SpeechManager in queued mode, but only when
        // READ_PHONE_STATE is granted; without that permission the call is skipped without a
        // callback.
        webview.registerHandler("testVoiceBroadcast", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JsonObject json = Json2JsonObject(data);
                    if (json != null && json.get("text") != null) {
                        String content = "" + json.get("text").getAsString();

                        OrderItem item = new OrderItem();

                        item.setContent(content);

                        if (PermissionHelper.isGranted(H5BridgeOtherActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            try {
                                LogUtil.debug("=== SpeechUtilOffline play Content:" + item.getContent());
                                SpeechManager.getInstance(getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure while parsing or building the item falls back to speaking a
                    // fixed phrase, and this path makes no permission check.
                    e.printStackTrace();
                    OrderItem item = new OrderItem();
                    item.setContent("语音播报成功");
                    try {
                        LogUtil.debug("=== SpeechUtilOffline play Content:" + item.getContent());
                        SpeechManager.getInstance(getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });


        webview.registerHandler("pushWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.debug(data);
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json == null) return;
                // The next page is another instance of this activity. Its top bar comes from the
                // title, background and color extras, or the showTop extra hides it.
                Intent i = new Intent(H5BridgeOtherActivity.this, H5BridgeOtherActivity.class);
                /*
                 * url：下一页面的地址
                 * param.title：需要 native 显示页面头部时传入，包含 title、background、color
                 * suffixParams：追加到地址后的参数
                 * target：为 local 时加载本地 H5 资源
                 */
                if (json != null) {
                    JsonObject params = (JsonObject) json.get("param");
                    if (params != null) {
                        try {
                            // Inside the try, a missing title, background or color field makes get
                            // return null and getAsString throw. The catch then adds showTop, and
                            // any extras put before the failure stay on the intent.
                            JsonObject param = (JsonObject) params.get("title");
                            if (param != null) {
                                String titleText = "" + param.get("title").getAsString();
                                if (!TextUtils.isEmpty(titleText)) {
                                    i.putExtra("title", titleText);
                                }
                                String background = "" + param.get("background").getAsString();
                                if (!TextUtils.isEmpty(background)) {
                                    i.putExtra("background", background);
                                }
                                String color = "" + param.get("color").getAsString();
                                if (!TextUtils.isEmpty(color)) {
                                    i.putExtra("color", color);
                                }
                            } else {
                                // param present without a title hides the bar. With no param at
                                // all, neither branch runs, and the new page hides the bar because
                                // it receives no title.
                                i.putExtra("showTop", "showTop");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            i.putExtra("showTop", "showTop");
                        }
                    }
                }
                String suffixParams = "";
                if (json != null && json.get("suffixParams") != null) {
                    suffixParams = "" + json.get("suffixParams").getAsString();
                }
                String url = "";
                if (json != null && json.get("url") != null) {
                    url = "" + json.get("url").getAsString();
                    String target = "";
                    // An empty url ends the call with nothing started; pushWindow never sends a
                    // callback in any case.
                    if (TextUtils.isEmpty(url)) return;
                    if (json != null && json.get("target") != null) {
                        target = "" + json.get("target").getAsString();
                    }
                    if ("local".equals(target)) {
                        url = "file://" + H5DownFileUtils._UPZIP_FOLDERPATH + url + "?s=" + PrefUtil.getString(H5BridgeOtherActivity.this, "sessionId") + "&statusBarHeight=0&android=4.1&SDK=" + Build.VERSION.SDK_INT + "&url=" + PrefUtil.getString(H5BridgeOtherActivity.this, "server_url", "https://app.service.example/");
                    }
                } else {
                    return;
                }
                String lastUrl;
                // suffixParams is joined with &, so the url is expected to carry a query already.
                // For example, x.html?s=1 with the suffix a=2 gives x.html?s=1&a=2.
                if (!TextUtils.isEmpty(suffixParams)) {
                    lastUrl = url + "&" + suffixParams;
                } else {
                    lastUrl = url;
                }

                i.putExtra("h5_web_url", lastUrl);
                // The current session id is forwarded, so init in the new instance sees the same
                // value.
                i.putExtra("sessionId", PrefUtil.getString(H5BridgeOtherActivity.this, "sessionId"));
                startActivity(i);

            }

        });

        // Closes this page. The previous stacked instance resumes and receives RESUME_EVENT
        // through its onResume.
        webview.registerHandler("popWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                finish();
            }

        });

        this.webview.registerHandler("getAppVersion", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                h5PostLocalCallBack(webview, "0", "", true, "getAppVersion", AppInfoUtil.getAppVersion(H5BridgeOtherActivity.this), function);
            }

        });
        // Parses the page data as Response_upgrade and opens the download dialog only when it
        // carries an AppVersion; no callback is sent.
        webview.registerHandler("upgradeApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e("data", data);
                Response_upgrade response = JsonUtil.fromJson(data, Response_upgrade.class);
                if (response == null) return;
                if (response.getAppVersion() != null) {

                    AppVersion appVersion = response.getAppVersion();
                    String appurl = appVersion.getAddress();
                    showVersionUpdate(appVersion, appurl);
                }

            }

        });

        // Answers code 0 when apiName is in apiQueue and -1 otherwise. For example,
        // {"apiName":"scan"} gets 0, {"apiName":"foo"} gets -1 with 接口不存在, and data without
        // apiName gets -1 with the default format message.
        webview.registerHandler("checkApi", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject json = Json2JsonObject(data);

                String code;
                boolean isSuccess;
                String msg = "数据格式有问题";
                Response_Base baseResponse = new Response_Base<Object>();
                isSuccess = false;
                code = "-1";
                if (json != null && json.get("apiName") != null) {
                    String str = json.get("apiName").getAsString();
                    Log.i("zx", "str:" + str);
                    if (!TextUtils.isEmpty(str) && apiQueue.contains(str)) {
                        isSuccess = true;
                        code = "0";
                        msg = "支持该接口";
                    } else {
                        msg = "接口不存在";
                    }
                }
                baseResponse.setResultObject(null);

                h5PostLocalCallBack(webview, code, msg, isSuccess, "checkApi", baseResponse, function);
            }

        });

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; success is reported as soon as the dialer starts.
        webview.registerHandler("dial", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;

                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("mobile") != null) {
                    String mobile = "" + json.get("mobile").getAsString();
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + mobile));
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(phoneIntent);
                    // 拨打电话成功
                    Response_Base baseResponse = new Response_Base<Object>();
                    baseResponse.setCode("0");
                    baseResponse.setSuccess(true);
                    baseResponse.setResultObject(null);
                    h5PostLocalCallBack(webview, "0", "", true, "dial", baseResponse, function);
                }
            }
        });


        // Delegates to HostJsScope.resultCallBack, passing this page's webview, the raw data and
        // the page's callback.
        webview.registerHandler("sendHttpRequest", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                new HostJsScope().resultCallBack(webview, "sendHttpRequest", data, function);
            }
        });

        // Sends the user to the home screen; this activity is not finished.
        webview.registerHandler("exitApp", new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });

        // The returned user info holds only the stored session id.
        webview.registerHandler("getUserInfo", new DefaultHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                UserInfo user = new UserInfo();
                user.setSessionId(PrefUtil.getString(H5BridgeOtherActivity.this, "sessionId"));
                h5PostLocalCallBack(webview, "0", "获取用户信息", true, "getUserInfo", user, function);
            }

        });


        // 退出登录
        webview.registerHandler("logout", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Logs out on the server first; the local changes, the login screen and the
                // success answer all wait for onSuccess.
                H5Subscription.h5LogoutSubscription(new ResponseCallback() {
                    @Override
                    public void onFail(Response_Base responseBase) {
                        // A null failure response gets no answer, and onNeedLogin sends none
                        // either.
                        if (responseBase != null) {
                            h5PostLocalCallBack(webview, "-1", "失败", true, "logout", "", function);
                        }

                    }

                    @Override
                    public void onNeedLogin(String sessionId) {
                    }

                    @Override
                    public void onSuccess(final Response_Base responseBase) {
                        // Resets string_movekoubei to 0 and posts event_302_code before opening
                        // the login screen, then answers the page with success.
                        PrefUtil.putString(H5BridgeOtherActivity.this, "string_movekoubei", "0");
                        Tracker.getInstance().post("event_302_code", "");
                        Intent intent = new Intent(H5BridgeOtherActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("logout", "1");
                        startActivity(intent);
                        // 退出成功
                        Response_Base baseResponse = new Response_Base<Object>();
                        baseResponse.setCode("0");
                        baseResponse.setSuccess(true);
                        baseResponse.setResultObject(null);
                        h5PostLocalCallBack(webview, "0", "", true, "logout", baseResponse, function);

                    }
                });
            }
        });

        /**
         * 说明: 拍照接口。打开相机拍照，完成后将照片路径通过回调返回。
         * 参数包含 compress、maxSize、crop、format
         */
        webview.registerHandler("takePicture", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // Compression and crop settings come from the page's Photo JSON. When parsing
                // gives null, the camera is not opened, but the callback is still stored below and
                // stays pending.
                Photo photoViaJson = JsonUtil.fromJson(data, Photo.class);
                final TakePhoto takePhoto = getTakePhoto();

                if (photoViaJson != null) {
                    Compress compress = photoViaJson.getCompress();
                    MaxSize maxSize = photoViaJson.getMaxSize();
                    // With neither compress nor maxSize, compression is turned off; either one
                    // enables Luban compression with whichever fields are present.
                    if (compress == null && maxSize == null) {
                        takePhoto.onEnableCompress(null, false);
                    } else {
                        LubanOptions.Builder builder = new LubanOptions.Builder();
                        if (maxSize != null && !TextUtils.isEmpty(maxSize.getWidth()) && !TextUtils.isEmpty(maxSize.getHeight())) {
                            // Width and height arrive as strings and go through Integer.parseInt,
                            // which throws NumberFormatException on text such as 800px.
                            builder.setMaxWidth(Integer.parseInt(maxSize.getWidth())).setMaxHeight(Integer.parseInt(maxSize.getHeight()));
                        }
                        if (compress != null) {
                            // sizeLimit is multiplied by 1024 before setMaxSize. For example,
                            // sizeLimit 200 gives 204800, and the unit is passed on separately.
                            builder.setMaxSize(compress.getSizeLimit() * 1024).setUnit(compress.getUnit());
                        }
                        takePhoto.onEnableCompress(CompressOptions.ofLuban(builder.create()), true);

                    }


                    Crop crop = photoViaJson.getCrop();
                    if (crop != null) {
                        // The crop aspect comes from widthRatio and heightRatio, for example 1 and
                        // 1 for a square; the format field is used only when cropping.
                        CropOptions cropOptions = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photoViaJson.getFormat()).create();
                        LogUtil.verbose(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photoViaJson.getFormat());
                        takePhoto.onPickFromCaptureWithCrop(TImageFiles.getTempFileUri(), cropOptions);
                    } else {
                        takePhoto.onPickFromCapture(TImageFiles.getTempFileUri());
                    }

                }
                // takeSuccess and takeFail read these two fields to decide which callback to
                // answer and under which name.
                apiName = "takePicture";
                takePictureCallBackFunction = function;
            }

        });

        /**
         * 说明: 选择图片接口。打开相册选图，完成后将图片路径通过回调返回。
         * 参数包含 maxNum、compress、maxSize、crop、format
         */

        webview.registerHandler("selectPicture", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Prepares the crop output file under /temp on external storage and creates the
                // folder when needed; only the single-picture crop uses it.
                File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
                // 裁剪后图片的路径
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                Uri uri = Uri.fromFile(file);
                Photo photoViaJson = JsonUtil.fromJson(data, Photo.class);

                if (photoViaJson != null) {
                    Compress compress = photoViaJson.getCompress();
                    MaxSize maxSize = photoViaJson.getMaxSize();
                    if (compress == null && maxSize == null) {
                        getTakePhoto().onEnableCompress(null, false);
                    } else {
                        CompressOptions compressOptions;
                        LubanOptions.Builder builder = new LubanOptions.Builder();
                        if (maxSize != null && !TextUtils.isEmpty(maxSize.getWidth()) && !TextUtils.isEmpty(maxSize.getHeight())) {
                            builder.setMaxWidth(Integer.parseInt(maxSize.getWidth()));
                            builder.setMaxHeight(Integer.parseInt(maxSize.getHeight()));
                        }
                        if (compress != null) {
                            builder.setMaxSize(compress.getSizeLimit() * 1024).setUnit(compress.getUnit());
                        }
                        compressOptions = CompressOptions.ofLuban(builder.create());
                        getTakePhoto().onEnableCompress(compressOptions, true);

                    }
                    int maxNum = photoViaJson.getMaxNum();
                    // A maxNum above 1 picks several images, while 0 or 1 picks one. For example,
                    // maxNum 3 with crop calls onPickMultipleWithCrop with 3.
                    if (maxNum > 1) {
                        Crop crop = photoViaJson.getCrop();
                        if (crop != null) {
                            LogUtil.verbose(" crop mulitule pictures with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photoViaJson.getFormat());
                            CropOptions cropOptions = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photoViaJson.getFormat()).create();
                            // Uses the takePhoto field directly; that field was set when onCreate
                            // called getTakePhoto.
                            takePhoto.onPickMultipleWithCrop(maxNum, cropOptions); // 裁剪多张

                        } else {

                            getTakePhoto().onPickMultiple(maxNum);

                        }
                    } else {
                        Crop crop = photoViaJson.getCrop();
                        if (crop != null) {
                            LogUtil.verbose(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photoViaJson.getFormat());
                            CropOptions cropOptions = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photoViaJson.getFormat()).create();
                            takePhoto.onPickFromGalleryWithCrop(uri, cropOptions); // 裁剪一张

                        } else {
                            takePhoto.onPickFromGallery();
                        }
                    }
                }
                apiName = "selectPicture";
                selectPictureCallBackFunction = function;
            }

        });

        /**
         * 说明: 保存图片接口。
         *
         * url : 网络路径
         */

        this.webview.registerHandler("savePicture", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (TextUtils.isEmpty(data)) return;
                JsonObject json = Json2JsonObject(data);
                if (json != null && json.get("url") != null) {
                    String url = "" + json.get("url").getAsString();
                    // The callback is stored before the empty-url check, so an empty url returns
                    // without an answer.
                    savePictureCallBackFunction = function;
                    if (TextUtils.isEmpty(url)) return;
                    saveImage(url);
                }

            }

        });

        /**
         * 说明: 扫描二维码接口。
         *
         * title ：扫码页标题
         * text ：扫码说明文字
         */
        webview.registerHandler("scan", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Empty data ends the call without an answer. Otherwise the callback is stored
                // before the permission request, so the denial branch can report through it.
                if (TextUtils.isEmpty(data)) return;
                scanCallBackFunction = function;
                PermissionHelper.with(H5BridgeOtherActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new PermissionListener() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                dismissTopDialog();
                                Intent intent = new Intent(H5BridgeOtherActivity.this, ScanActivity.class);
                                JsonObject json = Json2JsonObject(data);
                                if (json != null && json.get("title") != null) {
                                    String title = "" + json.get("title").getAsString();
                                    intent.putExtra("title", title);
                                }
                                if (json != null && json.get("text") != null) {
                                    String text = "" + json.get("text").getAsString();
                                    intent.putExtra("text", text);
                                }
                                intent.putExtra("from", "H5BridgeOtherActivity");
                                // Request code 5; onActivityResult reads the result only when
                                // ScanActivity also returns result code 5.
                                startActivityForResult(intent, 5);
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                dismissTopDialog();
                                // Code 11 is also what onActivityResult sends when the scan
                                // returns neither a code nor cancel.
                                h5PostLocalCallBack(webview, "11", "未开启摄像头权限", false, "scan", null, scanCallBackFunction);
                            }

                        });

                if (!PermissionHelper.isGranted(H5BridgeOtherActivity.this, Manifest.permission.CAMERA)) {
                    showTopDialog("为了您能正常使用【扫码】功能，需向您申请相机权限。如果不允许，您将无法使用扫码功能。");
                }
            }

        });

        /**
         * 说明: 调用支付宝授权。
         */
        webview.registerHandler("authV2", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The sign is fetched from the server first, and the auth itself runs only after
                // getSign succeeds.
                authV2CallBackFunction = function;
                getSign();
            }

        });
        /**
         * 说明: 调用支付宝发起支付。
         */
        webview.registerHandler("tradePay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Stored before validation, so data without payType returns here with the callback
                // still pending; a payType other than alipay is ignored in the same way.
                payV2CallBackFunction = function;

                JsonObject json = Json2JsonObject(data);
                if (json == null || json.get("payType") == null)
                    return;
                String payType = "" + json.get("payType").getAsString();
                String orderInfo = "" + json.get("orderInfo").getAsString();
                if ("alipay".equals(payType)) {
                    payV2(orderInfo);
                }

            }

        });


        /**
         * 查看图片
         * current 当前图片的索引
         * files 图片集合
         *
         */
        webview.registerHandler("viewPicture", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // current is the starting index and files is the list that PhotoViewActivity
                // shows. The page's answer comes later through the event_imagepreview_result bus
                // event.
                final Image image = JsonUtil.fromJson(data, Image.class);
                if (image != null) {
                    Intent it = new Intent(H5BridgeOtherActivity.this, PhotoViewActivity.class);
                    it.putExtra("currentIndex", image.getCurrent());
                    it.putStringArrayListExtra("files", image.getFiles());
                    startActivity(it);

                    apiName = "viewPicture";
                    photoviewCallBackFunction = function;
                }
            }

        });
        /*
         *  图片上传
         * url : 上传到服务器的url
         * file : 上传的本地图片
         * data : 图片的属性对象
         *
         */
        webview.registerHandler("uploadPicture", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.verbose("upload data==== " + data);
                // When the data does not parse or has no url, nothing happens and no answer is
                // sent.
                final Upload upload = JsonUtil.fromJson(data, Upload.class);
                if (upload == null || TextUtils.isEmpty(upload.getUrl())) return;
                uploadPictureCallBackFunction = function;

                PermissionHelper.with(H5BridgeOtherActivity.this)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .request(new PermissionListener() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                if (isAll) {
                                    dismissTopDialog();
                                    // TUtils.uploadPictures receives the webview, the target url,
                                    // the local file and the extra data; its outcome arrives as
                                    // the event_uploadpicture_result bus event.
                                    TUtils.uploadPictures(webview, upload.getUrl(), upload.getFile(), upload.getData());
                                    apiName = "uploadPicture";
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                dismissTopDialog();
                                h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "uploadPicture", "", uploadPictureCallBackFunction);
                                if (uploadPictureCallBackFunction != null) {
                                    uploadPictureCallBackFunction = null;
                                }

                            }

                        });

                if (!PermissionHelper.isGranted(H5BridgeOtherActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showTopDialog("为了您能正常上传身份证，完成身份认证等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
                }
            }

        });

    }

    /**
     * Worker thread that downloads the image through FileUtil.downloadImage and reports to
     * savePictureCallBackFunction; a non-empty local path counts as success.
     */
    private class WriteString extends Thread {
        private String url;

        public WriteString(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            String localPath = FileUtil.downloadImage(url);
            Response_Base baseResponse = new Response_Base<Object>();
            baseResponse.setResultObject(null);
            if (!TextUtils.isEmpty(localPath)) {
                // 保存成功
                baseResponse.setCode("0");
                baseResponse.setSuccess(true);
                h5PostLocalCallBack(webview, "0", "", true, "savePicture", baseResponse, savePictureCallBackFunction);
                // The media scanner broadcast makes the saved file visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri data = Uri.fromFile(new File(localPath));
                intent.setData(data);
                sendBroadcast(intent);
            } else {
                // 保存失败
                baseResponse.setCode("-1");
                baseResponse.setSuccess(false);
                h5PostLocalCallBack(webview, "-1", "", false, "savePicture", baseResponse, savePictureCallBackFunction);
            }
        }
    }

    /**
     * Requests storage permission first, then shows the explanation dialog only if permission is
     * still missing. The download thread starts only when every requested permission is granted.
     */
    private void saveImage(final String imgUrl) {
        PermissionHelper.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new PermissionListener() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // A partial grant starts nothing and sends no answer.
                        if (isAll) {
                            dismissTopDialog();

                            new WriteString(imgUrl).start();

                        }
                    }


                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        dismissTopDialog();
                        Response_Base baseResponse = new Response_Base<Object>();
                        baseResponse.setResultObject(null);
                        baseResponse.setCode("-1");
                        baseResponse.setSuccess(false);
                        h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "savePicture", baseResponse, savePictureCallBackFunction);
                    }

                });

        if (!PermissionHelper.isGranted(H5BridgeOtherActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showTopDialog("为了您能正常使用【保存图片】等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
        }
    }


    /**
     * Runs AuthTask.authV2 on a new thread and hands the result map to mHandler with what set to
     * 1, where the success checks are made.
     */
    private void authV2(final String sign) {
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(H5BridgeOtherActivity.this);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(sign, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * 调用支付宝支付
     */
    public void payV2(final String orderInfo) {
        // An empty orderInfo is answered at once with -1, and the callback is cleared. Otherwise
        // PayTask.payV2 runs on a new thread, and its map comes back through mHandler as
        // SDK_PAY_FLAG.
        if (!TextUtils.isEmpty(orderInfo)) {

            final Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(H5BridgeOtherActivity.this);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // 异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            h5PostLocalCallBack(webview, "-1", "未获取到orderInfo", true, "tradePay", "", payV2CallBackFunction);
            // 移除 tradePay 回调
            if (payV2CallBackFunction != null) {
                payV2CallBackFunction = null;
            }
        }
    }

    /**
     * 获取sign
     */
    private void getSign() {
        // Shows a loading indicator, fetches the sign through RequestSender.getAuthSign and starts
        // authV2 with it; every callback path dismisses the loading view.
        showLoading("正在加载...");
        RequestSender.getAuthSign(new ResponseCallback2() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                H5BridgeOtherActivity.this.dismissLoading();
            }

            @Override
            public void onFail(Response_Base responseBase) {
                H5BridgeOtherActivity.this.dismissLoading();
                // Falls back to 未获取到sign when the server message is empty.
                h5PostLocalCallBack(webview, "-1", TextUtils.isEmpty(responseBase.getMsg()) ? "未获取到sign" : responseBase.getMsg(), true, "authV2", "", authV2CallBackFunction);
                // 移除 authV2 回调
                if (authV2CallBackFunction != null) {
                    authV2CallBackFunction = null;
                }
            }

            @Override
            public void onNeedLogin(String message) {
                // This path only dismisses the loading view; authV2CallBackFunction stays set, and
                // the page gets no answer.
                H5BridgeOtherActivity.this.dismissLoading();
            }

            @Override
            public void onSuccess(Response_Base data) {
                H5BridgeOtherActivity.this.dismissLoading();
                // resultObject is cast to String; an empty one is reported as a missing sign.
                String signData = (String) data.getResultObject();
                if (!TextUtils.isEmpty(signData)) {
                    authV2(signData);
                } else {
                    h5PostLocalCallBack(webview, "-1", "未获取到sign", true, "authV2", "", authV2CallBackFunction);
                    // 移除 authV2 回调
                    if (authV2CallBackFunction != null) {
                        authV2CallBackFunction = null;
                    }
                }
            }
        });
    }

    /**
     * Stops SmartConfig, tears down the WebView and nulls the field, then unregisters the receiver
     * that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smartConfig != null) {
            smartConfig.stop();
        }
        if (webview != null) {
            webview.setWebViewClient(null);
            webview.setWebChromeClient(null);
            // The clients are detached first, so loading the empty page fires no callbacks into
            // this activity.
            webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webview.clearHistory();
            webview.destroy();
            webview = null;
        }

        if (myRecriver != null) {

            this.unregisterReceiver(myRecriver);
        }
    }

    /**
     * Consumes the back key unless the error page is showing. With control set, the page gets
     * BACK_EVENT; otherwise the WebView goes back in its history or the activity finishes. Other
     * keys, and back on the error page, fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !isErrorPage) {
            Log.e("h5", "-----");
            if (control) {
                webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.BACK_EVENT);");
            } else {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
            return true;
        }
        Log.e("h5", "-----1231231");
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Called from onReceivedError and for a page title that contains 404; isErrorPage stays true
     * until the error layout is tapped.
     */
    public void showErrorPage() {
        errorLayout.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        isErrorPage = true;
    }

    /**
     * Called only from onPageFinished when isErrorPage is false; it does not change the flag.
     */
    public void hideErrorPage() {
        errorLayout.setVisibility(View.GONE);
        webview.setVisibility(View.VISIBLE);
    }

    class MyWebViewClient extends
            BridgeWebViewClient {

        public MyWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isErrorPage) {
                hideErrorPage();
            }
            // The alias is set before READY_EVENT, so page code that runs on that event can use
            // YzJSBridge.call. readyFunc is also called each time a page finishes.
            view.loadUrl("javascript:window.YzJSBridge = window.WebViewJavascriptBridge;" +
                    "window.YzJSBridge.call = window.YzJSBridge.callHandler;");
            view.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.READY_EVENT);");
            view.loadUrl("javascript:readyFunc();");

            // Hides the launch loading view once any page finishes.
            loading_layout.setVisibility(View.GONE);
            Log.i("lkf----", " onPageFinished----" + url);
            dismissLoading();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only clears a loading dialog; the error state is not reset when a new page starts.
            dismissLoading();
            Log.i("lkf----", " onPageStarted----" + url);
        }

        /**
         * The overload with an error code and a failing URL. Any error it reports replaces the
         * WebView with the error layout.
         */
        @Override
        public void onReceivedError
                (WebView
                         view, int errorCode, String
                         description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("zx", failingUrl + "onReceivedError==" + description + "     errorCode" + errorCode);

            showErrorPage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("lkf", " shouldOverrideUrlLoading----" + url);

            // That custom scheme is handed to the system to open in another app and is not loaded
            // in the WebView.
            if (url.startsWith("taobao://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (!TextUtils.isEmpty(url)) {
                // Records whether the last navigated URL contains vedio; the file chooser
                // callbacks use it to choose video recording over photo capture.
                videoFlag = url.contains("vedio");
            }
            // After trimming, URLs that start with tel go to the system through ACTION_VIEW.
            if (url.trim().startsWith("tel")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Reaching backUrl finishes the activity, but the URL is still passed on to the bridge
            // client.
            if (url.equals(backUrl)) {
                H5BridgeOtherActivity.this.finish();
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Logs progress, shows the error layout when a title contains 404, and serves file inputs with
     * the camera or the video recorder instead of a file picker.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i("lkf", "onProgressChanged:----------->" + newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String webtitle) {
            super.onReceivedTitle(view, webtitle);
            Log.i("lkf", "onReceivedTitle:title ------>" + webtitle);
            // 标题包含 404 时显示错误页
            if (webtitle.contains("404")) {
                showErrorPage();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.d("lkf", "5.0+ onShowFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
            // Returning true takes ownership of filePathCallback, which must then receive one
            // onReceiveValue. onActivityResult delivers it, with null or an empty array on cancel.
            mUploadCallbackAboveL = filePathCallback;
            if (videoFlag) {
                recordVideo();
            } else {
                takePhoto();
            }
            return true;
        }

        /**
         * These overloads store the single-Uri callback and choose photo or video from videoFlag;
         * onActivityResult answers them.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.d("lkf", "3.0- openFileChoose(ValueCallback<Uri> uploadMsg)");
            mUploadMessage = uploadMsg;
            if (videoFlag) {
                recordVideo();
            } else {
                takePhoto();
            }
        }

        public void openFileChooser(ValueCallback uploadMsg,
                                    String acceptType) {
            Log.d("lkf", "openFileChoose( 3.0+ValueCallback uploadMsg, String acceptType )");
            mUploadMessage = uploadMsg;
            if (videoFlag) {
                recordVideo();
            } else {
                takePhoto();
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d("lkf", "4.1 openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
            mUploadMessage = uploadMsg;
            if (acceptType.contains("video")) {
                recordVideo();
            } else {
                Log.d("lkf", "takePhoto");
                takePhoto();
            }
        }

    }

    /**
     * Builds an output file in the external storage root, named by
     * SystemClock.currentThreadTimeMillis, which counts this thread's CPU time. It then launches
     * the camera through PhotoUtils with PHOTO_REQUEST.
     */
    private void takePhoto() {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
        imageUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(H5BridgeOtherActivity.this, FileProviderUtil.getAuthority(H5BridgeOtherActivity.this), file);
        }
        PhotoUtils.takePicture(H5BridgeOtherActivity.this, imageUri, PHOTO_REQUEST);
    }

    private void recordVideo() {
        // 调用android自带的摄像头
        Intent intent = new Intent(
                MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_VIDEO_QUALITY 1 requests high quality, and EXTRA_DURATION_LIMIT caps the recording
        // at 30 seconds.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        startActivityForResult(
                intent, VIDEO_REQUEST);
    }

    /**
     * Builds the Uri array for the array-form callback. On success with no data intent it returns
     * imageUri; with clip data it returns one Uri per item; a data string replaces either with a
     * single Uri. On cancel it returns null, and the callback is then cleared so it is answered
     * once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != PHOTO_REQUEST || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // Checked after the clip data, so a single data string takes precedence over
                // several clip items.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * Reloads the current page when the activity receives a new intent; the extras of the new
     * intent are not read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        webview.reload();
    }

    /**
     * Lets TakePhoto's PermissionManager finish a call that invoke paused, using the invokeParam
     * saved there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
    }

    /**
     * First handles file-chooser results for PHOTO_REQUEST and VIDEO_REQUEST, then scan results
     * with request and result code 5. Every other result, PHOTO_REQUEST and VIDEO_REQUEST
     * included, is also forwarded to TakePhoto.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_REQUEST) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null) return;
            // A cancelled or empty result becomes null for the single-Uri callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == VIDEO_REQUEST) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                if (resultCode == RESULT_OK) {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{result});
                    mUploadCallbackAboveL = null;
                } else {
                    // On cancel the array callback receives an empty array and the single one
                    // Uri.EMPTY, so the pending callback is still answered.
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
                    mUploadCallbackAboveL = null;
                }
            } else if (mUploadMessage != null) {
                if (resultCode == RESULT_OK) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(Uri.EMPTY);
                    mUploadMessage = null;
                }
            }
        }

        // Scan outcome codes are 0 with the scanned text, 10 when ScanActivity returns cancel, and
        // 11 otherwise. A null data intent sends nothing, and the scan callback stays stored.
        if (requestCode == 5 && resultCode == 5) {
            if (data != null) {
                String code = data.getStringExtra("code");
                if (!TextUtils.isEmpty(code)) {
                    h5PostLocalCallBack(webview, "0", "", true, "scan", code, scanCallBackFunction);
                } else {
                    String cancel = data.getStringExtra("cancel");
                    if (!TextUtils.isEmpty(cancel)) {
                        // 用户取消 10
                        h5PostLocalCallBack(webview, "10", "", false, "scan", null, scanCallBackFunction);
                    } else {
                        h5PostLocalCallBack(webview, "11", "", false, "scan", null, scanCallBackFunction);
                    }
                }
            }
        } else {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Non-cancellable prompt: 去设置 opens the app settings, and 取消 closes this page.
     */
    public void permissionDialog(String message) {
        final CommonDialog permission = new CommonDialog(this);
        permission.setDialogTitle("请开启相关权限");
        permission.setMessage(message);
        permission.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.openSettings(H5BridgeOtherActivity.this);
                permission.dismiss();
            }
        });
        permission.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permission.dismiss();
                H5BridgeOtherActivity.this.finish();
            }
        });
        permission.setCancelable(false);
        permission.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto saves its state before the activity's own state, in the same order that
        // onCreate uses.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // A page opened through pushWindow and later closed brings this instance back here, so
        // this page receives RESUME_EVENT.
        super.onResume();
        Log.i("zx", "onResume");
        // 首次进入时不触发 RESUME_EVENT
        if (create) {
            webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.RESUME_EVENT);");
        } else {
            create = true;
        }
    }

    /**
     * Lazily wraps TakePhotoImpl in the TakePhotoInvocationHandler proxy bound to this activity,
     * so each call goes through invoke for a permission check first; later calls return the same
     * instance.
     */
    private TakePhoto getTakePhoto() {

        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        if (result != null) {
            if (takePictureCallBackFunction != null) {
                TImage image = result.getImage();
                if (image != null) {
                    String path = image.getCompressPath();
                    if (TextUtils.isEmpty(path)) {
                        path = image.getOriginalPath();
                    }
                    if (!TextUtils.isEmpty(path)) {
                        h5PostLocalCallBack(webview, "0", "成功", true, apiName, "file://" + path, takePictureCallBackFunction);
                        takePictureCallBackFunction = null;
                    }
                }
            }
            if (selectPictureCallBackFunction != null) {
                List<TImage> pictureList = result.getImages();
                List<String> list = new ArrayList<>();
                // An empty or missing image list leaves the selectPicture callback pending.
                if (pictureList != null && pictureList.size() > 0) {
                    for (TImage image : pictureList) {
                        if (image != null) {
                            String path = image.getCompressPath();
                            if (TextUtils.isEmpty(path)) {
                                path = image.getOriginalPath();
                            }
                            list.add("file://" + path);
                            LogUtil.verbose(" images ==== " + path);
                        }
                    }
                    if (list.size() > 0) {
                        h5PostLocalCallBack(webview, "0", "成功", true, apiName, list, selectPictureCallBackFunction);
                        selectPictureCallBackFunction = null;
                    }
                }
            }
        }
    }

    /**
     * Answers each pending picture callback with -1 and clears it; the msg from TakePhoto is not
     * passed on.
     */
    @Override
    public void takeFail(TResult result, String msg) {
        if (takePictureCallBackFunction != null) {
            h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", takePictureCallBackFunction);
            takePictureCallBackFunction = null;
        }
        if (selectPictureCallBackFunction != null) {
            h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", selectPictureCallBackFunction);
            selectPictureCallBackFunction = null;
        }
    }

    /**
     * Clears both pending picture callbacks without answering the page.
     */
    @Override
    public void takeCancel() {
        if (takePictureCallBackFunction != null) {
            takePictureCallBackFunction = null;
        }
        if (selectPictureCallBackFunction != null) {
            selectPictureCallBackFunction = null;
        }
    }

    /**
     * Stores invokeParam only for WAIT, the case where a permission request is in progress and
     * onRequestPermissionsResult has to resume it.
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * Two Tracker subscriptions, each bound until DESTROY, turn image-preview and upload results
     * posted on the bus into answers for the pending viewPicture and uploadPicture callbacks.
     */
    void registerRxBusEvents() {
        Tracker.with(this)
                .tag("event_imagepreview_result")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> rxEvent) {
                        if (rxEvent != null) {
                            if ("event_imagepreview_result".equals(rxEvent.getTag())) {
                                Response_Base baseResponse = (Response_Base) rxEvent.getData();
                                if (baseResponse != null) {
                                    // The preview result's own code, message and success flag are
                                    // forwarded unchanged.
                                    h5PostLocalCallBack(webview, baseResponse.getCode(), baseResponse.getMsg(), baseResponse.success(), "viewPicture", baseResponse, photoviewCallBackFunction);
                                    // 移除 viewPicture 回调
                                    if (photoviewCallBackFunction != null) {
                                        photoviewCallBackFunction = null;
                                    }
                                }
                            }
                        }

                    }
                }).subscribe();


        Tracker.with(this)
                .tag("event_uploadpicture_result")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> rxEvent) {
                        if (rxEvent != null) {
                            if ("event_uploadpicture_result".equals(rxEvent.getTag())) {
                                String str = (String) rxEvent.getData();
                                LogUtil.verbose("str :: " + str);
                                if (!TextUtils.isEmpty(str)) {
                                    JsonObject returnData = null;
                                    try {
                                        // The event data is expected to be a JSON object string.
                                        // For example, {"url":"u"} is passed on parsed with code
                                        // 0, while text that is not a JSON object throws and is
                                        // reported as -1 with the raw string.
                                        returnData = new JsonParser().parse(str).getAsJsonObject();
                                        if (returnData != null) {
                                            h5PostLocalCallBack(webview, "0", "图片上传成功", true, "uploadPicture", returnData, uploadPictureCallBackFunction);
                                            Log.e(TAG, "------uploadPictureCallBackFunction");
                                            // 移除 uploadPicture 回调
                                            if (uploadPictureCallBackFunction != null) {
                                                uploadPictureCallBackFunction = null;
                                            }
                                        } else {
                                            Log.e(TAG, "------returnData==null");
                                            h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);
                                            Log.e(TAG, "------uploadPictureCallBackFunction");
                                            // 移除 uploadPicture 回调
                                            if (uploadPictureCallBackFunction != null) {
                                                uploadPictureCallBackFunction = null;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "------returnData==null");
                                        h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);

                                        Log.e(TAG, "------Exception==" + e.toString());
                                        // 移除 uploadPicture 回调
                                        if (uploadPictureCallBackFunction != null) {
                                            uploadPictureCallBackFunction = null;
                                        }
                                    }
                                } else {
                                    // An empty result string is reported as -1 with 图片格式不支持.
                                    h5PostLocalCallBack(webview, "-1", "图片格式不支持", false, "uploadPicture", str, uploadPictureCallBackFunction);
                                    // 移除 uploadPicture 回调
                                    if (uploadPictureCallBackFunction != null) {
                                        uploadPictureCallBackFunction = null;
                                    }
                                }
                            }
                        }

                    }
                }).subscribe();
    }


    /**
     * 显示顶部提示对话框
     *
     */
    public void showTopDialog(String msg) {
        // Each call creates a new dialog, and only the latest one is kept for dismissTopDialog.
        topDialog = new TopTipDialog(this);
        topDialog.setTipText(msg);
        topDialog.show();
    }

    private void dismissTopDialog() {
        if (topDialog != null) {
            topDialog.dismiss();
            topDialog = null;
        }
    }

    /**
     * 检查更新,跳到更新的对话框
     */
    public void showVersionUpdate(AppVersion appVersion, String appurl) {
        // Starts DownLoadDialogActivity with the download url, the AppVersion and autoLogin set to
        // H5Bridge; no version comparison is made here.
        Intent intent = new Intent(this, DownLoadDialogActivity.class);
        intent.putExtra("url", appurl);
        intent.putExtra("autoLogin", "H5Bridge");
        intent.putExtra("appVersion", appVersion);
        startActivity(intent);
    }
}
