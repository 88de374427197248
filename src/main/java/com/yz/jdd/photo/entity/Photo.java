/*
 * Groups the page's picture parameters as nested objects. The class has getters only, so any part
 * the page leaves out stays null and maxNum stays 0.
 */
package com.yz.jdd.photo.entity;

/**
 * 页面 takePicture / selectPicture 传来的参数：compress、maxSize、crop、format，选图时还有 maxNum。
 */
public class Photo {

    private Compress compress;
    private MaxSize maxSize;
    private Crop crop;
    private String format;
    /**
     * Read only when selecting pictures.
     */
    private int maxNum;

    public Compress getCompress() {
        return compress;
    }

    public MaxSize getMaxSize() {
        return maxSize;
    }

    public Crop getCrop() {
        return crop;
    }

    public String getFormat() {
        return format;
    }

    public int getMaxNum() {
        return maxNum;
    }
}
