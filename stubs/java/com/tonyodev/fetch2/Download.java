/*
 * Keeps only id, url, file and progress; Fetch's Download also reports status, byte counts and
 * error.
 */
package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 交给监听的一次下载的快照：id、url、文件和进度（0 到 100，总长未知时为 -1）。
 */
public class Download {

    private final int id;
    private final String url;
    private final String file;
    private final int progress;

    Download(Request request, int progress) {
        this.id = request.getId();
        this.url = request.getUrl();
        this.file = request.getFile();
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public int getProgress() {
        return progress;
    }
}
