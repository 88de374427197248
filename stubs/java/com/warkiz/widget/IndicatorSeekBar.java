/*
 * This is a plain SeekBar, unlike the library's widget, which draws its own track, tick marks and
 * indicator bubble.
 */
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.yz.jdd.R;

/**
 * 替身（stand-in）：进度条库 IndicatorSeekBar（com.warkiz.widget，不以 jar 发布）的一个小实现。
 * 一个普通的 android.widget.SeekBar，刻度数由 app:isb_ticks_count 给出，均匀分布在 0..max 上。
 * 每次进度变化都以 onSeeking 告诉 OnSeekChangeListener，SeekParams.thumbPosition 是离滑块最近的刻度；
 * 拖动的开始和结束是 onStartTrackingTouch / onStopTrackingTouch，松手时滑块停到最近的刻度上。
 */
public class IndicatorSeekBar extends SeekBar {

    private final int ticksCount;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        ticksCount = a.getInt(R.styleable.IndicatorSeekBar_isb_ticks_count, 0);
        a.recycle();
    }

    /** The tick nearest to the progress (0 without ticks). */
    private int thumbPosition() {
        return ticksCount < 2 ? 0 : Math.round(getProgress() * (ticksCount - 1f) / getMax());
    }

    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only thumbPosition is filled in, while the library's SeekParams also carries
                // progress, fromUser and the tick text.
                SeekParams params = new SeekParams();
                params.thumbPosition = thumbPosition();
                listener.onSeeking(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ticksCount > 1) {
                    setProgress(thumbPosition() * getMax() / (ticksCount - 1));
                }
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
