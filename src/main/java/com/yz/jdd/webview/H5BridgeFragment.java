/*
 * Hosts an H5 page in a BridgeWebView and answers the page's bridge calls with native features:
 * camera and gallery through TakePhoto, code scanning, Alipay SDK payment and authorization,
 * nearby Wi-Fi listing, SmartConfig provisioning, image sharing and saving, and navigation to
 * other screens. onCreate calls init, which binds the views and then initWebView, which fills
 * apiQueue, configures the web settings, loads main_url and registers one handler per API name.
 * Calls whose result arrives later park their CallBackFunction in a per-API field, and the result
 * path (onActivityResult, takeSuccess or takeFail, mHandler, the event-bus subscriptions or
 * WriteString) replies through HostJsScope.h5PostLocalCallBack. Lifecycle, key and broadcast
 * events flow back into the page as javascript: URLs that call AppUtil.trigger.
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
import android.provider.Settings;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.taldarel.permissions.PermissionHelper;
import com.taldarel.permissions.PermissionListener;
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

import callback.EventCallback;

import app.voice.OrderItem;
import app.voice.SpeechManager;
import app.voice.SpeechManager.PlayMode;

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

public class H5BridgeFragment extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {

	/**
	 * The msg.what value mHandler uses for payment results; authorization results use the literal
	 * 1 instead, so the two must stay distinct.
	 */
	private static final int SDK_PAY_FLAG = 2;
	/**
	 * Log tag used by the checkApi handler.
	 */
	public static final String TAG="zx";
	/**
	 * Name of the API whose result is pending, reused as the API name in the reply sent from
	 * takeSuccess and takeFail. Being static, it is shared by every instance of this activity.
	 */
	private static String apiName;
	RelativeLayout top_bar;

	ImageView back;

	ImageView close_web;

	LinearLayout loading_layout;

	TextView title ;

	TextView rightTextView;

	/**
	 * Read from the boolean extra "intent"; the top bar is made visible only when it is true,
	 * otherwise its layout visibility is left as is.
	 */
	boolean showTopbar;

	/**
	 * Initial page address from the "h5_web_url" extra; MyRecriver reloads it when the
	 * "event_event_load_url" broadcast arrives.
	 */
	private String main_url = "";

	private BridgeWebView webview;

	private EditText editText;

	private Button button, scan;

	private LinearLayout errorLayout;

	/**
	 * Set by showErrorPage and cleared when the error layout is tapped. While true, onPageFinished
	 * leaves the error layout showing and onKeyDown lets the back key fall through to the default
	 * handling instead of driving web history.
	 */
	private boolean isErrorPage;

	private TakePhoto takePhoto;

	private InvokeParam invokeParam;

	private IntentFilter intentFilter;

	private MyRecriver myRecriver;

	/**
	 * Names reported as supported by the checkApi handler; it only tests membership, so order and
	 * the repeated "popWindow" entry do not change its answer.
	 */
	private List<String> apiQueue = new ArrayList<>();

	/**
	 * Each of these fields holds the page's callback for one API while its result is pending. A
	 * new call of the same API overwrites the field, so only the latest request receives the
	 * reply; the result paths set the field back to null after replying.
	 */
	private CallBackFunction takePictureCallBackFunction;

	private CallBackFunction payV2CallBackFunction;

	private CallBackFunction selectPictureCallBackFunction;

	private CallBackFunction photoviewCallBackFunction;

	private CallBackFunction scanCallBackFunction;

	private CallBackFunction uploadPictureCallBackFunction;

	private CallBackFunction authV2CallBackFunction;

	private CallBackFunction savePictureCallBackFunction;

	private Intent intent;

	/**
	 * Set by the setBackOption handler. When true, the back button and back key hand navigation to
	 * the page by triggering BACK_EVENT instead of going back in web history or finishing.
	 */
	private boolean control;

	/**
	 * Current provisioning session; startBroadcast stops any previous one before creating a new
	 * one, and stopBroadcast and onDestroy stop it.
	 */
	SmartConfig smartConfig;

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the activity,
	 * the main thread; the pay and auth worker threads post their SDK results here so the replies
	 * to the page are sent from that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					@SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String resultInfo = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					// The reply always carries code "0" and success true; the SDK status is not
					// checked here and travels to the page inside the PayResult payload.
					HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "tradePay", payResult, payV2CallBackFunction);
					if (payV2CallBackFunction != null) {
						payV2CallBackFunction = null;
					}
					break;
				}
				// Authorization results, posted by authV2 with what set to 1.
				case 1: {
					@SuppressWarnings("unchecked")
					AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
					String resultStatus = authResult.getResultStatus();

					// resultStatus 为“9000”且result_code 为“200”则代表授权成功
					if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
						HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "authV2", authResult.getAuthCode(), authV2CallBackFunction);
					} else {
						// 其他状态值则为授权失败
						HostJsScope.h5PostLocalCallBack(webview, "-1", "授权失败", true, "authV2", "", authV2CallBackFunction);
					}
					// Clearing the field makes a later duplicate result unable to reply to an
					// already answered request.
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
	 * Runs AuthTask.authV2 with the server-issued sign on a new thread, then posts the result map
	 * to mHandler with what 1, where it is mapped to success or failure for the authV2 callback.
	 */
	private void authV2(String sign) {
		Runnable authRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造AuthTask 对象
				AuthTask authTask = new AuthTask(H5BridgeFragment.this);
				// 调用授权接口，获取授权结果
				Map<String, String> result = authTask.authV2(sign, true);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread authThread = new Thread(authRunnable);
		authThread.start();
	}

	/**
	 * First step of the authV2 bridge call: shows a loading indicator, asks the server for a sign,
	 * and on a non-empty sign continues with authV2; empty sign or failure replies "-1" to the
	 * stored callback at once.
	 */
	private void getSign() {
		showLoading("正在加载...");
		RequestSender.getAuthSign(new ResponseCallback2() {

			@Override
			public void onCompleted() {
				super.onCompleted();
				dismissLoading();
			}

			@Override
			public void onFail(Response_Base responseBase) {
				dismissLoading();
				// The server message is forwarded when present, otherwise a fixed fallback text is
				// used.
				HostJsScope.h5PostLocalCallBack(webview, "-1", TextUtils.isEmpty(responseBase.getMsg()) ? "未获取到sign" : responseBase.getMsg(), true, "authV2", "", authV2CallBackFunction);
				if (authV2CallBackFunction != null) {
					authV2CallBackFunction = null;
				}
			}

			// Only dismisses the loading indicator; no reply is sent and authV2CallBackFunction
			// stays set.
			@Override
			public void onNeedLogin(String message) {
				dismissLoading();
			}

			@Override
			public void onSuccess(Response_Base responseBase) {
				dismissLoading();
				String sign = (String) responseBase.getResultObject();
				if (!TextUtils.isEmpty(sign)) {
					authV2(sign);
				} else {
					HostJsScope.h5PostLocalCallBack(webview, "-1", "未获取到sign", true, "authV2", "", authV2CallBackFunction);
					if (authV2CallBackFunction != null) {
						authV2CallBackFunction = null;
					}
				}
			}
		});
	}

	/**
	 * Lazily creates the TakePhoto helper wrapped by TakePhotoInvocationHandler, with this
	 * activity as both result listener and InvokeListener. onCreate calls it first, so later code
	 * can also use the takePhoto field directly.
	 */
	private TakePhoto getTakePhoto() {
		if (takePhoto == null) {
			takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
		}
		return takePhoto;
	}

	/**
	 * Binds the views and their click handlers, reads the launch extras, subscribes to the event
	 * bus, and finishes by configuring and loading the web view.
	 */
	private void init() {
		String sessionId = getIntent().getStringExtra("sessionId");
		// The stored sessionId is replaced only when the extra is non-empty and differs; a missing
		// extra leaves the saved value untouched.
		if (!PrefUtil.getString(this, "sessionId", "").equals(sessionId) && !TextUtils.isEmpty(sessionId)) {
			PrefUtil.putString(this, "sessionId", sessionId);
		}
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
		// Any non-empty "loading" extra hides the native loading layout from the start; otherwise
		// it stays until hideSplash or onPageFinished hides it.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("loading"))) {
			loading_layout.setVisibility(View.GONE);
		}

		editText = (EditText) findViewById(R.id.editText);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(editText.getText().toString())) {
					webview.loadUrl(editText.getText().toString() + "?android=4.1&statusBarHeight=40");
				}
			}
		});
		scan = findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(H5BridgeFragment.this, ScanActivity.class));
			}
		});

		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same decision as onKeyDown: page-controlled back when control is set, else web
				// history, else finish.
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
			public void onClick(View arg0) {
				finish();
			}
		});

		title = (TextView) findViewById(R.id.title);
		rightTextView = (TextView) findViewById(R.id.right);
		rightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);");
			}
		});
		
		registerRxBusEvents();

		webview = (BridgeWebView) findViewById(R.id.webview);
		errorLayout = (LinearLayout) findViewById(R.id.error_layout);
		// Tapping the error layout clears isErrorPage before reloading, so the next onPageFinished
		// hides the error layout again.
		errorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isErrorPage = false;
				webview.reload();
			}
		});
		intent = getIntent();
		// May be null when the extra is absent; it is passed to loadUrl unchanged.
		main_url = intent.getStringExtra("h5_web_url");
		Log.e("lkf", "h5 main_url==" + main_url);
		showTopbar = intent.getBooleanExtra("intent", false);
		if(showTopbar) {
			top_bar.setVisibility(View.VISIBLE);
		}

		initWebView();

	}

	/**
	 * Configures the web view, starts loading main_url and registers the bridge handlers; each
	 * handler receives the page's data string and a CallBackFunction for the reply.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		// These names must match the names passed to registerHandler below for checkApi to report
		// them correctly.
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

		webview.setWebViewClient(new MyWebViewClient(webview));
		// Progress is ignored; a page whose title contains "404" is treated like a load error and
		// switches to the error layout.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.i("zx", "onReceivedTitle:title ------>" + title);
				if (title.contains("404")) {
					showErrorPage();
				}
			}
		});

		webview.getSettings().setAllowFileAccess(true);

		webview.getSettings().setAllowFileAccessFromFileURLs(false);

		webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

		// No cached copies are used, so every load goes to the network.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.getSettings().setDefaultTextEncodingName("utf-8");

		webview.getSettings().setDomStorageEnabled(true);

		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportMultipleWindows(false);

		String userAgentString = webview.getSettings().getUserAgentString();

		// The stock user agent is kept and a fixed marker is appended that pages can match on.
		webview.getSettings().setUserAgentString(userAgentString + ";androidapp/cross-bmios;webJSY/1.0.0");

		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);

		webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

		webview.getSettings().setTextZoom(100);

		webview.loadUrl(main_url);

		// Shares a base64 image through the system chooser: decodes the data into a new JPEG in
		// the public Pictures folder and sends it with ACTION_SEND. Empty data returns without a
		// reply, and a decode or write exception also returns before sharing.
		webview.registerHandler("shardBySystem", new BridgeHandler(){
			@Override
			public void handler(String s, CallBackFunction callBackFunction) {
				if(TextUtils.isEmpty(s)){
					return;
				}
				JsonObject jsonObject =HostJsScope.Json2JsonObject(s);
				// The timestamp in the name gives each share a new file, for example
				// ".../Pictures/yz1700000000000.jpg".
				String sdcardPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/yz"+System.currentTimeMillis()+".jpg";
				File file=new File(sdcardPath);
				if(jsonObject!=null&&jsonObject.get("imageBase64Str")!=null){
					String imageBase64Str=jsonObject.get("imageBase64Str").getAsString();
					Log.e("lkf",imageBase64Str);
					// Drops a data-URL prefix: for "data:image/png;base64,AAAA" the comma sits at
					// 21, so decoding starts at "AAAA"; without a comma indexOf gives -1 and
					// substring(0) keeps the whole string.
					int ipos=imageBase64Str.indexOf(",");
					String base64=imageBase64Str.substring(ipos+1);
					Log.e("lkf",base64);
					try {
						byte[] imgContent= Base64.decode(base64.getBytes(),Base64.DEFAULT);
						try (FileOutputStream fileOutputStream=new FileOutputStream(file)) {
							fileOutputStream.write(imgContent);
						}

						Log.e("lkf",file.length()+"");
					} catch (Exception e) {
						Log.e("lkf",e.toString());
						e.printStackTrace();
						return;
					}

				}
				Uri contentUri;
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					contentUri = Uri.fromFile(file);
				} else {
					contentUri = FileProvider.getUriForFile(H5BridgeFragment.this, FileProviderUtil.getAuthority(H5BridgeFragment.this), file);
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				shareIntent.setType("image/*");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Grants the receiving app read access to the content URI for this share.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, ""));
			}
		});
		webview.registerHandler("openWifi", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				// Opens the system Wi-Fi settings screen; the page gets no reply.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});
		webview.registerHandler("hideSplash", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				// Lets the page remove the native splash layout once it is ready.
				loading_layout.setVisibility(View.GONE);
			}
		});

		webview.registerHandler("writeLogToApp", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				if(TextUtils.isEmpty(data)){
					return;
				}
				JsonObject jsonObject =HostJsScope.Json2JsonObject(data);
				if(jsonObject!=null&&jsonObject.get("text")!=null){
					String text=jsonObject.get("text").getAsString();
				}
			}
		});

		// Relays the request to native screens as an "updateNativePage" broadcast carrying a
		// "page" extra. The data is searched for "newsPage" first, so data naming both pages sends
		// only "newsPage"; data naming neither sends nothing.
		webview.registerHandler("updateNativePage", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				LogUtil.error("ljm--- H5 " + data);
				Intent intent = new Intent("updateNativePage");
				if (data.contains("newsPage")) {
					intent.putExtra("page", "newsPage");
					sendBroadcast(intent);
				} else if (data.contains("orderPage")) {
					intent.putExtra("page", "orderPage");
					sendBroadcast(intent);
				}

			}
		});
		// Switches the server address: only when the current page passes HostJsScope.isAppPage and
		// a non-empty "url" is given does it clean the application data, store the new
		// "server_url", blank "STRING_GUID" and then kill its own process.
		webview.registerHandler("setServerUrl", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				if(TextUtils.isEmpty(data)||!HostJsScope.isAppPage(H5BridgeFragment.this, webview.getUrl())){
					return;
				}
				JsonObject jsonObject =HostJsScope.Json2JsonObject(data);
				if(jsonObject!=null&&jsonObject.get("url")!=null){
					String url=""+jsonObject.get("url").getAsString();
					if(!TextUtils.isEmpty(url)) {
						DataCleanManager.cleanApplicationData(H5BridgeFragment.this);
						PrefUtil.putString(H5BridgeFragment.this, "server_url", url);
						PrefUtil.putString(H5BridgeFragment.this, "STRING_GUID", "");
						Log.e("lkf",url);
						// Ends the process at once, so no reply is sent; the new address is read
						// from preferences on the next start.
						Process.killProcess(Process.myPid());
					}
				}
			}
		});

		// Same effect as resetAll: clears the application data and kills the process without
		// replying.
		webview.registerHandler("removeH5Source", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				DataCleanManager.cleanApplicationData(H5BridgeFragment.this);
				Process.killProcess(Process.myPid());
			}
		});
		webview.registerHandler("resetAll", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				DataCleanManager.cleanApplicationData(H5BridgeFragment.this);
				Process.killProcess(Process.myPid());
			}
		});

		// Guarded by the same isAppPage check as setServerUrl; a non-empty "url" starts
		// FetchUtil.downLoadH5zip and nothing is replied.
		webview.registerHandler("downLoadH5Source", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				if(TextUtils.isEmpty(data)||!HostJsScope.isAppPage(H5BridgeFragment.this, webview.getUrl())){
					return;
				}
				JsonObject jsonObject =HostJsScope.Json2JsonObject(data);
				if(jsonObject!=null&&jsonObject.get("url")!=null){
					String url=""+jsonObject.get("url").getAsString();
					if(!TextUtils.isEmpty(url)) {
						FetchUtil.downLoadH5zip(url);
					}
				}
			}
		});
		// Posts the tracking event and opens LoginActivity with CLEAR_TOP and logout "1", the same
		// navigation the logout handler performs after a successful server logout.
		webview.registerHandler("login", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Tracker.getInstance().post("event_302_code", "");
				Intent intent=new Intent(H5BridgeFragment.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("logout", "1");
				startActivity(intent);
			}
		});

		webview.registerHandler("openDetectVoiceRight", new BridgeHandler() {
			@Override
			public void handler(String s, CallBackFunction callBackFunction) {
				Intent intent = new Intent(H5BridgeFragment.this, HelpActivity.class);
				startActivity(intent);
			}
		});
		
		webview.registerHandler("getNearbyWIFI", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				// Requests both location permissions; on grant with Wi-Fi on, replies with the
				// SSID of each scan result in scan order, duplicates kept. An empty list replies
				// "-1", and Wi-Fi off shows a dialog leading to Wi-Fi settings without replying.
				PermissionHelper.with(H5BridgeFragment.this)
						.permission(
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION
						)
						.request(new PermissionListener() {

							@Override
							public void hasPermission(List<String> permissions, boolean isAllGranted) {
								if (isAllGranted) {
									dismissTopDialog();
									Log.e("lkf", "------");
									if (WifiUtil.isWifiEnabled(H5BridgeFragment.this)) {
										List<ScanResult> list = WifiUtil.getScanResults(WifiUtil.getWifiManager(H5BridgeFragment.this));
										// A null scan list leaves the callback unanswered.
										if (list != null) {
											List<String> nearbyWIFIList = new ArrayList<>();
											for (ScanResult detail : list) {
												nearbyWIFIList.add(detail.SSID);
											}
											if (nearbyWIFIList.size() > 0) {
												HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "getNearbyWIFI", nearbyWIFIList, callback);
											} else {
												HostJsScope.h5PostLocalCallBack(webview, "-1", "未取到wif信息", false, "getNearbyWIFI", null, callback);
											}
										}
									} else {
										final CommonDialog publicDialog = new CommonDialog(H5BridgeFragment.this);
										publicDialog.setMessage("请先开启手机Wi-Fi功能");
										publicDialog.setPositiveButton("去开启", new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
												publicDialog.dismiss();
											}
										});
										publicDialog.show();
									}

								}
							}

							@Override
							public void noPermission(List<String> arg0, boolean arg1) {
								dismissTopDialog();
								HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启wifi权限", false, "getNearbyWIFI", null, callback);
							}
						});

				// The request is issued first and the explanation dialog is shown afterwards only
				// when permission is still missing; both listener methods dismiss it.
				if (!PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {

					showTopDialog("为了您能正常使用玛卡龙、快小盒相关功能，请向您申请【定位】功能以获取附近WIFI，完成配网工作，保证功能的正常使用！");

				}
			}
		});
		webview.registerHandler("startBroadcast", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				if (TextUtils.isEmpty(data)) {
					return;
				}
				// The "content" value is itself a JSON string, for example
				// {"content":"{\"name\":\"MyWifi\",\"password\":\"p\"}"} gives ssid "MyWifi" and
				// password "p".
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("content") != null) {
					Log.e("lkf", "---1111content11111---");
					String content = jsonObject.get("content").getAsString();
					if (!TextUtils.isEmpty(content)) {
						JsonObject jContent = HostJsScope.Json2JsonObject(content);
						String ssid = "" + jContent.get("name").getAsString();
						String password = "" + jContent.get("password").getAsString();

						// Only one provisioning session runs at a time: the old one is stopped
						// before the replacement starts.
						if (smartConfig != null) {
							smartConfig.stop();
						}
						smartConfig = new SmartConfig(H5BridgeFragment.this);
						smartConfig.start(ssid, password);

					}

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

		// Launches only addresses starting with "alipays:" or "alipay" through ACTION_VIEW;
		// success replies "0", an exception from startActivity replies "-1", and any other address
		// gets no reply.
		webview.registerHandler("openApp", new DefaultHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				if (TextUtils.isEmpty(data)) {
					return;
				}
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("url") != null) {
					String url = "" + jsonObject.get("url").getAsString();

					Response_Base responseBase = new Response_Base();
					responseBase.setResultObject(null);


					if (url.startsWith("alipays:") || url.startsWith("alipay")) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(url)));
							responseBase.setCode("0");
							responseBase.setSuccess(true);
							HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "openApp", responseBase, callback);
						} catch (Exception e) {
							responseBase.setCode("-1");
							responseBase.setSuccess(false);
							HostJsScope.h5PostLocalCallBack(webview, "-1", "", true, "openApp", responseBase, callback);
						}
					}
				}

			}

		});

		// No empty check comes first, so unparsable data simply leaves control unchanged when
		// Json2JsonObject returns null.
		webview.registerHandler("setBackOption", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {

				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("control") != null) {
					control = jsonObject.get("control").getAsBoolean();
				}
			}
		});
		// Each of "title", "background", "color" and "showClose" is applied only when present, so
		// the page can change one part of the top bar without resetting the others.
		webview.registerHandler("setTitle", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {
				if (TextUtils.isEmpty(data)) {
					return;
				}
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);

				if (jsonObject != null && jsonObject.get("title") != null) {
					String str = "" + jsonObject.get("title").getAsString();
					title.setText(str);

				}

				if (jsonObject != null && jsonObject.get("background") != null) {
					String str = "" + jsonObject.get("background").getAsString();
					// Colors go through Color.parseColor, so they must be in a form it accepts
					// such as "#RRGGBB".
					top_bar.setBackgroundColor(Color.parseColor(str));
				}
				if (jsonObject != null && jsonObject.get("color") != null) {
					String str = "" + jsonObject.get("color").getAsString();
					title.setTextColor(Color.parseColor(str));
				}
				if(jsonObject != null && jsonObject.get("showClose") != null){
					if (jsonObject.get("showClose").getAsBoolean()) {
						close_web.setVisibility(View.VISIBLE);
					} else {
						close_web.setVisibility(View.GONE);
					}
				}
			}
		});

		// Sets the text and color of the right-side menu item; showOptionMenu and hideOptionMenu
		// control whether it is visible, and tapping it triggers OPTION_MENU_EVENT in the page.
		webview.registerHandler("setOptionMenu", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				if (TextUtils.isEmpty(data)) {
					return;
				}
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("title") != null) {
					String str = "" + jsonObject.get("title").getAsString();
					rightTextView.setText(str);

				}
				if (jsonObject != null && jsonObject.get("color") != null) {
					String str = "" + jsonObject.get("color").getAsString();
					rightTextView.setTextColor(Color.parseColor(str));
				}
			}
		});

		webview.registerHandler("showOptionMenu", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				rightTextView.setVisibility(View.VISIBLE);
			}

		});

		webview.registerHandler("hideOptionMenu", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				rightTextView.setVisibility(View.GONE);
			}

		});

		// Queues the given text for speech through SpeechManager, but only when READ_PHONE_STATE
		// is granted; the page gets no reply either way.
		webview.registerHandler("testVoiceBroadcast", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				try {
					JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
					if (jsonObject != null && jsonObject.get("text") != null) {
						String str = "" + jsonObject.get("text").getAsString();
						OrderItem content = new OrderItem();
						content.setContent(str);
						if (PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.READ_PHONE_STATE)) {
							SpeechManager.getInstance(getApplicationContext()).submit(content, PlayMode.QUEUED);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					OrderItem content = new OrderItem();
					content.setContent("语音播报成功");
					if (PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.READ_PHONE_STATE)) {
						try {
							LogUtil.info("=== SpeechUtilOffline play Content:" + content.getContent());
							SpeechManager.getInstance(getApplicationContext()).submit(content,
									PlayMode.QUEUED);

						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		// Opens another H5 screen (H5BridgeOtherActivity) for the given url, passing title-bar
		// styling from "param.title" and the current sessionId as extras; without a non-empty
		// "url" nothing starts.
		webview.registerHandler("pushWindow", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				LogUtil.info(data);
				if (TextUtils.isEmpty(data)) {
					return;
				}

				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null) {
					Intent intent = new Intent(H5BridgeFragment.this, H5BridgeOtherActivity.class);

					// A missing "param.title" object, or any exception while reading its "title",
					// "background" or "color", adds the "showTop" extra instead.
					if (jsonObject.get("param") != null) {
						JsonObject param = (JsonObject) jsonObject.get("param");
						if (param != null) {
							try {
							    JsonObject paramTitle = (JsonObject) param.get("title");
								if(paramTitle != null) {
									String str = "" + paramTitle.get("title").getAsString();
									if (!TextUtils.isEmpty(str))
										intent.putExtra("title", str);
									str = "" + paramTitle.get("background").getAsString();
									if (!TextUtils.isEmpty(str))
										intent.putExtra("background", str);
									str = "" + paramTitle.get("color").getAsString();
									if (!TextUtils.isEmpty(str))
										intent.putExtra("color", str);
								} else {
									intent.putExtra("showTop", "showTop");
								}
							} catch (Exception e) {
							    Log.e("lkf", e.toString());
                                intent.putExtra("showTop", "showTop");
                            }
						}
					}
					String suffixParams ="";
					if (jsonObject.get("suffixParams")!= null) {
						suffixParams = "" + jsonObject.get("suffixParams").getAsString();
					}

					String url = "";
					if (jsonObject.get("url") != null) {
						url = "" + jsonObject.get("url").getAsString();
						if (!TextUtils.isEmpty(url)) {
							String target = "";
							if (jsonObject.get("target") != null) {
								target = "" + jsonObject.get("target").getAsString();
							}
							if ("local".equals(target)) {
								url = "file://" + H5DownFileUtils._UPZIP_FOLDERPATH + url + "?s=" + PrefUtil.getString(H5BridgeFragment.this, "sessionId") + "&statusBarHeight=0&android=4.1&SDK=" + android.os.Build.VERSION.SDK_INT+"&url="+PrefUtil.getString(H5BridgeFragment.this, "server_url", "https://app.merchant.example/");
							}

							// suffixParams is always joined with "&", whatever the url already
							// contains.
							if (!TextUtils.isEmpty(suffixParams)) {
								url += "&" + suffixParams;
							}
							intent.putExtra("h5_web_url", url);
							intent.putExtra("sessionId", PrefUtil.getString(H5BridgeFragment.this, "sessionId"));
							startActivity(intent);
						}

					}
				}

			}
		});
		// Adds the name a second time; contains in checkApi is unaffected.
		apiQueue.add("popWindow");
		webview.registerHandler("popWindow", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				finish();
			}
		});
		webview.registerHandler("getAppVersion", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {

				HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "getAppVersion", AppInfoUtil.getAppVersion(H5BridgeFragment.this), callback);

			}
		});

		webview.registerHandler("upgradeApp", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {
				Response_upgrade response = JsonUtil.fromJson(data, Response_upgrade.class);
				Log.e("data",data);
				if (response != null) {
					if (response.getAppVersion() != null) {
						AppVersion appVersion = response.getAppVersion();
						String url = appVersion.getAddress();
						showVersionUpdate(appVersion, url);
					}
				}
			}
		});
		// Answers whether an API name is in apiQueue. Always replies: {"apiName":"scan"} gives "0"
		// and "支持该接口", an unknown name gives "-1" and "接口不存在", and data without "apiName" or
		// unparsable gives "-1" and "数据格式有问题".
		webview.registerHandler("checkApi", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {

				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				//返回错误的消息
				String code = "-1";
				String message = "数据格式有问题";
				boolean isSuccess=false;
				if (jsonObject != null) {
					if (jsonObject.get("apiName") != null) {
						String str = "" + jsonObject.get("apiName").getAsString();
						Log.i(TAG,"str:"+str);
						if (!TextUtils.isEmpty(str) && apiQueue.contains(str)) {
							isSuccess=true;
							code = "0";
							message = "支持该接口";
						} else {
							message = "接口不存在";
						}
					}
				}

				Response_Base responseBase = new Response_Base();
				responseBase.setResultObject(null);
				HostJsScope.h5PostLocalCallBack(webview, code, message, isSuccess, "checkApi", responseBase, callback);
			}
		});
		// ACTION_DIAL only opens the dialer with the number filled in. Success replies "0"; an
		// exception shows a toast and sends no reply.
		webview.registerHandler("dial", new DefaultHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				if (TextUtils.isEmpty(data)) {
					return;
				}

				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("mobile") != null) {
					try {
						String mobile = "" + jsonObject.get("mobile").getAsString();
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

						Response_Base responseBase = new Response_Base();
						responseBase.setCode("0");
						responseBase.setSuccess(true);
						responseBase.setResultObject(null);
						HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "dial", responseBase, callback);
					} catch (Exception e) {
						Toast.makeText(H5BridgeFragment.this, "暂不支持", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		// The whole request is delegated to HostJsScope.resultCallBack, which receives the raw
		// data and the callback and does the reply.
		webview.registerHandler("sendHttpRequest", new DefaultHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {

				HostJsScope jsScope = new HostJsScope();
				Log.e("lkf","------ sendHttpRequest:data==>"+data);
				jsScope.resultCallBack(webview, "sendHttpRequest", data, callback);
			}
		});

		// Brings the home screen forward; this activity is not finished and no reply is sent.
		webview.registerHandler("exitApp", new DefaultHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);

			}
		});

		// The reply carries only the stored sessionId inside a UserInfo.
		webview.registerHandler("getUserInfo", new DefaultHandler() {

			@Override
			public void handler(String data, CallBackFunction callback) {

				UserInfo userInfo = new UserInfo();
				userInfo.setSessionId(PrefUtil.getString(H5BridgeFragment.this, "sessionId"));
				HostJsScope.h5PostLocalCallBack(webview, "0", "获取用户信息", true, "getUserInfo", userInfo, callback);

			}
		});

		// Logs out on the server first; only success clears "string_movekoubei", posts the
		// tracking event, opens LoginActivity and replies "0". Failure replies "-1" only when a
		// response object is present, and onNeedLogin does nothing.
		webview.registerHandler("logout", new BridgeHandler() {

			@Override
			public void handler(final String data, final CallBackFunction function) {

				H5Subscription.h5LogoutSubscription(new ResponseCallback() {

					@Override
					public void onFail(Response_Base responseBase) {
						if (responseBase != null) {

							HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, "logout", "", function);
						}
					}

					@Override
					public void onSuccess(Response_Base responseBase) {
						PrefUtil.putString(H5BridgeFragment.this, "string_movekoubei", "0");
						Tracker.getInstance().post("event_302_code", "");
						Intent intent=new Intent(H5BridgeFragment.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("logout", "1");
						startActivity(intent);

						Response_Base baseResponse = new Response_Base();
						baseResponse.setCode("0");
						baseResponse.setSuccess(true);
						baseResponse.setResultObject(null);
						HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "logout", baseResponse, function);
					}

					@Override
					public void onNeedLogin(String msg) {

					}
				});

			}
		});

		// Starts a camera capture, optionally compressed and cropped, and stores the callback for
		// takeSuccess or takeFail. If the data does not parse to a Photo no capture starts, yet
		// apiName and the callback are still set.
		webview.registerHandler("takePicture", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Photo photo = JsonUtil.fromJson(data, Photo.class);

				TakePhoto photoHepler = getTakePhoto();
				if (photo != null) {

					Compress compress = photo.getCompress();
					MaxSize maxSize = photo.getMaxSize();

					// Compression is enabled when either a size limit or a maximum resolution is
					// given, and explicitly disabled otherwise so a previous call's settings do
					// not carry over.
					if (compress != null || maxSize != null) {
						LubanOptions.Builder builder = new LubanOptions.Builder();

						// Width and height are applied only when both are non-empty, and they must
						// parse as decimal integers.
						if (maxSize != null && !TextUtils.isEmpty(maxSize.getWidth()) && !TextUtils.isEmpty(maxSize.getHeight())) {
							builder.setMaxWidth(Integer.parseInt(maxSize.getWidth())).setMaxHeight(Integer.parseInt(maxSize.getHeight()));
						}

						if (compress != null) {
							// The size limit is multiplied by 1024 before being handed to the
							// builder, for example 200 becomes 204800, together with the page's
							// unit.
							builder.setMaxSize(compress.getSizeLimit() * 1024).setUnit(compress.getUnit());
						}

						CompressOptions options = CompressOptions.ofLuban(builder.create());
						options.enablePixelCompress(true);

						photoHepler.onEnableCompress(options, true);
					} else {
						photoHepler.onEnableCompress(null, false);
					}

					// A crop request uses the page's width and height ratios as aspect values and
					// its format; without it the capture goes to a temporary file unchanged.
					Crop crop = photo.getCrop();

					if (crop != null) {
						CropOptions cropOption = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photo.getFormat())
								.create();
						LogUtil.debug(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
						photoHepler.onPickFromCaptureWithCrop(TImageFiles.getTempFileUri(), cropOption);
					} else {
						photoHepler.onPickFromCapture(TImageFiles.getTempFileUri());
					}

				}

				// Set after the picker has been started; the result arrives through takeSuccess or
				// takeFail later, which read these fields.
				apiName = "takePicture";
				takePictureCallBackFunction = function;
			}
		});

		webview.registerHandler("selectPicture", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				// Output file for a single cropped gallery image only, under external storage
				// /temp with a millisecond name; the parent folder is created when missing.
				File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				Uri outputFile = Uri.fromFile(file);
				Photo photo = JsonUtil.fromJson(data, Photo.class);

				if (photo != null) {

					Compress compress = photo.getCompress();
					MaxSize maxSize = photo.getMaxSize();

					if (compress != null || maxSize != null) {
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
					} else {
						getTakePhoto().onEnableCompress(null, false);
					}

					int maxNum = photo.getMaxNum();
					// A maxNum above 1 uses multiple selection; 1, 0 or a negative value selects a
					// single image.
					if (maxNum > 1) {
						Crop crop = photo.getCrop();
						if (crop != null) {
							LogUtil.debug(" crop mulitule pictures with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
							CropOptions cropOption = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photo.getFormat()).create();
							// Uses the takePhoto field directly; it is already set because
							// onCreate calls getTakePhoto before any page can load.
							takePhoto.onPickMultipleWithCrop(maxNum, cropOption);
						} else {
							getTakePhoto().onPickMultiple(maxNum);
						}

					} else {
						Crop crop = photo.getCrop();
						if (crop != null) {
							LogUtil.debug(" crop one picture with width: " + crop.getWidthRatio() + " height:" + crop.getHeightRatio() + " format:" + photo.getFormat());
							CropOptions cropOption = new CropOptions.Builder().setAspectX(crop.getWidthRatio()).setAspectY(crop.getHeightRatio()).setFormat(photo.getFormat()).create();
							takePhoto.onPickFromGalleryWithCrop(outputFile, cropOption);
						} else {
							takePhoto.onPickFromGallery();
						}
					}
				}

				apiName = "selectPicture";
				selectPictureCallBackFunction = function;
			}
		});

		// Saves the image at the given url to the device via saveImage; empty data or a missing
		// "url" returns without storing the callback or replying.
		webview.registerHandler("savePicture", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {
				if(TextUtils.isEmpty(data)){
					return;
				}
				JsonObject jsonObject =HostJsScope.Json2JsonObject(data);
				if(jsonObject!=null&&jsonObject.get("url")!=null){
					String url=""+jsonObject.get("url").getAsString();

					// Stored before saveImage runs so that both the permission denial path and
					// WriteString can reply to it.
					savePictureCallBackFunction = callback;

					if(!TextUtils.isEmpty(url)){
						saveImage(url);
					}

					apiName = "savePicture";
				}
			}
		});

		// Opens ScanActivity after the camera permission is granted, passing optional "title" and
		// "text" extras; empty data returns with no reply.
		webview.registerHandler("scan", new BridgeHandler() {

			@Override
			public void handler(final String data, CallBackFunction function) {

				if (TextUtils.isEmpty(data)) {
					return;
				}


				scanCallBackFunction = function;
				PermissionHelper.with(H5BridgeFragment.this)
						.permission(
								Manifest.permission.CAMERA
						)
						.request(new PermissionListener() {

							@Override
							public void hasPermission(List<String> permissions, boolean isAllGranted) {

								dismissTopDialog();
								Intent intent = new Intent(H5BridgeFragment.this, ScanActivity.class);
								JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
								if (jsonObject != null && jsonObject.get("title") != null) {
									String str = "" + jsonObject.get("title").getAsString();
									intent.putExtra("title", str);

								}
								if (jsonObject != null && jsonObject.get("text") != null) {
									String str = "" + jsonObject.get("text").getAsString();
									intent.putExtra("text", str);

								}

								intent.putExtra("from", "H5BridgeActivity");
								// Request code 5 is the one onActivityResult checks to route the
								// scan result to scanCallBackFunction.
								startActivityForResult(intent, 5);
							}

							@Override
							public void noPermission(List<String> permissions, boolean isAllNeverAsk) {

								dismissTopDialog();
								// Code "11" is also what onActivityResult sends when the scanner
								// returns neither a code nor a cancel marker.
								HostJsScope.h5PostLocalCallBack(webview, "11", "未开启摄像头权限", false, "scan", null, scanCallBackFunction);

							}
						});

				if (!PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.CAMERA)) {
					showTopDialog("为了您能正常使用【扫码】功能，需向您申请相机权限。如果不允许，您将无法使用扫码功能。");
				}
			}
		});

		// The request data is ignored; the sign used for authorization comes from the server
		// through getSign.
		webview.registerHandler("authV2", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {
				authV2CallBackFunction = callback;
				getSign();

			}
		});
		// Stores the callback before starting payment so the early failure reply in payV2 can
		// reach it. Only payType "alipay" starts payment; any other type leaves the callback
		// unanswered.
		webview.registerHandler("tradePay", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction callback) {
				payV2CallBackFunction = callback;
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				if (jsonObject != null && jsonObject.get("payType") != null) {
					String payType = "" + jsonObject.get("payType").getAsString();
					String orderInfo = "" + jsonObject.get("orderInfo").getAsString();
					if ("alipay".equals(payType)) {
						payV2(orderInfo);
					}

				}

			}
		});

		// Opens the image viewer at the given index; the reply is sent later by the
		// "event_imagepreview_result" subscription in registerRxBusEvents.
		webview.registerHandler("viewPicture", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				Image result = JsonUtil.fromJson(data, Image.class);
				if (result != null) {
					Intent intent = new Intent(H5BridgeFragment.this, PhotoViewActivity.class);
					intent.putExtra("currentIndex", result.getCurrent());
					intent.putStringArrayListExtra("files", result.getFiles());
					startActivity(intent);
					apiName = "viewPicture";
					photoviewCallBackFunction = function;

				}

			}
		});

		// Only shows a toast: one text when a non-empty "walletId" is given and another when it is
		// missing; no reply is sent.
		webview.registerHandler("gotoWallet", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				// 钱包
				JsonObject jsonObject = HostJsScope.Json2JsonObject(data);
				String walletId = "";
				if (jsonObject != null && jsonObject.get("walletId") != null) {
					walletId = "" + jsonObject.get("walletId").getAsString();
				}
				if (!TextUtils.isEmpty(walletId)) {
					Toast.makeText(H5BridgeFragment.this, "暂不可用", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(H5BridgeFragment.this, "未获取用户信息", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Requires a non-empty upload url; after the storage permissions are granted
		// TUtils.uploadPictures sends the files, and the reply comes later from the
		// "event_uploadpicture_result" subscription.
		webview.registerHandler("uploadPicture", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {

				LogUtil.debug("upload data==== " + data);
				final Upload upload = JsonUtil.fromJson(data, Upload.class);
				if (upload != null && !TextUtils.isEmpty(upload.getUrl())) {

					uploadPictureCallBackFunction = function;
					PermissionHelper.with(H5BridgeFragment.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).request(new PermissionListener() {

						@Override
						public void hasPermission(List<String> permissions, boolean isAllGranted) {

							if (isAllGranted) {

								dismissTopDialog();
								TUtils.uploadPictures(webview, upload.getUrl(), upload.getFile(), upload.getData());
								apiName = "uploadPicture";

							}
						}

						@Override
						public void noPermission(List<String> permissions, boolean isAllNeverAsk) {

							dismissTopDialog();

							HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "uploadPicture", "", uploadPictureCallBackFunction);
							if (uploadPictureCallBackFunction != null) {
								uploadPictureCallBackFunction = null;
							}
						}
					});

					if (!PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						showTopDialog("为了您能正常上传身份证，完成身份认证等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
					}
				}
			}
		});

	}

	/**
	 * Requests the storage permissions and, when both are granted, downloads and stores the image
	 * on a WriteString thread; denial replies "-1" to savePictureCallBackFunction.
	 */
	private void saveImage(final String imgUrl){
		PermissionHelper.with(H5BridgeFragment.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).request(new PermissionListener() {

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
				Response_Base responseBase=new Response_Base();
				responseBase.setResultObject(null);
				responseBase.setCode("-1");
				responseBase.setSuccess(false);
				HostJsScope.h5PostLocalCallBack(webview, "-1", "未开启存储权限", false, "savePicture", responseBase, savePictureCallBackFunction);

			}
		});

		if (!PermissionHelper.isGranted(H5BridgeFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showTopDialog("为了您能正常使用【保存图片】等功能，，需向您申请媒体文件存储权限。如果不允许，您将无法存储和取用相册图片。");
		}
	}
	/**
	 * The explanation dialog shown while a permission request is pending; dismissTopDialog also
	 * clears the reference so a second dismiss is a no-op.
	 */
	private TopTipDialog topDialog = null;

	private void dismissTopDialog() {
	    if(topDialog != null) {
            topDialog.dismiss();
            topDialog = null;
        }

	}

	/**
	 * Swaps the web view for the error layout and marks the error state read by onPageFinished and
	 * onKeyDown.
	 */
	public void showErrorPage() {
		errorLayout.setVisibility(View.VISIBLE);
		webview.setVisibility(View.GONE);
		isErrorPage = true;
	}

	public void hideErrorPage() {
		errorLayout.setVisibility(View.GONE);
		webview.setVisibility(View.VISIBLE);
	}

	@Override
	public void takeSuccess(TResult result) {
		if (result != null) {
			if (takePictureCallBackFunction != null) {

				TImage image = result.getImage();
				if (image != null) {

					// The compressed copy is preferred; the original path is used only when
					// compression produced no path.
					String path = image.getCompressPath();
					if (TextUtils.isEmpty(path)) {
						path = image.getOriginalPath();
					}
					if (!TextUtils.isEmpty(path)) {

						HostJsScope.h5PostLocalCallBack(webview, "0", "成功", true, apiName, "file://" + path, takePictureCallBackFunction);
						takePictureCallBackFunction = null;
					}

				}
			}

			// Null images are skipped; if no path is collected the callback stays set and nothing
			// is replied.
			if (selectPictureCallBackFunction != null) {

				List<TImage> images = result.getImages();

				List<String> picPaths = new ArrayList<String>();
				if (images != null && images.size() > 0) {
					for (TImage image : images) {

						if (image != null) {
							String path = image.getCompressPath();
							if (TextUtils.isEmpty(path)) {
								path = image.getOriginalPath();
							}
							picPaths.add("file://" + path);
							LogUtil.debug(" images ==== " + path);

						}
					}
					if (picPaths.size() > 0) {

						HostJsScope.h5PostLocalCallBack(webview, "0", "成功", true, apiName, picPaths, selectPictureCallBackFunction);
						selectPictureCallBackFunction = null;
					}
				}
			}
		}

	}

	/**
	 * Replies "-1" to whichever picture callback is pending and clears it.
	 */
	@Override
	public void takeFail(TResult result, String msg) {
		if (takePictureCallBackFunction != null) {

			HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", takePictureCallBackFunction);
			takePictureCallBackFunction = null;
		}

		if (selectPictureCallBackFunction != null) {

			HostJsScope.h5PostLocalCallBack(webview, "-1", "失败", true, apiName, "", selectPictureCallBackFunction);
			selectPictureCallBackFunction = null;
		}
	}

	/**
	 * Cancelling clears both picture callbacks without replying to the page.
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
	 * TakePhoto is given the saved state before super.onCreate, then the status bar is styled, the
	 * layout inflated, AndroidBug5497Workaround attached and init run, after which the
	 * "updateH5Page" receiver is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getTakePhoto().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		ImmersionBar.with(this)
				.reset()
				.transparentStatusBar()
				.statusBarColor(R.color.white)
				.statusBarDarkFont(true,0.01f)
				.flymeOSStatusBarFontColor(R.color.title_bgcolor)
				.fitsSystemWindows(true)
				.supportActionBar(false)
				.addTag("tag")
				.getTag("tag")
				.init();
		setContentView(R.layout.activity_webview_demo);
		AndroidBug5497Workaround.assistActivity(this);

		init();

		// 注册广播
		myRecriver = new MyRecriver();
		intentFilter = new IntentFilter();
		// Only "updateH5Page" broadcasts reach MyRecriver; onDestroy unregisters it.
		intentFilter.addAction("updateH5Page");
		registerReceiver(myRecriver, intentFilter);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		getTakePhoto().onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * After the normal handling, the permission result is passed to PermissionManager together
	 * with the invokeParam saved by invoke, so a TakePhoto call that waited for permission can
	 * continue.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
	}

	/**
	 * Called for TakePhoto operations; a WAIT result means a permission request is outstanding, so
	 * the parameters are kept for onRequestPermissionsResult.
	 */
	@Override
	public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {

		PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
		if (PermissionManager.TPermissionType.WAIT.equals(type)) {

			this.invokeParam = invokeParam;
		}
		return type;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 5 with result code 5 is a scan result: a "code" extra replies "0" with
		// the code, a "cancel" extra replies "10", anything else "11". Every other combination
		// goes to TakePhoto.
		if (requestCode == 5 && resultCode == 5) {
			if (data != null) {
				String result = data.getStringExtra("code");
				if (!TextUtils.isEmpty(result)) {
					HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "scan", result, scanCallBackFunction);
				} else {
					if (!TextUtils.isEmpty(data.getStringExtra("cancel"))) {
						HostJsScope.h5PostLocalCallBack(webview, "10", "", false, "scan", null, scanCallBackFunction);
					} else {
						HostJsScope.h5PostLocalCallBack(webview, "11", "", false, "scan", null, scanCallBackFunction);
					}
				}
			}
		} else {
			getTakePhoto().onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads this activity with a new address when it is reused with a non-empty "h5_web_url"
	 * extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String url = intent.getStringExtra("h5_web_url");
			if (!TextUtils.isEmpty(url)) {
				webview.loadUrl(url);
				Log.e("H5BridgeLog", "onNewIntent:" + "url== " + url);
			}
		}
	}

	/**
	 * The back key is consumed here unless the error layout is showing, in which case the default
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * PlayerMusicService runs while this screen is paused and is stopped again in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		startService(new Intent(this, PlayerMusicService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("zx", "onResume");
		// Notifies the page of each resume through RESUME_EVENT.
		webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.RESUME_EVENT);");
		stopService(new Intent(this, PlayerMusicService.class));
	}

	/**
	 * Stops any provisioning session, destroys the web view and unregisters the receiver
	 * registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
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

	/**
	 * Handles "updateH5Page" broadcasts by their "event" extra: "event_voice_broadcat" triggers
	 * NEW_ORDER_EVENT in the page on the UI thread, and "event_event_load_url" dismisses loading
	 * and reloads main_url; other values are ignored.
	 */
	class MyRecriver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("event");

			if (!StringUtil.isEmpty(event)) {
				if ("event_voice_broadcat".equals(event)) {
					H5BridgeFragment.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webview.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.NEW_ORDER_EVENT);");

						}
					});
				} else if ("event_event_load_url".equals(event)) {
					dismissLoading();
					webview.loadUrl(main_url);

				}
			}
		}
	}

	/**
	 * Subscribes to the image preview and upload result events until DESTROY and replies to the
	 * matching stored callback.
	 */
	void registerRxBusEvents() {
		Tracker.with(this).tag("event_imagepreview_result").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {

			@Override
			public void call(BusEvent<?> event) {
				if (event != null && "event_imagepreview_result".equals(event.getTag())) {
					Response_Base response = (Response_Base) event.getData();
					if (response != null) {

						// The reply reuses the code, message and success flag carried by the
						// posted Response_Base.
						HostJsScope.h5PostLocalCallBack(webview, response.getCode(), response.getMsg(), response.success(), "viewPicture", response, photoviewCallBackFunction);
						if (photoviewCallBackFunction != null) {
							photoviewCallBackFunction = null;
						}
					}
				}
			}
		}).subscribe();

		Tracker.with(this).tag("event_uploadpicture_result").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {

			@Override
			public void call(BusEvent<?> event) {
				if (event != null && "event_uploadpicture_result".equals(event.getTag())) {
					String str = (String) event.getData();
					LogUtil.debug("str :: " + str);
					if (!TextUtils.isEmpty(str)) {

						try {

							// A string that is not a JSON object makes getAsJsonObject or the
							// parse throw, which lands in the catch and replies "-1" with the raw
							// string; for example "{\"id\":1}" succeeds while "[1]" fails.
							JsonElement jsonElement = new JsonParser().parse(str);
							JsonObject jsonObjcet = null;
							if (jsonElement != null) {
								jsonObjcet = jsonElement.getAsJsonObject();
							}
							if (jsonObjcet != null) {
								HostJsScope.h5PostLocalCallBack(webview, "0", "图片上传成功", true, "uploadPicture", jsonObjcet, uploadPictureCallBackFunction);
								Log.e("lkf", "------uploadPictureCallBackFunction");
								if (uploadPictureCallBackFunction != null) {
									uploadPictureCallBackFunction = null;
								}

							} else {
								Log.e("lkf", "------returnData==null");
								HostJsScope.h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);
								Log.e("lkf", "------uploadPictureCallBackFunction");
								if (uploadPictureCallBackFunction != null) {
									uploadPictureCallBackFunction = null;
								}
							}
						} catch (Exception e) {
							Log.e("lkf", "------returnData==null");
							HostJsScope.h5PostLocalCallBack(webview, "-1", "图片上传失败", false, "uploadPicture", str, uploadPictureCallBackFunction);
							Log.e("lkf", "------Exception==" + e.toString());
							if (uploadPictureCallBackFunction != null) {
								uploadPictureCallBackFunction = null;
							}
						}

					} else {
						// An empty result string replies "-1" with the format message.
						HostJsScope.h5PostLocalCallBack(webview, "-1", "图片格式不支持", false, "uploadPicture", str, uploadPictureCallBackFunction);
						if (uploadPictureCallBackFunction != null) {
							uploadPictureCallBackFunction = null;
						}
					}
				}
			}
		}).subscribe();
	}

	/**
	 * Adds error-page handling, bridge setup after each page load and external handling of some
	 * URL schemes on top of BridgeWebViewClient.
	 */
	class MyWebViewClient extends BridgeWebViewClient {

		public MyWebViewClient(BridgeWebView webView) {
			super(webView);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);

			if (!isErrorPage) {
				hideErrorPage();
			}

			// Aliases the bridge object as YzJSBridge with call pointing to callHandler, before
			// READY_EVENT and readyFunc run, so page code reacting to readiness can already use
			// it.
			webView.loadUrl("javascript:window.YzJSBridge = window.WebViewJavascriptBridge;window.YzJSBridge.call = window.YzJSBridge.callHandler;");
			webView.loadUrl("javascript:AppUtil.trigger(AppUtil.EVENTS.READY_EVENT);");
			webView.loadUrl("javascript:readyFunc();");

			// Every finished page hides the splash and loading indicators, even when hideSplash
			// was never called.
			loading_layout.setVisibility(View.GONE);
			dismissLoading();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			Log.i("lkf"," onPageStarted----");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("zx",failingUrl+"onReceivedError==" + description + "     errorCode" + errorCode);
			showErrorPage();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("lkf"," shouldOverrideUrlLoading----");
			if (url.startsWith("taobao://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.trim().startsWith("tel")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Worker thread for saveImage: FileUtil.downloadImage returns the saved path, where an empty
	 * path means failure and replies "-1".
	 */
	private class WriteString extends Thread{
		private String url;
		public WriteString(String url){
			this.url=url;
		}
		@Override
		public void run() {
			super.run();
			String path = FileUtil.downloadImage(url);

			Response_Base responseBase = new Response_Base();
			responseBase.setResultObject(null);
			if (!TextUtils.isEmpty(path)) {

				responseBase.setCode("0");
				responseBase.setSuccess(true);

				HostJsScope.h5PostLocalCallBack(webview, "0", "", true, "savePicture", responseBase, savePictureCallBackFunction);

				// The media-scanner broadcast makes the saved file visible to gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(path));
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
	 * Creates a new dialog on each call and keeps only the latest in topDialog for
	 * dismissTopDialog.
	 */
	public void showTopDialog(String msg) {
		topDialog = new TopTipDialog(this);
		topDialog.setTipText(msg);
		topDialog.show();
	}
	/**
	 * Opens DownLoadDialogActivity with the download address, the AppVersion and autoLogin
	 * "H5Bridge" as extras.
	 */
	public void showVersionUpdate(AppVersion version, String url) {
		LogUtil.info("=== showVersionUpdate - appVersion: " + version.getVersion() + " url: " + url);
		Intent intent = new Intent(H5BridgeFragment.this, DownLoadDialogActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("autoLogin", "H5Bridge");
		intent.putExtra("appVersion", version);
		startActivity(intent);
	}
	/**
	 * Non-cancelable dialog: "去设置" opens the app's settings, and "取消" closes the dialog and
	 * finishes this activity.
	 */
	public void permissionDialog(String msg){
		final CommonDialog publicDialog = new CommonDialog(this);
		publicDialog.setDialogTitle("请开启相关权限");
		publicDialog.setMessage(msg);
		publicDialog.setPositiveButton("去设置", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionHelper.openSettings(H5BridgeFragment.this);
				publicDialog.dismiss();
			}
		});
		publicDialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publicDialog.dismiss();
                finish();
			}
		});
		publicDialog.setCancelable(false);
		publicDialog.show();

	}

	/**
	 * Runs PayTask.payV2 on its own thread and posts the result map to mHandler with SDK_PAY_FLAG.
	 * An empty orderInfo replies "-1" at once and clears the stored callback.
	 */
	public void payV2(final String orderInfo) {

		if (!TextUtils.isEmpty(orderInfo)) {
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					PayTask alipay = new PayTask(H5BridgeFragment.this);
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
}
