/*
 * Shows one line of text in a dialog pinned to the top edge at full width.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.yz.jdd.R;

/**
 * 申请权限时显示在屏幕顶部的说明提示
 */
public class TopTipDialog extends Dialog {

    private final TextView tip;

    public TopTipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_top_tip);
        // Gravity and size are applied to the window after the content is set; the width spans the
        // screen and the height follows the text.
        getWindow().setGravity(Gravity.TOP);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tip = (TextView) findViewById(R.id.tip_text);
    }

    public void setTipText(String text) {
        tip.setText(text);
    }
}
