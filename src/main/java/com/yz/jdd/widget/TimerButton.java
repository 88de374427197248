/*
 * Disables the button for a one-minute countdown and restores it afterwards.
 */
package com.yz.jdd.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 倒计时按钮：startCountDown 后按钮不可点，文字显示剩余秒数，60 秒后恢复原文字并可点。
 */
public class TimerButton extends Button {

    private static final int SECONDS = 60;

    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown() {
        // The label is captured before the first tick overwrites it, and it is what onFinish puts
        // back.
        final CharSequence label = getText();
        setEnabled(false);
        new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59,400 ms left shows 60 and 400 ms left shows 1.
                setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                setText(label);
                setEnabled(true);
            }
        }.start();
    }
}
