/*
 * Keeps the list it is given without copying, so later changes to that list show through, and an
 * empty list makes getImage return null.
 */
package com.yz.jdd.photo.model;

import java.util.List;

/**
 * 一次拍照或选图的结果：所有图片，getImage 是其中第一张。
 */
public class TResult {

    private final List<TImage> images;

    public TResult(List<TImage> images) {
        this.images = images;
    }

    public TImage getImage() {
        return images.isEmpty() ? null : images.get(0);
    }

    public List<TImage> getImages() {
        return images;
    }
}
