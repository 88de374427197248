/*
 * Counts down on a main-looper handler. onStart resets the count to 60 and schedules the first
 * tick one second later, and each tick reschedules itself until zero. onStop removes pending
 * ticks, so a closed dialog stops counting and never posts the finish event.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yz.jdd.R;

import bus.Tracker;

/**
 * 等待顾客支付时的倒计时对话框：显示剩余秒数和调用方给的提示；显示后倒数 60 秒，数完在总线上发出
 * "pay_waiting_countdown_finish"。取消按钮在 showCancelButton 后才显示，点击时关闭对话框并发出 "event_cancel_pay"。
 */
public class CountDownDialog extends Dialog {

    private static final int SECONDS = 60;

    private final TextView secondsView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;
    private long startTime;

    /**
     * Ticks are posted at absolute uptime. After the first tick secondsLeft is 59, so the next is
     * due at startTime + 2000. The 60th tick, due at startTime + 60000, reaches 0 and posts
     * without rescheduling.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            secondsView.setText(secondsLeft + "s");
            if (secondsLeft == 0) {
                Tracker.getInstance().post("pay_waiting_countdown_finish", "pay_waiting_countdown_finish");
            } else {
                // each second counted from the start, so that late ticks don't add up
                handler.postAtTime(this, startTime + (SECONDS - secondsLeft + 1) * 1000L);
            }
        }
    };

    /** orderType "2" 是储值，其余是收款 */
    public CountDownDialog(Context context, String orderType) {
        super(context);
        // Must come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_count_down);
        ((TextView) findViewById(R.id.count_down_title)).setText("2".equals(orderType) ? "等待会员储值" : "等待顾客付款");
        secondsView = (TextView) findViewById(R.id.count_down_seconds);
        messageView = (TextView) findViewById(R.id.count_down_message);
        cancelButton = (Button) findViewById(R.id.count_down_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs onStop, which drops pending ticks, before the cancel event
                // is posted.
                dismiss();
                Tracker.getInstance().post("event_cancel_pay", "event_cancel_pay");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start, so a dialog shown again counts from 60.
        secondsLeft = SECONDS;
        secondsView.setText(secondsLeft + "s");
        // uptimeMillis is the clock that postAtTime schedules against.
        startTime = SystemClock.uptimeMillis();
        handler.postAtTime(tick, startTime + 1000L);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        super.onStop();
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
    }
}
