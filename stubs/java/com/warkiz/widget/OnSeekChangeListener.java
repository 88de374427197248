package com.warkiz.widget;

/**
 * 替身（stand-in）：IndicatorSeekBar 库的监听接口（见 IndicatorSeekBar）。
 */
public interface OnSeekChangeListener {
    /** The progress changed, by a drag or by setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
