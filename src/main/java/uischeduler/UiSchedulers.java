package uischeduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The main thread as an rx 1 Scheduler: its work is posted to the main Looper.
 */
public final class UiSchedulers {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            HANDLER.post(command);
        }
    });

    private UiSchedulers() {
    }

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
