package com.kyleduo.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 替身（stand-in）：开关控件库 SwitchButton（com.kyleduo.switchbutton，不以 jar 发布）的一个小实现。
 * 一个普通的 android.widget.Switch，加上库的 setCheckedImmediatelyNoEvent：设定状态而不通知 OnCheckedChangeListener。
 */
public class SwitchButton extends Switch {

    private OnCheckedChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        this.listener = listener;
    }

    /** Sets the state without calling the OnCheckedChangeListener. */
    public void setCheckedImmediatelyNoEvent(boolean checked) {
        // Switch.setChecked may still animate the thumb; the library's method sets the state
        // without animation.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
