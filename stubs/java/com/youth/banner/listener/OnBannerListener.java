package com.youth.banner.listener;

/**
 * 替身（stand-in）：轮播图库 com.youth.banner 的点击监听。Banner 把被点的图片的位置（从 0 起，按 setImages 的顺序）交给它。
 */
public interface OnBannerListener {

    void OnBannerClick(int position);
}
