/*
 * The crop ratio has getters only, so both parts stay 0 unless written from outside this class.
 */
package com.yz.jdd.photo.entity;

/**
 * 裁剪的宽高比例。
 */
public class Crop {

    private int widthRatio;
    private int heightRatio;

    public int getWidthRatio() {
        return widthRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }
}
