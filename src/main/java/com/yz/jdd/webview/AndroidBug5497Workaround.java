/*
 * Adds a layout listener to the first child of the activity's content view, and that listener
 * keeps the instance alive. assistActivity must run after the content view is set, or that child
 * is missing. Each layout pass compares the visible height with the last one seen and resizes only
 * on change.
 */
package com.yz.jdd.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏（透明状态栏）界面里软键盘弹出时，系统不会缩小内容，输入框被键盘挡住。
 * 这里监听布局变化：键盘占去可见区域的四分之一以上时，把内容视图的子视图高度设为可见区域的高度；键盘收起后恢复铺满。
 */
public class AndroidBug5497Workaround {

    private final View childOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // Setting the height causes another layout pass, and the unchanged height then returns
        // here, which ends the loop. The field starts at 0, so the first pass always resizes.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int fullHeight = childOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
        // With a 1920 px root and 1100 px visible, the gap of 820 exceeds 480, so the child gets
        // 1100; with 1850 px visible, the gap of 70 does not, so the child fills the screen again.
        params.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }
}
