package workscheduler;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The rx 1 Scheduler for work off the main thread (files, network).
 */
public final class WorkSchedulers {

    private WorkSchedulers() {
    }

    public static Scheduler background() {
        return Schedulers.io();
    }
}
