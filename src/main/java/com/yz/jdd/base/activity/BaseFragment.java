/*
 * Mirrors BaseActivity for fragments. Each lifecycle callback sends its LifecycleEvent into a
 * BehaviorSubject, after super for create, start and resume and before super for pause, stop and
 * destroy. lifecycle() exposes the stream read-only, so subscriptions bound to it end on the
 * fragment's own events rather than its activity's.
 */
package com.yz.jdd.base.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import lifecycle.LifecycleEvent;

/**
 * The app's fragments: a toast, and the lifecycle stream that Tracker subscriptions end on.
 */
public class BaseFragment extends Fragment {

    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(LifecycleEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(LifecycleEvent.RESUME);
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(LifecycleEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
        super.onDestroy();
    }

    public Observable<LifecycleEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    public void showToast(String msg) {
        // The toast uses the hosting activity as its context, so the fragment must be attached
        // when this is called.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
