/*
 * Launch screen: on first run it shows a privacy consent dialog, and once consent is saved in
 * preferences it starts the X5 web core, the presenter, bus listeners and the downloader. The
 * presenter drives the rest through the LaunchView callbacks. It may hand over H5 zip modules to
 * download, and those are MD5-checked and unzipped, their versions saved as JSON under "h5Module",
 * and then presenter.onH5Unzipped is called. It also routes to the update activity, the main
 * screen or the login/welcome screen, then finishes this one. A request-id-to-percent map is
 * shared by the download callbacks, the progress bar and the unzip trigger, and a main-looper
 * handler runs the unzip and loading-text updates on the UI thread.
 */
package com.yz.jdd.module.launch.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.smtt.sdk.QbSdk;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.help.WelcomActivity;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.model.H5Module;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.module.upgrade.DownLoadDialogActivity;
import com.yz.jdd.webview.download.H5DownFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import rx.Subscriber;

import bus.BusEvent;
import bus.Tracker;

import callback.EventCallback;

import contract.LaunchView;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import lifecycle.LifecycleEvent;

import presenter.LaunchPresenter;

import privacy.PrivacyContent;
import privacy.PrivacyDialog;
import privacy.PrivacyListener;

import rx.android.schedulers.AndroidSchedulers;

import util.DeviceIdUtil;
import util.DeviceUtil;
import util.LogUtil;
import util.Md5Util;
import util.PrefUtil;

import dialog.CommonDialog;

import rx.schedulers.Schedulers;

