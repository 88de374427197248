/*
 * Unlike Fetch's Request, this holds no headers, tag, extras or network type.
 */
package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的下载请求：把 url 下载到文件 file。id 由 url 和 file 算出，同一对得同一个 id。
 */
public class Request {

    private final String url;
    private final String file;
    private final int id;
    private Priority priority = Priority.NORMAL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = url.hashCode() * 31 + file.hashCode();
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

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    // 替身不查当前网络（见 NetworkType）
    public void setNetworkType(NetworkType networkType) {
    }
}
