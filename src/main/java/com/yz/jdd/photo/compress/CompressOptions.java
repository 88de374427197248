/*
 * Holds the compression settings for one request: the LubanOptions limits plus a switch for
 * shrinking pixels. Instances come only from ofLuban, and the switch is changed through the
 * chainable enablePixelCompress, which returns the same object.
 */
package com.yz.jdd.photo.compress;

import com.yz.jdd.photo.model.LubanOptions;

import java.io.Serializable;

/**
 * 压缩设置：LubanOptions 的宽高和大小上限；关闭像素压缩时只降低 JPEG 质量，不缩小宽高。
 */
public class CompressOptions implements Serializable {

    private final LubanOptions lubanOptions;
    /**
     * Defaults to true, so pixels are shrunk unless a caller turns it off.
     */
    private boolean enablePixelCompress = true;

    private CompressOptions(LubanOptions lubanOptions) {
        this.lubanOptions = lubanOptions;
    }

    public static CompressOptions ofLuban(LubanOptions options) {
        return new CompressOptions(options);
    }

    public CompressOptions enablePixelCompress(boolean enable) {
        this.enablePixelCompress = enable;
        return this;
    }

    public LubanOptions getLubanOptions() {
        return lubanOptions;
    }

    public boolean isEnablePixelCompress() {
        return enablePixelCompress;
    }
}
