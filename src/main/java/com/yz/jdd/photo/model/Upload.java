/*
 * The class has getters only, so data stays null when the page sends no form fields, and
 * uploadPictures then sends only the file part.
 */
package com.yz.jdd.photo.model;

import com.google.gson.JsonObject;

/**
 * 页面 uploadPicture 传来的参数：上传地址 url、图片 file（file:// 路径或本地路径）和随图片提交的表单字段 data。
 */
public class Upload {

    private String url;
    private String file;
    private JsonObject data;

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public JsonObject getData() {
        return data;
    }
}
