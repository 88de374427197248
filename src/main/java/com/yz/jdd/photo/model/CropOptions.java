/*
 * Holds crop settings built through the nested Builder. The Builder fills one instance field by
 * field and hands out that same instance from create. Unset numbers stay 0 and an unset format
 * stays null.
 */
package com.yz.jdd.photo.model;

import java.io.Serializable;

/**
 * 裁剪参数：宽高比例（aspectX/Y）或输出宽高（outputX/Y，像素），以及输出格式（如 jpg、png）。
 */
public class CropOptions implements Serializable {

    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private String format;

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public String getFormat() {
        return format;
    }

    public static class Builder {

        /**
         * There is one instance per Builder, and create returns it without copying, so setters
         * called after create still change the options already handed out.
         */
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public Builder setAspectY(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public Builder setOutputX(int outputX) {
            options.outputX = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            options.outputY = outputY;
            return this;
        }

        public Builder setFormat(String format) {
            options.format = format;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
