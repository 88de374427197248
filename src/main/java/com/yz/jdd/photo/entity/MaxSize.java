/*
 * Width and height are kept as strings, so readers must parse them into pixel counts themselves.
 */
package com.yz.jdd.photo.entity;

/**
 * 图片的最大宽高（像素）。
 */
public class MaxSize {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
