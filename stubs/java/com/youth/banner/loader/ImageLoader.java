package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * 替身（stand-in）：轮播图库 com.youth.banner 的图片加载器。应用继承它，在 displayImage 里把一个图片地址装进 ImageView；
 * Banner 为每张图调一次 createImageView 和 displayImage。
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
