/*
 * Fits a full-height drop-down popup into the space below its anchor.
 */
package com.yz.jdd.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 从 anchor 下方弹出的 PopupWindow：高度为 MATCH_PARENT 时只占 anchor 以下的部分（Android 7 起会盖住整个屏幕）。
 */
public class MyPopupWindow extends PopupWindow {

    public MyPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Example: a display 1920 pixels high and an anchor whose visible bottom is at 300 give a
        // popup 1620 pixels high. The height is replaced once, so later calls keep that fixed
        // value.
        if (getHeight() == ViewGroup.LayoutParams.MATCH_PARENT) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            setHeight(anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom);
        }
        super.showAsDropDown(anchor);
    }
}