//启动页
public class LaunchActivity extends BaseActivity implements LaunchView {
    /**
     * Handler message code that starts unzipH5Modules; it is sent with a one second delay once
     * every tracked download reports 100.
     */
    public static final int MSG_UNZIPDOWN = 0;
    /**
     * Handler message code that resets the loading text, sent from download progress callbacks so
     * the text change happens on the main thread.
     */
    public static final int MSG_SHOWLOADING = 1;
    /**
     * Static handle to the running launch screen, set in onCreate and cleared in onDestroy only if
     * it still points at this instance, so a newer instance is not wiped by an older one
     * finishing.
     */
    public static LaunchActivity instance = null;
    private LaunchPresenter presenter;
    TextView loadingText;
    ProgressBar progressBar;
    private Dialog dialog;
    Fetch fetcher;
    /**
     * Maps a download request id to its percent (0 to 100). Ids are added at 0 when requests are
     * built and set to 100 on completion; countCompletedFiles and computeTotalProgress read it to
     * decide overall progress and when to unzip.
     */
    private final ArrayMap<Integer, Integer> downloadProgress = new ArrayMap<>();
    /**
     * Modules keyed by download URL, so two modules with the same address keep only the last one;
     * unzipH5Modules walks its values.
     */
    private Map<String,H5Module> h5Modules = new HashMap<>();
    /**
     * Module name to installed version, replaced by the stored JSON when one exists, then updated
     * per unzipped module and written back.
     */
    Map<String,String> localVersions =  new HashMap<>();
    /**
     * Bound to the main looper so messages posted from download callbacks run their view updates
     * on the UI thread.
     */
    private final Handler handler =  new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_UNZIPDOWN){
                unzipH5Modules();
            }else if(msg.what == MSG_SHOWLOADING){
                loadingText.setText("加载中...");
            }
        }
    };
    /**
     * Attached in onResume and detached in onPause, so Fetch progress only reaches the views while
     * the screen is in the foreground.
     */
    private  FetchListener fetchListener =  new AbstractFetchListener(){
        @Override
        public void onCompleted(Download download) {
            Log.e("appdemo","download Completed "
                    +download.getUrl()+"download path "+download.getFile());
            downloadProgress.put(download.getId(),download.getProgress());
        }

        @Override
        public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
            super.onError(download, error, throwable);
        }
        @Override
        public void onProgress(Download download, long etaInMilliSeconds,
                               long downloadedBytesPerSecond) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond);
            Log.d("appdemo","Progress: "+download.getProgress());
            downloadProgress.put(download.getId(),download.getProgress());
            updateProgress();
        }
    };
    /**
     * Uses reflection on hidden framework classes; each block catches every exception and only
     * prints it, so startup continues when a class or field is absent.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //反射 setHiddenApiWarningShown
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread"  );
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver; the returned
            // object is the one whose mHiddenApiWarningShown flag is set to true.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before super.onCreate, so the static handle is already set during base-class
        // setup.
        instance = this;
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task it finishes at once and returns, so no
        // layout, dialog or initialisation below runs for that instance.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        drawFlag();
        setContentView(R.layout.activity_launch);
        ImmersionBar.with(this)
                .reset()
                .transparentStatusBar()  //透明状态栏
                .transparentNavigationBar()  //透明导航栏
                .transparentBar()           //透明状态栏和导航栏
                .init();
        //已同意过隐私政策
        if(PrefUtil.getBoolean(MyApplication.application,"app_first_launch",false)){
            // Consent was stored earlier, so initialisation starts straight away without the
            // dialog.
            startInit();
        }else{
            showPrivacy();
        }
    }

    /**
     * Counts entries that are exactly 100; an empty map gives 0.
     */
    private int countCompletedFiles() {
        int completedFiles = 0;
        for (Integer id : downloadProgress.keySet()) {
            int progress = downloadProgress.get(id);
            if (progress == 100) {
                completedFiles++;
            }
        }
        return completedFiles;
    }

    /**
     * Averages the per-request percents: with entries 100 and 50 the sum is 150 of 200, 0.75,
     * giving 75. With an empty map 0/0.0 is NaN, which the int cast turns into 0.
     */
    private int computeTotalProgress() {
        int totalProgressSum = downloadProgress.size() * 100;
        int downloadProgressSum = 0;


        for (Integer id : downloadProgress.keySet()) {
            int progress = downloadProgress.get(id);
            downloadProgressSum += progress;
        }
        return (int) ((downloadProgressSum / (double)totalProgressSum) * 100);
    }
    /**
     * Closes the tip dialog built in showPrivacySecond and reopens the main privacy dialog, so it
     * depends on that dialog having been created first.
     */
    public void onClickToAgree(View view){
        LogUtil.log("=== onClickToAgree");
        dialog.dismiss();
        showPrivacy();
    }
    public void show(){

    }
    /**
     * Closes the tip dialog and finishes the launch screen without saving consent, so the privacy
     * dialog appears again on the next launch.
     */
    public void onClickToExit(View view){
        LogUtil.log("=== onClickToExit");
        dialog.dismiss();
        this.finish();
    }
    /**
     * Both subscriptions live until the DESTROY lifecycle event. A connection-success event hides
     * the loading view and restarts the flow with presenter.start, and a permission-success event
     * resumes it with presenter.proceed.
     */
    private void registerEventListeners() {
        //连接服务器成功
        Tracker.with(this).tag("event_connection_success")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        dismissLoading();
                        presenter.start();
                    }
                }).subscribe();
        //权限获取成功
        Tracker.with(this).tag("event_permission_success")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        presenter.proceed();
                    }
                }).subscribe();
    }
    /**
     * Builds a Fetch instance on OkHttp with 15 second connect, read and write timeouts, up to 3
     * parallel downloads and one automatic retry.
     */
    private void initDownloader() {
        final OkHttpClient okHttpClient =
                new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build();
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setHttpDownloader(new OkHttpDownloader(okHttpClient))
                .setAutoRetryMaxAttempts(1)
                .build();
        // Views must be bound before resetDownloadState, which writes to the progress bar and
        // loading text.
        bindViews();
        fetcher =  Fetch.Impl.getInstance(fetchConfiguration);
        resetDownloadState();
    }
    /**
     * Runs only after consent, from onCreate or from the privacy dialog's agree callback. The
     * presenter is created before the bus listeners that call into it, and the downloader and
     * views are set up before presenter.start, so callbacks from the presenter find them ready.
     */
    private void startInit() {
        // X5内核初始化接口
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                LogUtil.log("=== onViewInitFinished is " + arg0);
            }
            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(getApplicationContext(),  cb);
        presenter = new LaunchPresenter(this);
        registerEventListeners();
        //关闭安卓P 上的弹窗
        this.closeAndroidPDialog();
        //初始化下载器
        this.initDownloader();
        presenter.start();
    }
    /**
     * Deletes every download known to Fetch and clears the progress map, so counts start from zero
     * and old entries cannot count toward completion.
     */
    private void resetDownloadState() {
        fetcher.deleteAll();
        downloadProgress.clear();
        progressBar.setProgress(0);
        loadingText.setText("加载中...");
    }

    private void bindViews() {
        this.loadingText = findViewById(R.id.tv_loading);
        this.progressBar = findViewById(R.id.progressBar);
    }

    /**
     * fetcher stays null until consent is given, hence the null check here and in onResume and
     * onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(fetcher != null)
            fetcher.removeListener(fetchListener);
    }

    @Override
    protected void onDestroy() {
        if(fetcher != null)
            fetcher.close();
        if (instance == this)
            instance = null;
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(fetcher != null)
            fetcher.addListener(fetchListener);
    }

    /**
     * For each module it builds a save path and a Fetch request whose id is tracked in
     * downloadProgress, then transfers the file through H5DownFileUtils.downLoadFile. The unzip
     * runs once the completed count reaches the number of modules.
     */
    @Override
    public void downLoadH5Model(List<H5Module> models) {
         if(models != null && models.size() >0){
             progressBar.setVisibility(View.VISIBLE);
             loadingText.setVisibility(View.VISIBLE);
            List<Request> requestList = new ArrayList<>();
            for(H5Module h5Module: models){
                String url = h5Module.getAddress();

                // The default file name is the module name plus ".zip"; when the address parses as
                // a URL its last path segment replaces it, so "/h5/m1.zip" gives "m1.zip".
                String name = h5Module.getName()+".zip";
                try {
                    URL url1 = new URL(url);
                    File file1 = new File(url1.getFile());
                    name = file1.getName();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                String saveFileName= H5DownFileUtils._ZIP_FOLDERPATH+ name;
                Request request = new Request(url, saveFileName);
                request.setPriority(Priority.HIGH);
                request.setNetworkType(NetworkType.ALL);
                requestList.add(request);
                // Registered at 0 up front so the completed count is compared against every
                // module, not only those that have already reported.
                downloadProgress.put(request.getId(),0);
                Log.e("appdemo", "unzipPath="+saveFileName);
                // The zip path is stored on the module, and unzipH5Modules later reads it back to
                // check the MD5 and extract the file.
                h5Module.setUnzipPath(saveFileName);
                h5Modules.put(url,h5Module);
                // The listener closes over this module's request, so each completion marks its own
                // id as 100.
                H5DownFileUtils.downLoadFile(url, saveFileName,new H5DownFileUtils.OnDownloadListener() {
                    @Override
                    public void onComplete() {
                        // 全部模块下载完成后才解压一次
                        synchronized (downloadProgress) {
                            downloadProgress.put(request.getId(), 100);
                            if (countCompletedFiles() == models.size())
                                handler.sendEmptyMessageDelayed(MSG_UNZIPDOWN,1000);
                        }
                    }
                    @Override
                    public void onError(String msg) {//下载失败
                        LogUtil.log("=== H5资源包下载失败："+msg);
                        // The error dialog is posted to the UI thread because this callback may
                        // come from another thread; its retry button calls presenter.proceed.
                        runOnUiThread(() -> showErrorDialog("H5资源包下载失败"));
                    }

                    @Override
                    public void onProgress(int progress) {

                        // The bar shows this single module's percent, not the overall average, and
                        // the text reset goes through the handler.
                        handler.obtainMessage(MSG_SHOWLOADING).sendToTarget();
                        progressBar.setProgress(progress);
                    }

                });
            }
         }else{
             // A null or empty list only hides the bar; no unzip is scheduled and the presenter is
             // not called back from here.
             progressBar.setVisibility(View.GONE);
         }

    }
    /**
     * Loads the stored name-to-version map, then checks each downloaded zip's MD5 against the
     * server hash (case-insensitive) and extracts the matching ones into the unzip folder.
     * Versions are saved and presenter.onH5Unzipped called only if every module both matched and
     * extracted.
     */
    private void unzipH5Modules(){
        LogUtil.log("=== unzipDownload");
        String localVersion = PrefUtil.getString(MyApplication.application,"h5Module","");
        LogUtil.log("=== localVersion : "+localVersion);
        if(!TextUtils.isEmpty(localVersion)){
            localVersions = new Gson().fromJson(localVersion,new TypeToken<Map<String, String>>(){}.getType());
        }
        Map<String, String> finalMap = new HashMap<>();
        // subscribeOn moves only the emission of the module list to the io scheduler; observeOn
        // delivers onNext and onCompleted on the main thread, which the dialog and presenter calls
        // in onCompleted rely on.
        rx.Observable.from(h5Modules.values())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<H5Module>(){
                    @Override
                    public void onCompleted() {
                        LogUtil.log("=== unzip  onCompleted");
                        // finalMap is keyed by module name and h5Modules by URL; sizes match only
                        // when every module extracted, so a single MD5 mismatch or unzip failure
                        // leads to the retry dialog instead.
                        if(finalMap.size() == h5Modules.values().size()){
                            String modelsStr = new Gson().toJson(localVersions);
                            LogUtil.logWithTag("devtag","put="+modelsStr);
                            PrefUtil.putString(getApplicationContext(),"h5Module",modelsStr);
                            presenter.onH5Unzipped();
                        }else{
                            LogUtil.log("=== 解压失败");
                            showErrorDialog("H5资源包解压失败");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtil.log("=== unzip onError : "+throwable.toString());
                    }

                    @Override
                    public void onNext(H5Module o) {
                        File file=new File(o.getUnzipPath());
                        LogUtil.log("=== filePath:"+o.getUnzipPath());
                        //计算文件MD5
                        String modelMD5= Md5Util.getFileMd5(file);
                        LogUtil.log( file.exists()+"modelMD5=="+modelMD5+"serverMd5=="+o.getHashcode());
                        if (!TextUtils.isEmpty(modelMD5) && modelMD5.equalsIgnoreCase(o.getHashcode())) {
                            //开始解压
                            boolean upZipSuccess=H5DownFileUtils.upZipFile(file, H5DownFileUtils._UPZIP_FOLDERPATH,"");
                            if (upZipSuccess){
                                //(存在老模块更新的情况)更新模块对应的版本号
                                finalMap.put(o.getName(), o.getVersion());
                                localVersions.put(o.getName(), o.getVersion());
                            }
                            LogUtil.log("onNext=="+o.getName()+"---upZipSuccess="+o.getVersion());
                        } else {
                            LogUtil.log("=== MD5 mismatch : "+o.getName());
                        }
                    }
                });
    }
    /**
     * Called from the Fetch progress callback; it shows the average percent and, once every
     * tracked id is at 100, schedules the unzip after one second.
     */
    private void updateProgress() {

        int totalFiles = this.downloadProgress.size();
        int completedFiles = countCompletedFiles();
        LogUtil.log("=== totalFiles : "+totalFiles+"--completedFiles: "+completedFiles);
        this.loadingText.setText("加载中...");
        int totalProgress = computeTotalProgress();
        this.progressBar.setProgress(totalProgress);
        if(completedFiles == totalFiles){
            LogUtil.log("=== updateUIWithProgress");
            handler.sendEmptyMessageDelayed(MSG_UNZIPDOWN, 1000);
        }
    }

    /**
     * Stored latitude, "0" when none has been saved; getLon follows the same rule.
     */
    @Override
    public String getLat() {
        return PrefUtil.getString(this, "STRING_LAT", "0");
    }

    @Override
    public String getLon() {
        return PrefUtil.getString(this, "STRING_LON", "0");
    }
    @Override
    public String getNetWorkType() {
        return DeviceUtil.getNetworkType(this);
    }
    @Override
    public String getSysVersion() {
        return DeviceUtil.getSystemVersion()+"";
    }
    @Override
    public String getDeviceModel() {
        return DeviceUtil.getDeviceModel();
    }
    /**
     * Returns the stored string, "true" when nothing is stored, rather than a boolean.
     */
    public String  isFirstLogin() {
        // 读取缓存数据，判断是否为首次登陆
         return PrefUtil.getString(this, "BOOLEAN_FIRSTTIME", "true");
    }
    @Override
    public void setAppVersion(AppVersion appVersion, String handUp) {

    }
    /**
     * Back finishes the activity but returns false, so the dialog still handles the key itself.
     * Cancel dismisses and finishes, and retry calls presenter.proceed before dismissing.
     */
    @Override
    public void showErrorDialog(String msg) {
        final CommonDialog myAlertDialog = new CommonDialog(this);
        myAlertDialog.setMessage(msg);
        myAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        myAlertDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myAlertDialog.dismiss();
                finish();
            }
        });

        myAlertDialog.setPositiveButton("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.proceed();
                myAlertDialog.dismiss();
            }
        });
        myAlertDialog.show();
    }
    /**
     * A null appVersion does nothing. An update is shown when it is forced or the last prompt was
     * at least a day ago: one 30 hours earlier passes, one 5 hours earlier does not. Otherwise
     * autoLogin "true" goes to the main screen and anything else to login, and each branch
     * finishes this screen.
     */
    @Override
    public void showVersionUpdate(AppVersion appVersion, String apkUrl, String autoLogin) {
        if (null != appVersion) {
            if ("true".equals(appVersion.getForceUpdate())
                    || (System.currentTimeMillis()-PrefUtil.getLong(this, "LONG_TIMESTAP") >= DateUtils.DAY_IN_MILLIS)) {
                Intent intent = new Intent(this, DownLoadDialogActivity.class);
                intent.putExtra("url", apkUrl);
                intent.putExtra("autoLogin", autoLogin);
                intent.putExtra("appVersion", appVersion);
                // The timestamp is saved when the update screen is opened, which starts the next
                // one-day wait for optional updates.
                PrefUtil.putLong(this, "LONG_TIMESTAP", System.currentTimeMillis());
                startActivity(intent);
                close();
            } else { //不强制升级
                if("true".equals(autoLogin)){
                    startMainActivity();
                    close();
                }else{
                    startLoginActivity();
                    close();
                }
            }
        }
    }
    @Override
    public void startLoginActivity() {
        startLoginActivity(this);
    }

    /** 去登录页；首次以此版本登陆时去欢迎页。 */
    public static void startLoginActivity(Context context) {
        // With no stored value the default -1 never equals a real version code, so the welcome
        // page is shown; this method never writes the stored version itself.
        if (DeviceUtil.getVersionCode(context)==PrefUtil.getInt(context, "INT_APP_VERSION", -1)) {//不是首次以此版本登陆
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);

        } else {// 是首次以此版本登陆
            Intent intent = new Intent(context, WelcomActivity.class);
            context.startActivity(intent);
        }
    }
    @Override
    public void startMainActivity() {
        MainActivity.start(this);
    }
    @Override
    public String getGUID() {
        return PrefUtil.getString(this, "STRING_GUID", "");
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public String getAppVersion() {
        return DeviceUtil.getVersionName(this);
    }

    /**
     * Returns the Android ID cached in preferences, reading it from the device only when the cache
     * is empty, and writes it back on each call.
     */
    @Override
    public String getIMEI() {
        String androidId = PrefUtil.getString(MyApplication.application,"app_android_id","");
        if(TextUtils.isEmpty(androidId)){
            androidId = DeviceIdUtil.getAndroidId(this);
        }
        PrefUtil.putString(MyApplication.application,"app_android_id",androidId);
        return androidId;
    }



    /**
     * Copies bundled asset files through H5DownFileUtils; an IOException is only printed, so the
     * presenter is not told of the failure.
     */
    @Override
    public void copyAssert() {
        try {
            H5DownFileUtils.copyAssetsFile(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void showPrivacy(){
        new PrivacyDialog.Builder().context(this).content(PrivacyContent.load("policy")).listener(new PrivacyListener() {
            @Override
            public void onAgree() {
                // The consent flag is saved before startInit, so later launches skip the dialog
                // and go straight to initialisation.
                PrefUtil.putBoolean(MyApplication.application, "app_first_launch", true);
                startInit();
            }

            @Override
            public void onDisagree() {
                showPrivacySecond();
            }
        }).build().show();
    }

    /**
     * Builds the second-chance tip dialog and stores it in the dialog field used by onClickToAgree
     * and onClickToExit.
     */
    public void showPrivacySecond() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_dialog_tip, null);
        TextView msg = view.findViewById(R.id.tv_message);
        msg.setText("我们需要获得您对《用户协议》和《隐私政策》的同意后，才能继续为您提供服务");
        dialog = new AlertDialog.Builder(this).setView(view).show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Window attributes are changed after show(), when the window exists. On a 1080x2340
        // screen the dialog is sized to 900 by 780 pixels and centred.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = dm.widthPixels * 5 / 6;
        p.height = dm.heightPixels * 1 / 3;
        // Not cancelable, so back presses and outside taps leave it open.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
