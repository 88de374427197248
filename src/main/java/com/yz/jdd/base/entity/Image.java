/*
 * Read-only holder with no setters; until filled from outside, current is 0 and files is null.
 */
package com.yz.jdd.base.entity;

import java.util.ArrayList;

/**
 * 页面 viewPicture 传来的参数：要看的图片 files（路径或网址）和先显示的一张 current。
 */
public class Image {

    private int current;
    private ArrayList<String> files;

    public int getCurrent() {
        return current;
    }

    public ArrayList<String> getFiles() {
        return files;
    }
}
