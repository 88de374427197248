/*
 * Holds size and dimension limits, filled through the nested Builder, whose create returns the one
 * instance it has been writing to.
 */
package com.yz.jdd.photo.model;

import java.io.Serializable;

/**
 * 压缩参数：最大宽高（像素，0 为不限）和大小上限 maxSize。
 * 页面的 sizeLimit 以 unit 计，调用处乘以 1024 后交给 maxSize：unit 为 MB 时 maxSize 以 KB 计，否则以字节计。
 */
public class LubanOptions implements Serializable {

    private int maxWidth;
    private int maxHeight;
    private int maxSize;
    private String unit;

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /** 大小上限（字节），0 为不限。 */
    public long getMaxBytes() {
        // A null unit fails both checks and counts as bytes; "M" and "MB" match in any letter
        // case.
        boolean mb = "MB".equalsIgnoreCase(unit) || "M".equalsIgnoreCase(unit);
        // Multiplying by a long keeps large values from overflowing int. For example, unit "MB"
        // with maxSize 2048 gives 2,097,152 bytes, and any other unit returns 2048 unchanged.
        return mb ? maxSize * 1024L : maxSize;
    }

    public static class Builder {

        private final LubanOptions options = new LubanOptions();

        public Builder setMaxWidth(int maxWidth) {
            options.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(int maxHeight) {
            options.maxHeight = maxHeight;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            options.maxSize = maxSize;
            return this;
        }

        public Builder setUnit(String unit) {
            options.unit = unit;
            return this;
        }

        public LubanOptions create() {
            return options;
        }
    }
}
