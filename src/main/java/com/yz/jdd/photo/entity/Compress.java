/*
 * The class has getters only, so sizeLimit stays 0 and unit stays null unless the fields are
 * written from outside.
 */
package com.yz.jdd.photo.entity;

/**
 * 压缩要求：图片不超过 sizeLimit（单位 unit，KB 或 MB）。
 */
public class Compress {

    private int sizeLimit;
    private String unit;

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getUnit() {
        return unit;
    }
}
