package com.warkiz.widget;

/**
 * 替身（stand-in）：IndicatorSeekBar 库交给 onSeeking 的参数（见 IndicatorSeekBar）。
 */
public class SeekParams {
    /** The tick the thumb is at, counted from 0. */
    public int thumbPosition;
}
