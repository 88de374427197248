/*
 * Holds one picture's paths: the original is fixed at construction, while compressPath stays null
 * until setCompressPath is called.
 */
package com.yz.jdd.photo.model;

/**
 * 得到的一张图片：原图路径，开启压缩时还有压缩后的路径。
 */
public class TImage {

    private final String originalPath;
    private String compressPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
