package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：沉浸式状态栏库 ImmersionBar 的一个小实现，只有各界面调用的成员。
 * 链式调用记下设置，init() 用 Android 自己的 Window API 设状态栏、导航栏的颜色和状态栏的深色字；
 * 颜色透明且不 fitsSystemWindows 时，内容铺到栏下面。
 */
public class ImmersionBar {

    private static final Map<String, ImmersionBar> TAGS = new HashMap<>();

    private final Activity activity;
    private Integer statusBarColor;
    private Integer navigationBarColor;
    private boolean darkFont;
    private float darkFontAlpha;
    private boolean fitsSystemWindows;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new instance on every call, so settings from an earlier with() on the same activity
     * do not carry over; the library keeps one instance per activity until destroy().
     */
    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar reset() {
        copy(new ImmersionBar(null), this);
        return this;
    }

    public ImmersionBar transparentStatusBar() {
        statusBarColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar transparentNavigationBar() {
        navigationBarColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar transparentBar() {
        return transparentStatusBar().transparentNavigationBar();
    }

    public ImmersionBar statusBarColor(@ColorRes int statusBarColor) {
        this.statusBarColor = activity.getResources().getColor(statusBarColor);
        return this;
    }

    /** 状态栏用深色字；不能改字色的系统（Android 6.0 以下）上，状态栏按 statusAlpha 调暗，让白字看得清。 */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        darkFont = isDarkFont;
        darkFontAlpha = statusAlpha;
        return this;
    }

    /** 只在魅族 Flyme 系统上起作用，这里不是 Flyme：不改什么。 */
    public ImmersionBar flymeOSStatusBarFontColor(@ColorRes int flymeOSStatusBarFontColor) {
        return this;
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    /** 本应用的界面没有 ActionBar：不改什么。 */
    public ImmersionBar supportActionBar(boolean isSupportActionBar) {
        return this;
    }

    /** 把眼下的设置存在 tag 下。 */
    public ImmersionBar addTag(String tag) {
        ImmersionBar saved = new ImmersionBar(null);
        copy(this, saved);
        TAGS.put(tag, saved);
        return this;
    }

    /** 取回 tag 下存的设置。 */
    public ImmersionBar getTag(String tag) {
        ImmersionBar saved = TAGS.get(tag);
        if (saved != null) {
            copy(saved, this);
        }
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (statusBarColor != null) {
            int color = statusBarColor;
            if (darkFont && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                float keep = 1 - darkFontAlpha;
                color = Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                        (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
            }
            window.setStatusBarColor(color);
            if (!fitsSystemWindows && Color.alpha(color) == 0) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
        }
        if (navigationBarColor != null) {
            window.setNavigationBarColor(navigationBarColor);
            if (!fitsSystemWindows && Color.alpha(navigationBarColor) == 0) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private static void copy(ImmersionBar from, ImmersionBar to) {
        to.statusBarColor = from.statusBarColor;
        to.navigationBarColor = from.navigationBarColor;
        to.darkFont = from.darkFont;
        to.darkFontAlpha = from.darkFontAlpha;
        to.fitsSystemWindows = from.fitsSystemWindows;
    }
}
