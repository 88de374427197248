package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 替身（stand-in）：下载库 Fetch 的一个小实现，只有启动页调用的成员和把请求交给它的 enqueue（库里 enqueue 的回调参数不要）。
 * enqueue 的请求（url 到文件）按优先级交给工作线程，最多同时下载 setDownloadConcurrentLimit 个；每个用设置里的
 * OkHttpDownloader（应用的 OkHttpClient）下载，失败后按 setAutoRetryMaxAttempts 重试。进度、完成和失败都在主线程报给
 * addListener 加的监听。deleteAll() 停下所有下载并删掉它们的文件；close() 之后不再下载。
 */
public class Fetch implements Closeable {

    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Request, Future<?>> downloads = new ConcurrentHashMap<>();

    public static class Impl {

        public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
            return new Fetch(fetchConfiguration);
        }
    }

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        executor = Executors.newFixedThreadPool(configuration.concurrentLimit, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "fetch");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public Fetch enqueue(List<Request> requests) {
        List<Request> sorted = new ArrayList<>(requests);
        // Orders only the requests of this one call; the library's queue ranks by priority across
        // every waiting download.
        Collections.sort(sorted, new Comparator<Request>() {
            @Override
            public int compare(Request a, Request b) {
                return b.getPriority().compareTo(a.getPriority());
            }
        });
        for (final Request request : sorted) {
            downloads.put(request, executor.submit(new Runnable() {
                @Override
                public void run() {
                    download(request);
                }
            }));
        }
        return this;
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Fetch deleteAll() {
        for (Map.Entry<Request, Future<?>> entry : downloads.entrySet()) {
            entry.getValue().cancel(true);
            new File(entry.getKey().getFile()).delete();
        }
        downloads.clear();
        return this;
    }

    @Override
    public void close() {
        executor.shutdownNow();
        listeners.clear();
    }

    private void download(Request request) {
        Error error = Error.UNKNOWN;
        Throwable throwable = null;
        for (int attempt = 0; attempt <= configuration.maxAutoRetryAttempts; attempt++) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            File file = new File(request.getFile());
            // Each attempt rewrites the file from its first byte; the library resumes a partial
            // file with a range request where the server allows it.
            try (Response response = configuration.httpDownloader.execute(request.getUrl())) {
                if (!response.isSuccessful()) {
                    error = Error.REQUEST_NOT_SUCCESSFUL;
                    throwable = null;
                    continue;
                }
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                if (write(request, response.body(), file)) {
                    report(request, 100, 0, 0, null, null);
                } else {
                    file.delete();
                }
                return;
            } catch (IOException e) {
                error = Error.UNKNOWN;
                throwable = e;
            }
        }
        if (!Thread.currentThread().isInterrupted()) {
            report(request, -1, 0, 0, error, throwable);
        }
    }

    /** 写完时交回 true；下载被 deleteAll/close 停下时交回 false。 */
    private boolean write(Request request, ResponseBody body, File file) throws IOException {
        long total = body.contentLength();
        long start = System.currentTimeMillis();
        long done = 0;
        int reported = -2;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                int progress = total > 0 ? (int) (done * 100 / total) : -1;
                // Reports each time the whole percent changes, not on the library's timed
                // interval, which is two seconds by default.
                if (progress != reported && progress < 100) {
                    reported = progress;
                    long bytesPerSecond = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    long eta = total > 0 && bytesPerSecond > 0 ? (total - done) * 1000 / bytesPerSecond : -1;
                    report(request, progress, eta, bytesPerSecond, null, null);
                }
            }
        }
        return !Thread.currentThread().isInterrupted();
    }

    /** 在主线程报给监听：error 为 null 时，进度 100 是完成，别的是进度。 */
    private void report(Request request, final int progress, final long eta, final long bytesPerSecond,
                        final Error error, final Throwable throwable) {
        final Download download = new Download(request, progress);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners) {
                    if (error != null) {
                        listener.onError(download, error, throwable);
                    } else if (progress == 100) {
                        listener.onCompleted(download);
                    } else {
                        listener.onProgress(download, eta, bytesPerSecond);
                    }
                }
            }
        });
    }
}
