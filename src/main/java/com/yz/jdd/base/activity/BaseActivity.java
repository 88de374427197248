/*
 * Gives every screen a lifecycle event stream, a shared toast and one reusable progress dialog.
 * Each lifecycle override pushes its LifecycleEvent into a BehaviorSubject, and lifecycle()
 * exposes that subject read-only. Create, start and resume are sent after the framework call.
 * Pause, stop and destroy are sent before it, so listeners react while the activity is still in
 * its earlier state. showLoading and showLoadingNoCancelable share one dialog, which
 * dismissLoading closes.
 */
package com.yz.jdd.base.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import lifecycle.LifecycleEvent;

/**
 * The app's screens: a toast, a loading dialog, and the lifecycle stream that Tracker
 * subscriptions end on.
 */
public class BaseActivity extends Activity {

    /**
     * A BehaviorSubject hands each new subscriber the latest event at once, so a subscription made
     * in a subclass's onCreate still sees CREATE.
     */
    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    /** Set by scan screens before super.onCreate: the screen stays on while the camera scans. */
    protected boolean isScan;

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isScan) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(LifecycleEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(LifecycleEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(LifecycleEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
        super.onDestroy();
    }

    public Observable<LifecycleEvent> lifecycle() {
        // hide() conceals the subject, so callers can listen but cannot push events into it.
        return lifecycleSubject.hide();
    }

    /** Lets the window draw the system bars' backgrounds, so that they can be made transparent. */
    protected void drawFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading(String msg) {
        showLoadingDialog(msg, true);
    }

    public void showLoadingNoCancelable(String msg) {
        showLoadingDialog(msg, false);
    }

    private void showLoadingDialog(String msg, boolean cancelable) {
        // The dialog is created once and reused; a later call only changes its message and
        // cancelable flag before showing it again.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void dismissLoading() {
        // Does nothing if no dialog was ever shown or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
