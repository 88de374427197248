/*
 * Runs as a single screen with two exits. The "later" path goes on through skip; the update path
 * downloads on a worker thread, posts each progress step and the outcome back to the UI thread,
 * then opens the system installer. The call field ties the worker to the screen's lifetime:
 * onDestroy cancels it, which ends a running download with an IOException on the worker. The
 * update button is disabled while a download runs and enabled again when it ends either way, so a
 * failed download can be retried.
 */
package com.yz.jdd.module.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.view.LaunchActivity;
import com.yz.jdd.module.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.FileProviderUtil;
import util.LogUtil;

/**
 * 版本更新: shows the new version of extra "appVersion", downloads the APK of extra "url" with its progress into
 * the app's external Downloads folder and hands it to the installer. A version that isn't forced can be put off
 * ("以后再说"); a forced one can't, and back does nothing.
 */
public class DownLoadDialogActivity extends BaseActivity implements View.OnClickListener {
    private AppVersion appVersion;
    private String autoLogin;
    private boolean forced;
    private ProgressBar progressBar;
    private TextView progressText;
    private View updateButton;
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_dialog);
        // Touching outside doesn't close it, so only the buttons and back decide what happens.
        setFinishOnTouchOutside(false);
        appVersion = (AppVersion) getIntent().getExtras().get("appVersion");
        autoLogin = getIntent().getStringExtra("autoLogin");
        // Only the exact string "true" forces the update; anything else, null included, lets it be
        // put off.
        forced = "true".equals(appVersion.getForceUpdate());

        ((TextView) findViewById(R.id.tv_version)).setText("发现新版本 V" + appVersion.getVersion());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.tv_progress);
        updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        View laterButton = findViewById(R.id.btn_later);
        laterButton.setOnClickListener(this);
        laterButton.setVisibility(forced ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_later) {
            skip();
        } else {
            // Any click that isn't "later" comes from the update button, the only other view with
            // this listener.
            updateButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            download(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never simply closes this screen, and a forced update
        // ignores it.
        if (!forced) {
            skip();
        }
    }

    /**
     * Puts the version off and goes on as LaunchActivity does: with extra "autoLogin" "true" to the main screen, else
     * to the login screen, or to the welcome on a first start of this version.
     */
    private void skip() {
        if ("true".equals(autoLogin)) {
            MainActivity.start(this);
        } else {
            LaunchActivity.startLoginActivity(this);
        }
        // Finishing after starting the next screen takes this dialog off the back stack.
        finish();
    }

    private void download(String url) {
        // The file name carries the version, so downloading the same version again overwrites the
        // file.
        final File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jdd_" + appVersion.getVersion() + ".apk");
        call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        // The blocking execute runs off the UI thread, where Android refuses network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx answer is turned into an IOException so it takes the same
                        // failure path as a broken connection.
                        throw new IOException("HTTP " + response.code());
                    }
                    save(response.body(), apk);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateButton.setEnabled(true);
                            install(apk);
                        }
                    });
                } catch (IOException e) {
                    LogUtil.e("apk download failed: " + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateButton.setEnabled(true);
                            showToast("下载失败，请稍后重试");
                        }
                    });
                }
            }
        }).start();
    }

    private void save(ResponseBody body, File apk) throws IOException {
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // contentLength is -1 when the length is unknown, and the bar then stays at 0;
                // e.g. 1,000,000 of 4,000,000 bytes gives 25. done * 100 is computed as a long, so
                // large files don't overflow an int.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // One UI update is posted per chunk read, each chunk up to 8 KB.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(percent);
                        progressText.setText("正在下载 " + percent + "%");
                    }
                });
            }
        }
    }

    private void install(File apk) {
        // A content URI with a read grant lets the installer open a file in this app's storage;
        // getUriForFile needs the authority of a FileProvider declared by the app.
        Uri uri = FileProvider.getUriForFile(this, FileProviderUtil.getAuthority(this), apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }
}
